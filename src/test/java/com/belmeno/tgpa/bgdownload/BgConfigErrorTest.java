/*
 * Checks that failed config fetches are reported with type=2, result=0 and an errCode. The errCode
 * is the server's ret value for a JSON error reply (3), -1 for HTTP 500, and -1001 for a body that
 * is not JSON. Each failure leaves the file list empty.
 */
package com.belmeno.tgpa.bgdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BgConfigErrorTest extends BgTestBase {

    @Test
    public void failedRepliesReportTheirCodeAndEmptyTheList() throws Exception {
        // both files already there, so nothing is unfinished and every call asks again
        copyToDownloadDir("pkg_a.pak");
        copyToDownloadDir("pkg_b.pak");
        ask(provider::initAndCheck);
        // With both files present, initAndCheck lists both of them, so the emptying that follows
        // is visible.
        assertEquals(2, info().getJSONArray("fileList").length());

        server.put(CONFIG, 200, "{\"ret\":3,\"msg\":\"no config\"}");
        ask(provider::updateBgPreDownloadNewTask);
        assertTrue(reported("type=2", "result=0", "errCode=3"));
        assertEquals(0, info().getJSONArray("fileList").length());

        server.put(CONFIG, 500, "");
        ask(provider::updateBgPreDownloadNewTask);
        assertTrue(reported("type=2", "result=0", "errCode=-1"));

        server.put(CONFIG, 200, "<html>busy</html>");
        ask(provider::updateBgPreDownloadNewTask);
        assertTrue(reported("type=2", "result=0", "errCode=-1001"));
        assertEquals(0, info().getJSONArray("fileList").length());
    }
}
