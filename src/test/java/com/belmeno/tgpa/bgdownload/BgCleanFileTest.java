/*
 * Checks that cleanFile, called mid-download, drops every downloader task and empties the file
 * list. It also checks that the download dir ends up empty, removing both the finished pkg_a and
 * pkg_b's partial temp file.
 */
package com.belmeno.tgpa.bgdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.tgpa.bgdownload.util.AppEnvironment;

import org.junit.Test;

import java.io.File;

public class BgCleanFileTest extends BgTestBase {

    @Test
    public void cleanFileStopsTheDownloadsAndDeletesEveryFile() throws Exception {
        copyToDownloadDir("pkg_a.pak");
        ask(provider::initAndCheck);
        // Slows each chunk so pkg_b is still downloading when cleanFile runs.
        server.chunkDelayMs = 50;
        provider.handleStringData(START);
        waitFor("pkg_b under way", () -> entry(info(), "pkg_b.pak").getInt("progress") > 0);
        assertTrue(downloaded(".pkg_b.pak.tkddtmp").exists());

        provider.cleanFile();

        assertTrue(downloaderTasks().isEmpty());
        assertEquals(0, info().getJSONArray("fileList").length());
        // Gives a worker that was mid-chunk time to stop before the directory is checked.
        Thread.sleep(500);
        assertEquals(0, new File(AppEnvironment.getDownloadDir()).list().length);
    }
}
