/*
 * Checks that initAndCheck posts the config query and checks files already on disk. A correct
 * pkg_a.pak copy is reported COMPLETE at 100. A pkg_b.pak holding other bytes stays CREATED, and
 * its file is gone afterwards.
 */
package com.belmeno.tgpa.bgdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.file.Files;

public class BgInitAndCheckTest extends BgTestBase {

    @Test
    public void initAndCheckListsTheFilesAndChecksThoseOnDisk() throws Exception {
        copyToDownloadDir("pkg_a.pak");
        // Wrong content under the right name, so only the md5 check can tell it apart from the
        // real file.
        Files.write(downloaded("pkg_b.pak").toPath(), "not pkg_b".getBytes());

        ask(provider::initAndCheck);

        JSONObject body = new JSONObject(server.lastRequest(CONFIG).body);
        assertEquals("sdk_download", body.getString("key"));
        // The games array carries the app's package name, which under Robolectric is
        // org.robolectric.default.
        assertEquals("org.robolectric.default", body.getJSONArray("games").getString(0));
        // The stat line for the parsed config reply must carry result=1.
        assertTrue(reported("type=2", "result=1"));
        JSONObject a = entry(info(), "pkg_a.pak");
        assertEquals("COMPLETE", a.getString("downloadStatus"));
        assertEquals(100, a.getInt("progress"));
        assertTrue(downloaded("pkg_a.pak").exists());
        assertEquals("CREATED", status("pkg_b.pak"));
        assertFalse(downloaded("pkg_b.pak").exists());
    }
}
