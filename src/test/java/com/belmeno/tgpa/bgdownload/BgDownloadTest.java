/*
 * Runs a full start of the background pre-download against the HTTP server, with pkg_b's md5 in
 * the served config replaced by a wrong value. pkg_a must then finish with a matching md5 while
 * pkg_b fails its check. The test waits until both outcomes show in the live list, in the saved
 * preferences and in the manager's callback log lines.
 */
package com.belmeno.tgpa.bgdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belmeno.tgpa.bgdownload.util.FileUtil;
import com.belmeno.tgpa.bgdownload.util.PrefStore;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

public class BgDownloadTest extends BgTestBase {

    @Test
    public void startDownloadsEveryFileAndChecksItsMd5() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get("stubs/data/tgpa/queryConfig.json")));
        // Replacing MD5_B in the config reply makes the downloaded pkg_b.pak mismatch, which
        // drives it to FAILED and leaves no file under its name.
        server.put(CONFIG, 200, config.replace(MD5_B, "0123456789abcdef0123456789abcdef"));
        ask(provider::initAndCheck);

        provider.handleStringData(START);

        waitFor("both files done, saved and sent to the callback", () ->
                "COMPLETE".equals(status("pkg_a.pak")) && "FAILED".equals(status("pkg_b.pak"))
                        && PrefStore.getString("pkg_a.pak", "").contains("\"COMPLETE\"")
                        && PrefStore.getString("pkg_b.pak", "").contains("\"FAILED\"")
                        && count("TGPA_BD_BgPreDownloadManager", "onProgressChanged: 100") > 0
                        && count("TGPA_BD_BgPreDownloadManager", "onInfoChanged", "BgPreDownload") > 0);
        // Once the work is done, the live info no longer asks for a pre-download.
        assertEquals(0, info().getInt("needBgPreDownload"));
        assertEquals(MD5_A, FileUtil.getFileMd5(downloaded("pkg_a.pak")));
        assertFalse(downloaded("pkg_b.pak").exists());
    }
}
