/*
 * Exercises qos start and stop through the one-argument localTaskApi, with answers delivered to
 * the registered callback. It covers the config gates and a network gate that lets LTE through but
 * gives no answer on Wi-Fi. It also checks the startQos request, the grant written to .qosrecord,
 * the qosEffectMonitor report, and the stop that cancels recorded instances through /enq/stopQos.
 * Last, it checks that a grant recorded during a slow stop survives that stop, and that
 * clearHistoryQos cancels only the unexpired records left in the file.
 */
package com.belmeno.tgpatask.transceivertool.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class QosApiTest extends LocalApiTestBase {

    /**
     * Makes a connected network of this type and subtype active in Robolectric, which decides
     * whether the qos start proceeds below.
     */
    private void network(int type, int subtype) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                        NetworkInfo.State.CONNECTED));
    }

    private JSONObject records(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void startOn4gGrantsAndMonitorsThenStopCancels() throws Exception {
        init();
        // The one-argument localTaskApi takes no callback, so registering cb routes its answers
        // into the same queue.
        m.registerCallback(cb);
        // The cloud config is read from the data file so each gate can be toggled by a string
        // replace and fed back through parseJson.
        String cloud = new String(Files.readAllBytes(new File("stubs/data/cloudctrl/cloud_ctrl.json").toPath()));
        String start = req("localTask", "qos", "start", "ip", "127.0.0.1");
        File qosFile = new File(app.getExternalFilesDir(null), "ENQSDK/.qosrecord");

        m.localTaskApi(req("localTask", "qos", "start"));
        // A start without ip is refused with 1001, and the refusal body arrives as text inside
        // localTaskApi.
        assertEquals(1001, new JSONObject(new JSONObject(raw(5)).getString("localTaskApi")).getInt("code"));
        // Only the enable directly followed by qosType is set to 0, which must give 1101.
        m.getControlConfig().parseJson(new JSONObject(cloud.replace("\"enable\":1,\"qosType\"", "\"enable\":0,\"qosType\"")));
        m.localTaskApi(start);
        assertEquals(1101, new JSONObject(new JSONObject(raw(5)).getString("localTaskApi")).getInt("code"));
        // replace blanks every cmcc4G in the config, which must give 1102. The next parseJson
        // restores the full config.
        m.getControlConfig().parseJson(new JSONObject(cloud.replace("cmcc4G", "")));
        m.localTaskApi(start);
        assertEquals(1102, new JSONObject(new JSONObject(raw(5)).getString("localTaskApi")).getInt("code"));
        m.getControlConfig().parseJson(new JSONObject(cloud));

        network(ConnectivityManager.TYPE_WIFI, 0);
        m.localTaskApi(start);
        // On Wi-Fi the start is expected to be dropped silently, with no answer within 500 ms and
        // no startQos request.
        assertNull(answers.poll(500, TimeUnit.MILLISECONDS));
        assertNull(server.lastRequest("/enq/startQos"));

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        m.localTaskApi(start);
        JSONObject info = new JSONObject(raw(20)).getJSONObject("qosInfo");
        assertTrue(info.getBoolean("qosState"));
        assertEquals("qos-uuid-1", info.getString("qosUuid"));
        assertEquals(600, info.getInt("qosDuration"));
        JSONObject sent = new JSONObject(server.lastRequest("/enq/startQos").body);
        assertEquals("127.0.0.1", sent.getJSONArray("ip").getString(0));
        // Each netData entry must have five semicolon-separated fields.
        assertEquals(5, sent.getJSONArray("netData").getString(0).split(";").length);
        assertEquals("qos-instance-1", records(qosFile).getJSONObject("qos").getJSONArray("record")
                .getJSONObject(0).getString("correlationId"));
        JSONObject monitor = awaitReport("qosEffectMonitor");
        assertEquals("true", monitor.getString("hasIpQos"));
        assertEquals("qos-uuid-1", monitor.getString("qosEventId"));

        m.localTaskApi(req("localTask", "qos", "stop", "ip", "127.0.0.1"));
        assertFalse(new JSONObject(raw(10)).getJSONObject("qosInfo").getBoolean("qosState"));
        assertEquals("[\"qos-instance-1\"]",
                new JSONObject(server.lastRequest("/enq/stopQos").body).getJSONArray("instanceId").toString());
        // After the stop cancels qos-instance-1, the record list must be empty.
        assertEquals(0, records(qosFile).getJSONObject("qos").getJSONArray("record").length());

        // a grant recorded while a stop cancels the earlier ones is kept, and only those are cancelled
        m.getControlConfig().parseJson(new JSONObject(cloud.replace("\"detect\":1", "\"detect\":0")));
        m.localTaskApi(start);
        raw(10);
        // clear drops past requests, put answers and delays, so the delay and startQos answer set
        // next are the only overrides.
        server.clear();
        server.answerDelayMs.put("/enq/stopQos", 1500);
        server.put("/enq/startQos", 200, new String(Files.readAllBytes(new File("stubs/data/enq/startQos.json").toPath()))
                .replace("\"127.0.0.1\":\"qos-instance-1\"", "\"127.0.0.2\":\"qos-instance-2\""));
        m.localTaskApi(req("localTask", "qos", "stop", "ip", "127.0.0.1"));
        // Waits up to about 2 s for the stop's request to reach the server, so the new start
        // begins mid-stop.
        for (int i = 0; i < 100 && server.lastRequest("/enq/stopQos") == null; i++) {
            Thread.sleep(20);
        }
        m.localTaskApi(req("localTask", "qos", "start", "ip", "127.0.0.2"));
        // Two answers are expected, one from the stop and one from the new start, in either order.
        raw(10);
        raw(10);
        // Only the instance recorded before the stop is cancelled, and qos-instance-2 stays as the
        // sole record.
        assertEquals("[\"qos-instance-1\"]",
                new JSONObject(server.lastRequest("/enq/stopQos").body).getJSONArray("instanceId").toString());
        JSONArray kept = records(qosFile).getJSONObject("qos").getJSONArray("record");
        assertEquals(1, kept.length());
        assertEquals("qos-instance-2", kept.getJSONObject(0).getString("correlationId"));

        // an earlier process's grants: only the one still running is cancelled
        long now = System.currentTimeMillis() / 1000;
        // endTimeStamp is in seconds: old-1 ends 600 s from now and old-2 ended 1 s ago.
        Files.write(qosFile.toPath(), ("{\"qos\":{\"record\":["
                + "{\"ip\":\"127.0.0.1\",\"correlationId\":\"old-1\",\"qosType\":\"cmcc4G\",\"endTimeStamp\":" + (now + 600) + "},"
                + "{\"ip\":\"127.0.0.1\",\"correlationId\":\"old-2\",\"qosType\":\"cmcc4G\",\"endTimeStamp\":" + (now - 1) + "}]}}").getBytes());
        server.clear();
        QosService.getInstance().clearHistoryQos();
        // clearHistoryQos must send exactly one request, a stopQos naming old-1, and then leave
        // the file as {}.
        assertEquals(1, server.getRequests().size());
        assertTrue(server.lastRequest("/enq/stopQos").body.contains("old-1"));
        assertEquals("{}", new String(Files.readAllBytes(qosFile.toPath())));
    }
}
