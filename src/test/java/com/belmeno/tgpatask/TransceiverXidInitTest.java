/*
 * Checks init by xid followed by init by openid. The first initByXid sets xid and a second one is
 * ignored, and the cloud control request it triggers carries sdk_type=task. A later init adds the
 * openid without touching xid. Each of the two steps logs its own init report, the second listing
 * both methods in order.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

/** The game's early init by xid, then its init by openid once the player is known. */
@RunWith(RobolectricTestRunner.class)
public class TransceiverXidInitTest {

    @Test
    public void initByXidThenInitReportBothSteps() throws Exception {
        StubServer server = StubServer.start(0, "stubs/data");
        try {
            Application app = RuntimeEnvironment.getApplication();
            TransceiverManager m = TransceiverManager.getInstance();
            m.initByXid("xid-1", server.getHost(), app);
            m.initByXid("xid-2", server.getHost(), app);
            // Polls up to 5 s for the control config, which loads on another thread, before
            // reading its request.
            for (int i = 0; i < 100 && !m.getControlConfig().getSDKAvailable(); i++) {
                Thread.sleep(50);
            }
            assertTrue(server.lastRequest("/cloudctrl/cloud_ctrl").body.contains("sdk_type=task"));

            m.init("user-1", server.getHost(), app);
            assertEquals("xid-1", m.xid);
            assertEquals("user-1", m.openid);
            List<String> reports = ShadowLog.getLogs().stream().map(l -> l.msg)
                    .filter(msg -> msg.startsWith("report2Tdm init ")).collect(Collectors.toList());
            // Exactly two init reports, so the repeated initByXid logged none.
            assertEquals(2, reports.size());
            assertTrue(reports.get(0).contains("\"initMethod\":\"start\""));
            assertTrue(reports.get(1).contains("\"initMethod\":\"start,main_ui\""));
        } finally {
            server.stop();
        }
    }
}
