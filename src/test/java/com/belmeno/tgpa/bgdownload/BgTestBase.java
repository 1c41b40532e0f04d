/*
 * Shared setup and helpers for the background-download tests. One StubServer serves the stubs/data
 * tree for a whole test class, and each test begins on a connected Wi-Fi network. The helpers read
 * results back three ways: from the provider's live JSON, from Robolectric's captured log lines,
 * and from the requests the server recorded. The provider is a singleton, so state from earlier
 * calls carries over between tests in one JVM. waitFor and ask poll for up to 20 s and fail with a
 * message naming what was awaited.
 */
package com.belmeno.tgpa.bgdownload;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belmeno.tgpa.bgdownload.proxy.BgDownloadProvider;
import com.belmeno.tgpa.bgdownload.util.AppEnvironment;
import com.tencent.tkd.downloader.DownloadTaskInfo;
import com.tencent.tkd.downloader.ITkdDownloader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/** The stand-in on 8443 (tgpa.properties), the phone on Wi-Fi, and what the tests read back. */
@RunWith(RobolectricTestRunner.class)
public abstract class BgTestBase {

    /**
     * Path of the config query; queries() counts the requests made to it.
     */
    static final String CONFIG = "/tgpa/queryConfig";
    static final String START = "{\"action\":\"start\"}";
    /**
     * Expected digests of the two served files; tests compare downloads against them, and
     * BgDownloadTest swaps MD5_B out of the config.
     */
    static final String MD5_A = "0e48bd50384388356e72903960cee607";
    static final String MD5_B = "8cd0cb36d6d0f0cdaaf7edc1c821ec81";
    /**
     * Static, so that one server lasts through every test in a class; set in startServer and
     * stopped in stopServer.
     */
    static StubServer server;
    /**
     * getInstance hands every test the same provider, so it sees whatever earlier tests left.
     */
    final BgDownloadProvider provider = BgDownloadProvider.getInstance();

    /**
     * A condition for waitFor that may throw, so checks can parse JSON inline.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(8443, "stubs/data");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void onWifi() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Replaces Robolectric's active network info with a connected one of the given
     * ConnectivityManager type.
     */
    static void setNetwork(int type) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Polls check every 100 ms until it holds. After 20 s from the call, the next failed check
     * fails the test. A check that throws ends the wait with that exception.
     */
    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /**
     * Parses a fresh getBgPreDownload reply on each call, so the values are live rather than kept
     * from an earlier read.
     */
    JSONObject info() throws Exception {
        return new JSONObject(provider.getBgPreDownload());
    }

    /** The entry of this file in a getBgPreDownload/FromCache reply, or null. */
    static JSONObject entry(JSONObject info, String name) throws Exception {
        JSONArray list = info.getJSONArray("fileList");
        for (int i = 0; i < list.length(); i++) {
            if (name.equals(list.getJSONObject(i).getString("fileName"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Null when the file is not in the list, which the tests' equals comparisons treat as no
     * match.
     */
    String status(String name) throws Exception {
        JSONObject e = entry(info(), name);
        return e == null ? null : e.getString("downloadStatus");
    }

    /** Makes the call, then waits for the service to report the config reply it parsed. */
    static void ask(Runnable call) throws Exception {
        // Counting type=2 stat lines before the call lets the wait tell a new config reply from
        // lines earlier tests already logged.
        int before = count("TGPA_BD_StatReporter", "type=2");
        // The call itself runs on this thread; the reply is awaited by polling the log.
        call.run();
        waitFor("the config reply", () -> count("TGPA_BD_StatReporter", "type=2") > before);
    }

    static int queries() {
        int n = 0;
        for (StubServer.Request r : server.getRequests()) {
            n += CONFIG.equals(r.path) ? 1 : 0;
        }
        return n;
    }

    /**
     * Counts log lines under tag whose message contains every part; with no parts, every line of
     * the tag counts.
     */
    static int count(String tag, String... parts) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            boolean all = true;
            for (String part : parts) {
                all &= item.msg.contains(part);
            }
            n += all ? 1 : 0;
        }
        return n;
    }

    static boolean reported(String... parts) {
        return count("TGPA_BD_StatReporter", parts) > 0;
    }

    static File downloaded(String name) {
        return new File(AppEnvironment.getDownloadDir(), name);
    }

    static void copyToDownloadDir(String name) throws Exception {
        // Copies from the server's own file tree, so the copy has the bytes the server would send.
        Files.copy(new File("stubs/data/files", name).toPath(), downloaded(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Reads the service's private downloader field by reflection and lists its tasks, giving an
     * empty list while no downloader exists.
     */
    static List<DownloadTaskInfo> downloaderTasks() throws Exception {
        Field field = BgPreDownloadService.class.getDeclaredField("downloader");
        field.setAccessible(true);
        ITkdDownloader downloader = (ITkdDownloader) field.get(BgPreDownloadService.getInstance());
        return downloader == null ? new ArrayList<>() : downloader.getAllDownloadList();
    }
}
