/*
 * Checks that an existing ENQSDK/enq.log file under the app's external files dir makes the SDK
 * write its log lines there and turn debug output on. The test creates the empty file before init,
 * then polls the file for up to 5 s until the control-config line appears.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LogFileTest {
    /**
     * Port 0 gives this test a free port; its host is passed to init.
     */
    private final StubServer server = StubServer.start(0, "stubs/data");

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void debugLogFileTurnsOnDebugAndGetsTheLines() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File log = new File(app.getExternalFilesDir(null), "ENQSDK/enq.log");
        // The file must exist before init, and both calls must succeed, so the directory and the
        // file are new.
        assertTrue(log.getParentFile().mkdirs() && log.createNewFile());

        TransceiverManager.getInstance().init("openid-1", server.getHost(), app);
        TransceiverManager.getInstance().registerCallback(info -> { });

        // the cloud control is fetched on its own thread
        String text = "";
        // 100 rounds of 50 ms bound the wait at about 5 s; the whole file is reread each round.
        for (int i = 0; i < 100 && !text.contains("parse control config ok"); i++) {
            Thread.sleep(50);
            text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        }
        assertTrue(text, text.contains("init over:version=1.1.1.1"));
        assertTrue(text, text.contains("report2Tdm init "));
        assertTrue(text, text.contains("parse control config ok"));
        // debug lines now reach both the file and logcat (default level is info)
        assertTrue(text, text.contains("D/ENQSDK: success"));
        assertTrue(ShadowLog.getLogsForTag("ENQSDK").stream()
                .anyMatch(l -> l.type == Log.DEBUG && l.msg.equals("success")));
    }
}
