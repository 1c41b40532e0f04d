/*
 * Checks that the cached pre-download info is rebuilt from PrefStore alone. pkg_a was saved
 * COMPLETE and is present on disk, so it stays COMPLETE at 100. pkg_b was also saved COMPLETE but
 * is absent from the download dir, so it comes back FAILED at progress 0.
 */
package com.belmeno.tgpa.bgdownload;

import static org.junit.Assert.assertEquals;

import com.belmeno.tgpa.bgdownload.util.PrefStore;

import org.json.JSONObject;
import org.junit.Test;

public class BgCacheTest extends BgTestBase {

    /** What the service saves for a finished file. */
    private static void saveComplete(String name, String md5, long size) {
        PreDownloadPkg pkg = new PreDownloadPkg(name, md5, "https://localhost:8443/files/" + name, size, false);
        pkg.setStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
        pkg.progress = 100;
        PrefStore.putString(name, pkg.toJson().toString());
    }

    @Test
    public void cacheRebuildsTheInfoFromPrefStore() throws Exception {
        // The names of the latest pre-download, each followed by ";".
        PrefStore.putString("latestBgPreDownload", "pkg_a.pak;pkg_b.pak;");
        saveComplete("pkg_a.pak", MD5_A, 300000);
        saveComplete("pkg_b.pak", MD5_B, 200000);
        copyToDownloadDir("pkg_a.pak");

        JSONObject info = new JSONObject(provider.getBgPreDownloadFromCache());

        assertEquals(1, info.getInt("needBgPreDownload"));
        // totalSize adds up the saved sizes whether or not the files are present: 300000 + 200000
        // = 500000.
        assertEquals(500000, info.getLong("totalSize"));
        assertEquals("COMPLETE", entry(info, "pkg_a.pak").getString("downloadStatus"));
        assertEquals(100, entry(info, "pkg_a.pak").getInt("progress"));
        JSONObject b = entry(info, "pkg_b.pak");
        assertEquals("FAILED", b.getString("downloadStatus"));
        assertEquals(0, b.getInt("progress"));
    }
}
