/*
 * Tests the downloader from TkdDownload against a StubServer shared by the class. A listener
 * collects every DownloadStatus into a thread-safe list, and await polls that list for a wanted
 * state. One test checks config validation, a redirect loop that fails after the redirect limit,
 * and a 503 that fails with that code. The other holds a download on cellular with no request
 * sent, then starts it again allowing cellular; it follows a redirect, resumes a 100-byte partial
 * temp file with a Range request and completes.
 */
package com.tencent.tkd.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TkdDownloadTest {

    /**
     * Started once per class, so recorded requests from both tests accumulate. Only the first test
     * asks for /loop, which keeps its count exact.
     */
    private static StubServer server;
    /**
     * JUnit makes a new instance per test method, so each test starts with an empty list. Every
     * downloader created in a test adds to it.
     */
    private final List<DownloadStatus> events = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0, "stubs/data");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each call builds a new downloader with its own redirect limit and a listener that appends
     * every status.
     */
    private ITkdDownloader downloader(int maxRedirects) {
        Context context = RuntimeEnvironment.getApplication();
        ITkdDownloader downloader = TkdDownload.downloader(context,
                new TkdDownloaderConfig.Builder().maxRedirectedTimes(maxRedirects).build());
        downloader.addDownloadListener((status, info) -> events.add(status));
        return downloader;
    }

    private DownloadTaskInfo await(ITkdDownloader downloader, DownloadStatus end) throws Exception {
        // Polls every 50 ms, up to 200 times (about 10 s), then returns the first task in the
        // list, the only one each downloader here starts.
        for (int i = 0; i < 200 && !events.contains(end); i++) {
            Thread.sleep(50);
        }
        assertTrue(events.toString(), events.contains(end));
        return downloader.getAllDownloadList().get(0);
    }

    /**
     * The second test sets a mobile network; the first test sets none, and allowing mobile makes
     * its downloads not depend on the network.
     */
    private static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The downloader's own rules. */
    @Test
    public void refusesBadCountsTooManyRedirectsAndErrorStatus() throws Exception {
        try {
            // maxRedirectedTimes 0 and maxDownloadCountSameTime -1 must each throw
            // IllegalArgumentException at build time.
            new TkdDownloaderConfig.Builder().maxRedirectedTimes(0).build();
            fail("maxRedirectedTimes 0 accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new TkdDownloaderConfig.Builder().maxDownloadCountSameTime(-1).build();
            fail("maxDownloadCountSameTime -1 accepted");
        } catch (IllegalArgumentException expected) {
        }
        String folder = RuntimeEnvironment.getApplication().getFilesDir().getPath();

        // /loop redirects to itself forever.
        server.put("/loop", 302, "", "Location", "/loop");
        ITkdDownloader downloader = downloader(2);
        downloader.startDownload(new DownloadInfo.Builder(server.getUrl() + "/loop")
                .fileName("loop.bin").folderPath(folder).mobileCanDownload(true).build());
        DownloadTaskInfo info = await(downloader, DownloadStatus.FAILED);
        assertEquals(302, info.errorDetail.errCode);
        // With a limit of 2, the first request plus two redirects make 3 requests before FAILED,
        // and errCode keeps the last status, 302.
        assertEquals(3, server.getRequests().stream().filter(r -> r.path.equals("/loop")).count());

        // Without clearing, await would find the FAILED from /loop at once.
        events.clear();
        server.put("/err", 503, "busy");
        downloader = downloader(2);
        downloader.startDownload(new DownloadInfo.Builder(server.getUrl() + "/err")
                .fileName("err.bin").folderPath(folder).mobileCanDownload(true).build());
        info = await(downloader, DownloadStatus.FAILED);
        assertEquals(503, info.errorDetail.errCode);
        assertEquals(DownloadStatus.FAILED, info.downloadStatus);
    }

    /**
     * Held on cellular, then started again with info that allows cellular: resumes the partial
     * file through a redirect and completes.
     */
    @Test
    public void holdsOnCellularThenTakesNewInfoResumesPartialFileAndCompletes() throws Exception {
        // The first 100 bytes of the whole file go into the hidden temp name that the downloader
        // is expected to resume from.
        byte[] whole = Files.readAllBytes(new File("stubs/data/files/pkg_b.pak").toPath());
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                DownloadConst.DEFAULT_DOWNLOAD_FOLDER);
        folder.mkdirs();
        File temp = new File(folder, ".pkg_b.pak.tkddtmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(whole, 0, 100);
        }
        // /go redirects to the file, so the resumed request reaches /files/pkg_b.pak carrying its
        // Range header. A limit of 1 allows that single redirect.
        server.put("/go", 302, "", "Location", "/files/pkg_b.pak");
        ITkdDownloader downloader = downloader(1);
        String url = server.getUrl() + "/go";

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // With no folderPath, the task is expected in DEFAULT_DOWNLOAD_FOLDER. With no
        // mobileCanDownload, it must PAUSE on mobile before requesting /go.
        downloader.startDownload(new DownloadInfo.Builder(url).fileName("pkg_b.pak").build());
        DownloadTaskInfo task = await(downloader, DownloadStatus.PAUSE);
        assertEquals(DownloadStatus.PAUSE, task.downloadStatus);
        assertNull(server.lastRequest("/go"));

        // Same url and file name with mobileCanDownload true, so the held task takes the new info
        // and resumes.
        downloader.startDownload(new DownloadInfo.Builder(url).fileName("pkg_b.pak").mobileCanDownload(true).build());
        task = await(downloader, DownloadStatus.COMPLETE);
        // bytes=100- matches the 100 bytes already in the temp file, and serveFile answers 206
        // with the remaining bytes.
        assertEquals("bytes=100-", server.lastRequest("/files/pkg_b.pak").range);
        assertTrue(events.toString(), events.contains(DownloadStatus.PROGRESS));
        assertEquals(100, task.progress);
        assertEquals(whole.length, task.downloadedSize);
        // On completion the temp file is gone and the final file matches the source byte for byte.
        assertFalse(temp.exists());
        assertArrayEquals(whole, Files.readAllBytes(new File(folder, "pkg_b.pak").toPath()));
        // The first event for the task is CREATE.
        assertEquals(DownloadStatus.CREATE, events.get(0));
    }
}
