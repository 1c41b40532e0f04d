/*
 * Starts the download slowed to one chunk per 50 ms, stops it midway, and checks that both files
 * pause while pkg_a's partial temp file stays on disk. Starting again at full speed must resume
 * pkg_a from its saved offset and end with the right md5.
 */
package com.belmeno.tgpa.bgdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.tgpa.bgdownload.util.FileUtil;

import org.junit.Test;

public class BgPauseResumeTest extends BgTestBase {

    @Test
    public void stopPausesAndStartResumesThePartialFile() throws Exception {
        ask(provider::initAndCheck);
        // Slowing the server's chunks keeps pkg_a in progress long enough for the stop to catch
        // it.
        server.chunkDelayMs = 50;
        provider.handleStringData(START);
        waitFor("pkg_a under way", () -> entry(info(), "pkg_a.pak").getInt("progress") > 0);

        provider.handleStringData("{\"action\":\"stop\"}");

        assertEquals("PAUSE", status("pkg_a.pak"));
        assertEquals("PAUSE", status("pkg_b.pak"));
        // The partial data lives in a hidden temp file next to the target name.
        assertTrue(downloaded(".pkg_a.pak.tkddtmp").length() > 0);

        server.chunkDelayMs = 0;
        provider.handleStringData(START);
        waitFor("both files complete", () -> "COMPLETE".equals(status("pkg_a.pak")) && "COMPLETE".equals(status("pkg_b.pak")));
        String range = server.lastRequest("/files/pkg_a.pak").range;
        // An open-ended bytes=N- with N at least 1 shows the second fetch continued from the saved
        // offset instead of starting over.
        assertTrue(range, range != null && range.matches("bytes=[1-9][0-9]*-"));
        assertEquals(MD5_A, FileUtil.getFileMd5(downloaded("pkg_a.pak")));
        assertTrue(reported("type=0", "fileName=pkg_a.pak", "_fp"));
    }
}
