/*
 * Checks that each refused localTaskApi call answers once with its code. The cases giving 1001 are
 * a call before init, text that is not JSON, a missing or unknown type, an unknown command, an
 * unknown action and a two-letter host. The cases giving 1101 are commands the cloud config leaves
 * out or disables.
 */
package com.belmeno.tgpatask.transceivertool.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalTaskRefusalTest extends LocalApiTestBase {

    @Test
    public void refusalsAnswerOnceWithTheirCode() throws Exception {
        String dns = req("localTask", "dns", "", "host", "localhost");
        assertEquals(1001, call(dns).getInt("code"));   // before init

        // This config lists only dns, qos and bogus for localTask and disables localMonitor. So
        // udp and ping get 1101, while bogus, though listed, is expected to get 1001.
        server.put("/cloudctrl/cloud_ctrl", 200, "{\"sdk\":1,\"task\":1,"
                + "\"localTask\":{\"enable\":1,\"func\":[\"dns\",\"qos\",\"bogus\"]},"
                + "\"localMonitor\":{\"enable\":0,\"func\":[\"ping\"]}}");
        init();
        assertEquals(1001, call("not json").getInt("code"));
        assertEquals(1001, call("{\"cmd\":\"dns\"}").getInt("code"));
        assertEquals(1001, call(req("other", "dns", "")).getInt("code"));
        assertEquals(1101, call(req("localTask", "udp", "")).getInt("code"));
        assertEquals(1101, call(req("localMonitor", "ping", "start")).getInt("code"));
        assertEquals(1001, call(req("localTask", "bogus", "")).getInt("code"));
        assertEquals(1001, call(req("localTask", "qos", "pause", "ip", "127.0.0.1")).getInt("code"));
        assertEquals(1001, call(req("localTask", "dns", "", "host", "ab")).getInt("code"));
        assertNull(answers.poll(300, TimeUnit.MILLISECONDS));
    }
}
