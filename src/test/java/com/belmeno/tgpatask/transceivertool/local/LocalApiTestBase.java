/*
 * Gives each test a new StubServer on a free port, serving stubs/data, and a queue that the shared
 * callback fills with every answer. Helpers build localTaskApi requests, wait for answers, and
 * read reports from Robolectric's ShadowLog. Reports are log lines under the ENQSDK tag that start
 * with "report2Tdm <event> ". Tests call init before any command that should get past the
 * before-init refusal.
 */
package com.belmeno.tgpatask.transceivertool.local;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

/** The game's side of localTaskApi: the stand-in server, init, and the callback's answers. */
abstract class LocalApiTestBase {
    final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    final VmpCallback cb = answers::add;
    /**
     * m comes from getInstance, and init hands it this test's server host.
     */
    final TransceiverManager m = TransceiverManager.getInstance();
    StubServer server;
    Application app;

    @Before
    public void startServer() {
        // Port 0 picks a free port, and getHost reads it back for init.
        server = StubServer.start(0, "stubs/data");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void init() throws Exception {
        m.init("user-1", server.getHost(), app);
        // Polls every 50 ms, up to 100 times (about 5 s), for getSDKAvailable to turn true, then
        // fails if it never did.
        for (int i = 0; i < 100 && !m.getControlConfig().getSDKAvailable(); i++) {
            Thread.sleep(50);
        }
        assertTrue(m.getControlConfig().getSDKAvailable());
    }

    /** {"type","cmd","action","param":{k,v,…}} */
    static String req(String type, String cmd, String action, String... kv) throws Exception {
        JSONObject param = new JSONObject();
        // kv holds key, value pairs, and every value goes in as a string. For example,
        // "host","localhost" gives param {"host":"localhost"}. An odd count throws on the last
        // key.
        for (int i = 0; i < kv.length; i += 2) {
            param.put(kv[i], kv[i + 1]);
        }
        return new JSONObject().put("type", type).put("cmd", cmd).put("action", action).put("param", param).toString();
    }

    String raw(int seconds) throws Exception {
        // Waits up to the given seconds for the next answer and fails with "no callback" if none
        // came.
        String answer = answers.poll(seconds, TimeUnit.SECONDS);
        assertNotNull("no callback", answer);
        return answer;
    }

    /** Calls localTaskApi with the callback and returns the "localTaskApi" body of its one answer. */
    JSONObject call(String params) throws Exception {
        m.localTaskApi(params, cb);
        // Waits up to 15 s for the answer, which holds its body under the localTaskApi key.
        Object api = new JSONObject(raw(15)).get("localTaskApi");
        // TransceiverManager's own refusals carry the body as text
        return api instanceof JSONObject ? (JSONObject) api : new JSONObject((String) api);
    }

    static List<JSONObject> reports(String event) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ENQSDK")) {
            // The trailing space after the event name keeps a longer event name that shares its
            // start from matching. The rest of the message is parsed as the report's JSON.
            if (item.msg.startsWith("report2Tdm " + event + " ")) {
                list.add(new JSONObject(item.msg.substring(("report2Tdm " + event + " ").length())));
            }
        }
        return list;
    }

    static JSONObject awaitReport(String event) throws Exception {
        // Polls every 100 ms, up to 100 times (about 10 s), and returns the newest logged report
        // for the event.
        for (int i = 0; i < 100 && reports(event).isEmpty(); i++) {
            Thread.sleep(100);
        }
        List<JSONObject> list = reports(event);
        assertTrue("no report " + event, !list.isEmpty());
        return list.get(list.size() - 1);
    }
}
