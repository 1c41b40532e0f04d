/*
 * Compares getBgPreDownload before and after initAndCheck: empty and not needed at first, then
 * both listed files with their sizes and a need flag of 1.
 */
package com.belmeno.tgpa.bgdownload;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class BgLiveInfoTest extends BgTestBase {

    @Test
    public void getBgPreDownloadGivesTheLiveList() throws Exception {
        JSONObject before = info();
        assertEquals(0, before.getInt("needBgPreDownload"));
        assertEquals(0, before.getLong("totalSize"));

        ask(provider::initAndCheck);

        JSONObject info = info();
        assertEquals(1, info.getInt("needBgPreDownload"));
        // The total adds both files' sizes from the config data; pkg_b alone accounts for 200000
        // of it.
        assertEquals(500000, info.getLong("totalSize"));
        assertEquals(2, info.getJSONArray("fileList").length());
        JSONObject b = entry(info, "pkg_b.pak");
        assertEquals(MD5_B, b.getString("md5"));
        assertEquals(200000, b.getLong("fileSize"));
        assertEquals(0, b.getInt("progress"));
        assertEquals("CREATED", b.getString("downloadStatus"));
    }
}
