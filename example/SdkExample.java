/*
 * Drives both SDK parts end to end under Robolectric, against a StubServer on port 8443 that
 * answers from stubs/data. It first fakes a connected Wi-Fi network. It then makes the background
 * pre-download fetch its config, forces a download and waits for it to finish. Next it gives the
 * transceiver a log file, inits it with the server's host, waits for its control config and starts
 * it. It watches the Android log for its reports, runs three local tasks and stops everything.
 * Nothing asserts, so progress shows only in the printed lines.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belmeno.tgpa.bgdownload.proxy.BgDownloadProvider;
import com.belmeno.tgpatask.TransceiverManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import stubs.StubServer;

/**
 * The game's part: Robolectric stands in for the phone, the stand-in server for the game's servers.
 * Run with: mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(8443, "stubs/data");
        Context app = RuntimeEnvironment.getApplication();
        // The phone is on Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow makes getActiveNetworkInfo report a connected, available Wi-Fi
        // network with subtype 0, set before either SDK part starts.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        System.out.println("== Background pre-download ==");
        final BgDownloadProvider provider = BgDownloadProvider.getInstance();
        provider.initAndCheck();
        // The text "fileList":[{ appears only once the list holds at least one entry, so this
        // waits for a config that has files to fetch.
        waitFor(() -> provider.getBgPreDownload().contains("\"fileList\":[{"));
        System.out.println("config:      " + provider.getBgPreDownload());
        // A start command with forceDownload set; the wait below looks for needBgPreDownload
        // dropping to 0.
        provider.handleStringData("{\"action\":\"start\",\"forceDownload\":true}");
        waitFor(() -> provider.getBgPreDownload().contains("\"needBgPreDownload\":0"));
        System.out.println("downloaded:  " + provider.getBgPreDownload());
        System.out.println("from cache:  " + provider.getBgPreDownloadFromCache());

        System.out.println("== Transceiver ==");
        // With this file present the SDK logs into it, and the "log" task uploads it.
        File log = new File(app.getExternalFilesDir(null), "ENQSDK/enq.log");
        log.getParentFile().mkdirs();
        log.createNewFile();
        final TransceiverManager manager = TransceiverManager.getInstance();
        manager.init("player-1", server.getHost(), app);
        // Polls until the control config fetched after init marks the SDK available, and only then
        // registers the callback and starts.
        waitFor(() -> manager.getControlConfig().getSDKAvailable());
        manager.registerCallback(info -> System.out.println("callback:    " + info));
        System.out.println("start:       " + manager.start());
        // ShadowLog.getLogs returns the whole log on every poll, so this set keeps each report
        // line from printing twice.
        final Set<String> printed = new HashSet<>();
        waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg.startsWith("report2Tdm ") && printed.add(item.msg)) {
                    System.out.println("report:      " + item.msg);
                }
            }
            // The wait stops once any signal report has been logged; other report2Tdm lines are
            // only printed.
            return ShadowLog.getLogs().stream().filter(i -> i.msg.startsWith("report2Tdm signal ")).count() > 0;
        });
        manager.localTaskApi("{\"type\":\"localTask\",\"cmd\":\"dns\",\"name\":\"dns\",\"param\":{\"host\":\"localhost\"}}");
        // The port goes in as a quoted string, like count and timeout, since every param value
        // here is text.
        manager.localTaskApi("{\"type\":\"localTask\",\"cmd\":\"udp\",\"name\":\"udp\",\"param\":{\"host\":\"127.0.0.1\",\"port\":\""
                + server.getPort() + "\",\"count\":\"3\",\"timeout\":\"500\",\"content\":\"hello\"}}");
        manager.localTaskApi("{\"type\":\"localTask\",\"cmd\":\"ping\",\"name\":\"ping\",\"param\":{\"host\":\"127.0.0.1\",\"count\":\"3\"}}");
        // Gives the three local tasks five seconds to run and report before stop.
        Thread.sleep(5000);
        manager.stop();
        server.stop();
    }

    /**
     * Calls done every 100 ms, up to 600 times, which is about a minute. After that it returns
     * anyway, so a condition that never holds ends the wait without an error.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            Thread.sleep(100);
        }
    }
}
