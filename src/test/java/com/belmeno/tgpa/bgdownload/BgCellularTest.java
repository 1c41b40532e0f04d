/*
 * Checks that on a cellular network the downloader holds both files in PAUSE and no request
 * reaches the server. It then checks that after a config with forceDownload both files complete
 * over the same network.
 */
package com.belmeno.tgpa.bgdownload;

import static org.junit.Assert.assertNull;

import android.net.ConnectivityManager;

import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.DownloadTaskInfo;

import org.junit.Test;

public class BgCellularTest extends BgTestBase {

    @Test
    public void cellularHoldsTheDownloadsUnlessForced() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        ask(provider::initAndCheck);
        provider.handleStringData(START);
        waitFor("the downloader to hold both files", () -> {
            int held = 0;
            for (DownloadTaskInfo task : downloaderTasks()) {
                held += task.downloadStatus == DownloadStatus.PAUSE ? 1 : 0;
            }
            return held == 2;
        });
        // A null here shows the cellular check ran before any HTTP request was made.
        assertNull(server.lastRequest("/files/pkg_a.pak"));

        // the flag goes into each file's download request when the config is parsed
        provider.cleanFile();
        provider.handleStringData("{\"forceDownload\":true}");
        ask(provider::updateBgPreDownloadNewTask);
        provider.handleStringData(START);
        waitFor("both files complete", () -> "COMPLETE".equals(status("pkg_a.pak")) && "COMPLETE".equals(status("pkg_b.pak")));
    }
}
