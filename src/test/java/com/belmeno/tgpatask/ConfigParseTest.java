/*
 * Unit tests for JSON parsing in the task SDK: ControlConfig sections, LocalTaskParam's required
 * fields and round trip, and the statistics PingTask reads from ping output. ControlConfig is
 * parsed three times on one instance, so the asserts also show that each parse resets what the
 * previous one set. The ping parser is private and is reached by reflection with sample summary
 * text.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belmeno.tgpatask.transceivertool.command.detectnet.PingTask;
import com.belmeno.tgpatask.transceivertool.json.ControlConfig;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigParseTest {

    @Test
    public void controlSectionsOffOrAbsentAndBadConfig() throws Exception {
        ControlConfig config = new ControlConfig();
        // Every switch is on and the qos and icmp sections are present, so every availability
        // getter reads true.
        assertTrue(config.parseJson(new JSONObject("{\"sdk\":1,\"task\":1,\"localTask\":{\"enable\":1,\"func\":[\"dns\"]},"
                + "\"qos\":{\"enable\":1,\"qosType\":\"cmcc4G\"},\"icmp\":{\"sendCount\":4}}")));
        assertTrue(config.getTaskAvailable() && config.getLocalTaskAvailable() && config.getQosAvailable());
        assertEquals(4, config.getIcmpConfig().getSendCount());
        // The icmp section gave only sendCount, so soTimeout keeps its default of 500.
        assertEquals(500, config.getIcmpConfig().getSoTimeout());

        // a section turned off, others absent: all off, no stale values of the earlier parse
        assertTrue(config.parseJson(new JSONObject("{\"sdk\":1,\"task\":0,\"localTask\":{\"enable\":0,\"func\":[\"dns\"]}}")));
        assertTrue(config.getSDKAvailable());
        assertFalse(config.getTaskAvailable() || config.getLocalTaskAvailable() || config.getLocalMonitorAvailable());
        assertFalse(config.getQosAvailable());
        assertNull(config.getQosConfig());
        assertNull(config.getIcmpConfig());
        assertTrue(config.getLocalMonitorFuncList().isEmpty());

        // not a control config: refused, everything off
        assertFalse(config.parseJson(new JSONObject("{\"task\":1,\"localTask\":{\"enable\":1}}")));
        assertFalse(config.getSDKAvailable() || config.getTaskAvailable() || config.getLocalTaskAvailable());
    }

    @Test
    public void localTaskParamNeedsTypeAndCmd() throws Exception {
        LocalTaskParam param = new LocalTaskParam();
        // No cmd, so refused.
        assertFalse(param.parseJson(new JSONObject("{\"type\":\"localTask\",\"param\":{\"host\":\"a\"}}")));
        // No type, so refused.
        assertFalse(param.parseJson(new JSONObject("{\"cmd\":\"udp\"}")));
        assertTrue(param.parseJson(new JSONObject("{\"type\":\"localTask\",\"cmd\":\"udp\",\"param\":{\"port\":7,\"host\":\"h\"}}")));
        // An absent action reads as an empty string, not null.
        assertEquals("", param.action);
        // The numeric port comes back as the string 7, so param values are held as strings.
        assertEquals("7", param.param.get("port"));
        // generateJsonStr writes the parsed fields back out; reading that text again gives the
        // same cmd and port.
        JSONObject back = new JSONObject(LocalTaskParam.generateJsonStr(param));
        assertEquals("udp", back.getString("cmd"));
        assertEquals("7", back.getJSONObject("param").getString("port"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pingStatisticsCountLostRepliesWithoutErrors() throws Exception {
        // parseDetailFromPing is private, so it is reached by reflection.
        Method parse = PingTask.class.getDeclaredMethod("parseDetailFromPing", String.class);
        parse.setAccessible(true);
        // The instance serves only as the receiver of the private parse method.
        PingTask task = new PingTask("ping", 1, "ping", new HashMap<String, String>(), "start");
        // 2 transmitted and 1 received give 50% loss; both values come back as float strings such
        // as 50.0 and 1.0.
        HashMap<String, String> half = (HashMap<String, String>) parse.invoke(task,
                "--- 10.0.0.1 ping statistics ---\n2 packets transmitted, 1 received, 50% packet loss, time 1001ms\n");
        assertEquals("50.0", half.get("pkg_loss_rate"));
        assertEquals("1.0", half.get("rece_pkg"));
        // A loss figure written with a decimal point, 100.0%, with 0 received, must still parse to
        // 100.0 and 0.0.
        HashMap<String, String> none = (HashMap<String, String>) parse.invoke(task,
                "--- 10.0.0.1 ping statistics ---\n3 packets transmitted, 0 received, 100.0% packet loss, time 2002ms\n");
        assertEquals("100.0", none.get("pkg_loss_rate"));
        assertEquals("0.0", none.get("rece_pkg"));
    }
}
