/*
 * Drives TransceiverManager's init guards and its one-time init. Calls with a null context, empty
 * ids, an empty host or a two-character host are ignored, leaving no app context, and start
 * returns -1. Once the cloud file exists, the first valid init wins, and later init and initByXid
 * calls change neither openid nor xid. The control config then comes from that file rather than
 * from the server, so task is off and both start and stop return -1. A second test shows that
 * registerCallback keeps the first callback.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belmeno.tgpatask.transceivertool.constant.SceneID;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

/** Init with the cloud control read from TGPA/.tgpacloud, which turns the tasks off. */
@RunWith(RobolectricTestRunner.class)
public class TransceiverManagerTest {

    @Test
    public void initRefusesBadOrRepeatedCallsAndReadsTheCloudFile() throws Exception {
        StubServer server = StubServer.start(0, "stubs/data");
        try {
            Application app = RuntimeEnvironment.getApplication();
            String host = server.getHost();
            TransceiverManager m = TransceiverManager.getInstance();
            m.init("user-1", host, null);
            m.init("", host, app);
            m.init("user-1", "", app);
            m.initByXid("", host, app);
            // A two-character host is rejected too.
            m.initByXid("xid-1", "ab", app);
            assertNull(m.getAppContext());
            assertEquals(-1, m.start());

            File cloud = new File(app.getExternalFilesDir(null), "TGPA/.tgpacloud");
            assertTrue(cloud.getParentFile().mkdirs());
            // The file is written before the valid init, so the config loaded is this one: sdk on,
            // task off.
            Files.write(cloud.toPath(), "{\"sdk\":1,\"task\":0}".getBytes());
            m.init("user-1", host, app);
            m.init("user-2", host, app);
            m.initByXid("xid-1", host, app);
            assertEquals("user-1", m.openid);
            // xid stays empty because initByXid came after a successful init.
            assertEquals("", m.xid);
            assertEquals(app.getPackageName(), m.appid);
            // Takes the first init report logged and parses the JSON after its prefix.
            String line = ShadowLog.getLogs().stream().map(l -> l.msg)
                    .filter(msg -> msg.startsWith("report2Tdm init ")).findFirst().get();
            JSONObject init = new JSONObject(line.substring("report2Tdm init ".length()));
            assertEquals("user-1", init.getString("openid"));
            // A plain init reports the MAIN_UI scene id as its init method.
            assertEquals(SceneID.MAIN_UI.getSceneID(), init.getString("initMethod"));

            // Polls up to 5 s for the config, which loads on another thread.
            for (int i = 0; i < 100 && !m.getControlConfig().getSDKAvailable(); i++) {
                Thread.sleep(50);
            }
            assertTrue(m.getControlConfig().getSDKAvailable());
            assertFalse(m.getControlConfig().getTaskAvailable());
            // No request to the cloud control path shows the config came from the file.
            assertNull(server.lastRequest("/cloudctrl/cloud_ctrl"));
            // "task" off: start and stop are refused
            assertEquals(-1, m.start());
            assertEquals(-1, m.stop());
        } finally {
            server.stop();
        }
    }

    @Test
    public void registerCallbackKeepsTheFirst() {
        VmpCallback first = info -> { };
        TransceiverManager.getInstance().registerCallback(first);
        TransceiverManager.getInstance().registerCallback(info -> { });
        // An identity check: the stored callback must be the very first instance, not just an
        // equal one.
        assertTrue(TransceiverManager.getInstance().signalPipeCallback == first);
    }
}
