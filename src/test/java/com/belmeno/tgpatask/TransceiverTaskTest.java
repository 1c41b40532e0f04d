/*
 * Runs the task loop of the shared TransceiverManager against a StubServer on a free port, with
 * the cloud control fetched over HTTP. Tests run in name order because they share one manager, one
 * server and one signal list: initOnce inits only on the first test, seeding a task cache, and
 * later tests wait for the previous loop thread to exit. Each test sets the probe_server reply,
 * calls start, and reads results from report2Tdm log lines, from server requests and from fields
 * of the manager. The value of lastQueryTaskCloudTime set before start selects between cached
 * tasks and a fresh server query.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Build;

import com.belmeno.tgpatask.transceivertool.command.autotask.AutoDnsTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

/**
 * The task loop against the stand-in, cloud control over HTTP. The manager is a singleton inited
 * once per JVM: the first test finds the task cache an earlier process left.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransceiverTaskTest {
    /**
     * Static and started once, so every test in the class uses this server and its recorded
     * requests.
     */
    private static final StubServer server = StubServer.start(0, "stubs/data");
    /**
     * A copy-on-write list, so the test can read it while callbacks add to it; it holds payloads
     * from every test in order.
     */
    private static final List<String> signals = new CopyOnWriteArrayList<>();
    private final TransceiverManager m = TransceiverManager.getInstance();

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void initOnce() throws Exception {
        // a re-query needs 10 s since the last; 1 also keeps the cache path off
        m.lastQueryTaskCloudTime = 1;
        // A set app context means an earlier test already ran init, so only the previous loop's
        // end is awaited.
        if (m.getAppContext() != null) {
            awaitLoopEnd();
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        // Seeds a cached signal task with id 21 before init, so test a can show it runs from the
        // cache.
        write(new File(app.getExternalFilesDir(null), "ENQSDK/.taskcache"),
                "{\"21\":{\"taskid\":21,\"name\":\"signal\",\"msg\":{\"type\":\"signal\",\"from\":\"cache\"}}}");
        m.init("user-1", server.getHost(), app);
        m.registerCallback(signals::add);
        // Polls up to 5 s for the cloud control, fetched on another thread, to turn tasks on.
        for (int i = 0; i < 100 && !m.getControlConfig().getTaskAvailable(); i++) {
            Thread.sleep(50);
        }
        assertTrue(m.getControlConfig().getTaskAvailable());
        assertNotNull(server.lastRequest("/cloudctrl/cloud_ctrl"));
    }

    @Test
    public void a_cachedTasksRunBeforeTheFirstCloudQuery() throws Exception {
        // 0 instead of 1 lets this start run the cached tasks without querying the server.
        m.lastQueryTaskCloudTime = 0; // as in a new process
        assertEquals(0, m.start());
        assertEquals("0", awaitReport("signal").getString("event_code"));
        assertEquals("cache", new JSONObject(signals.get(0)).getString("from"));
        // task_num 1: only the one cached task ran.
        assertEquals("1", awaitReport("sdk").getString("task_num"));
        assertNull(server.lastRequest("/enq/probe_server"));
        awaitLoopEnd();
        File cache = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ENQSDK/.taskcache");
        // A task that has run is dropped from the cache file.
        assertFalse(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8).contains("\"21\""));
    }

    @Test
    public void b_startRunsAndReportsEveryProbeKind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A known first line lets the log-upload request body be checked below.
        write(new File(app.getExternalFilesDir(null), "ENQSDK/enq.log"), "first log line\n");
        // the data file's targets are on 8443, the example's port
        JSONObject probe = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/enq/probe_server.json").toPath()),
                StandardCharsets.UTF_8).replace("8443", String.valueOf(server.getPort())));
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port with nothing listening, for a
        // boce probe whose every packet should be lost.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Task 18 is appended, so a boce to the closed port runs alongside the data file's tasks.
        probe.getJSONArray("task").put(new JSONObject("{\"taskid\":18,\"name\":\"boce\",\"msg\":{\"type\":\"boce\","
                + "\"host\":\"localhost\",\"port\":\"" + closedPort + "\",\"count\":\"2\",\"timeout\":\"1000\"}}"));
        server.put("/enq/probe_server", 200, probe.toString());
        // The scene set here must appear in the probe request.
        m.updateScene("lobby");
        // Points the task queries at this server's host.
        m.setTaskConfig("{\"host\":\"" + server.getHost() + "\"}");
        assertEquals(0, m.start());

        JSONObject sdk = awaitReport("sdk");
        // The list begins with a comma and holds each task id in order, ending with the appended
        // 18.
        assertEquals(",11,12,13,14,15,16,17,18", sdk.getString("task_list"));
        JSONObject req = new JSONObject(server.lastRequest("/enq/probe_server").body);
        assertEquals("lobby", req.getString("scene"));
        assertEquals("user-1", req.getString("openid"));

        JSONObject ping = awaitReport("ping");
        assertEquals("0", ping.getString("event_code"));
        assertEquals("2.0", ping.getString("rece_pkg"));
        assertEquals("0.0", ping.getString("pkg_loss_rate"));
        JSONObject boce = awaitReport("boce");
        assertEquals("127.0.0.1", boce.getString("server_addr"));
        assertEquals("2", boce.getString("rece_pkg"));
        // Picks the report of task 18, told apart from the other boce report by its taskid.
        JSONObject closed = awaitReport("boce", "\"taskid\":\"18\"");
        assertEquals("0", closed.getString("rece_pkg"));
        assertEquals("100.0", closed.getString("pkg_loss_rate"));
        JSONObject http = awaitReport("httpboce");
        assertEquals("200", http.getString("http_code"));
        assertTrue(Integer.parseInt(http.getString("recv_size")) > 0);
        JSONObject tracert = awaitReport("tracert");
        assertEquals("1", tracert.getString("reached"));
        assertTrue(tracert.getString("raw_info"), tracert.getString("raw_info").startsWith("[127.0.0.1 "));
        assertEquals(Build.MODEL, awaitReport("syslog").getString("model"));
        JSONObject log = awaitReport("log");
        assertEquals("0", log.getString("event_code"));
        // The upload names task 16 in its query string and sends the log file's contents.
        assertEquals("taskid=16", server.lastRequest("/enq/upload").query);
        assertTrue(server.lastRequest("/enq/upload").body.startsWith("first log line\n"));
        assertEquals("0", awaitReport("signal").getString("event_code"));
        assertEquals("hello from the probe server", new JSONObject(signals.get(signals.size() - 1)).getString("content"));
        assertEquals("127.0.0.1", m.localIp4);
    }

    @Test
    public void c_emptyReplyIsRetriedAndUnparsableOneFails() throws Exception {
        server.clear();
        server.put("/enq/probe_server", 500, "");
        assertEquals(0, m.start());
        // The 500 with an empty body must surface as the null-response error code in the sdk
        // report.
        assertEquals(ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr(), awaitReport("sdk").getString("event_code"));
        awaitLoopEnd();
        // REDO: rerun until the third run, then discarded
        assertEquals(3, requests("/enq/probe_server"));

        // Logs are reset so that awaitReport finds this round's sdk report instead of the one from
        // the round above.
        ShadowLog.reset();
        server.clear();
        server.put("/enq/probe_server", 200, "not json");
        // Set back to 1 so this start may query the server again after the first round.
        m.lastQueryTaskCloudTime = 1;
        assertEquals(0, m.start());
        assertEquals(ErrorCode.ERROR_DATA_INIT_PARSE.getKeyStr(), awaitReport("sdk").getString("event_code"));
        awaitLoopEnd();
        // A reply that cannot be parsed is not retried: only one request is made.
        assertEquals(1, requests("/enq/probe_server"));
    }

    @Test
    public void d_stopEndsTheLoopAfterTheCurrentTask() throws Exception {
        server.clear();
        // A ping with count 10 keeps the first task busy long enough for stop to arrive before the
        // signal task.
        server.put("/enq/probe_server", 200, "{\"code\":0,\"ip\":\"127.0.0.1\",\"task\":["
                + "{\"taskid\":31,\"name\":\"ping\",\"msg\":{\"type\":\"ping\",\"host\":\"127.0.0.1\",\"count\":\"10\"}},"
                + "{\"taskid\":32,\"name\":\"signal\",\"msg\":{\"type\":\"signal\",\"from\":\"stopped\"}}]}");
        assertEquals(0, m.start());
        // Waits up to 2 s for the task query, so stop arrives while the loop is running.
        for (int i = 0; i < 100 && server.lastRequest("/enq/probe_server") == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, m.stop());
        awaitLoopEnd();
        // The second task's stopped signal never reaches the callback.
        assertFalse(signals.toString(), signals.toString().contains("stopped"));
    }

    @Test
    public void e_ldnsSwitchNamesTheRandomUrlAndAutoDnsTaskKeepsTheServersLdns() throws Exception {
        server.clear();
        server.put("/enq/probe_server", 200, "{\"code\":0,\"ip\":\"127.0.0.1\",\"task\":[]}");
        // Cleared so the check below shows this start chose a new one.
        m.randomUrl = null;
        m.setTaskConfig("{\"host\":\"" + server.getHost() + "\",\"ldnsSwitch\":true,\"ldnsDomain\":\"ldns.localhost\"}");
        assertEquals(0, m.start());
        awaitReport("sdk");
        awaitLoopEnd();
        // With ldnsSwitch on, the random url is a name under the configured ldnsDomain.
        assertTrue(m.randomUrl, m.randomUrl.endsWith(".ldns.localhost"));

        // A fixed name makes the ldns request query predictable.
        m.randomUrl = "abc123.ldns.localhost";
        AutoDnsTask task = new AutoDnsTask("dns", 1, "dns", new HashMap<String, String>(), "lobby");
        task.executeTask();
        task.reportResult();
        assertEquals("domain=abc123.ldns.localhost", server.lastRequest("/enq/ldns").query);
        // The local DNS addresses are taken from the server's ldns reply.
        assertEquals("127.0.0.1", m.localDns4);
        assertEquals("::1", m.localDns6);
        assertEquals("0", awaitReport("dns").getString("event_code"));
    }

    static JSONObject awaitReport(String event) throws Exception {
        return awaitReport(event, "");
    }

    /** The first "report2Tdm event json" line of this test holding part, waited for up to 15 s. */
    static JSONObject awaitReport(String event, String part) throws Exception {
        // The part is matched against the whole line, so a field value can pick one report among
        // several of the same event.
        String prefix = "report2Tdm " + event + " ";
        // 750 rounds of 20 ms give the 15 s; logs are rescanned from the start each round, so the
        // earliest match wins.
        for (int i = 0; i < 750; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg.startsWith(prefix) && item.msg.contains(part)) {
                    return new JSONObject(item.msg.substring(prefix.length()));
                }
            }
            Thread.sleep(20);
        }
        // Reaching the limit fails the test; the return below is never reached.
        fail("no report " + event);
        return null;
    }

    /**
     * Waits up to 10 s while any thread is named tranceiverTask, the loop's thread; if that thread
     * outlives the wait, it returns without failing.
     */
    private static void awaitLoopEnd() throws Exception {
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("tranceiverTask")); i++) {
            Thread.sleep(20);
        }
    }

    private static long requests(String path) {
        // Counts recorded requests to this exact path; the query string is held apart in query.
        return server.getRequests().stream().filter(r -> r.path.equals(path)).count();
    }

    private static void write(File file, String text) throws Exception {
        // Creates any missing parent directories; the result is ignored, so an existing directory
        // is fine.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
