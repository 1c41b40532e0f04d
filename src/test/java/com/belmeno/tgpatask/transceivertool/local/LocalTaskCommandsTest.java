/*
 * Runs each localTask command once against the server after init and checks its answer. The log
 * command uploads a log file written before init, dns resolves localhost, customepipe forwards its
 * params, and ping and udp measure loopback echoes. The test then checks that each command logged
 * exactly one successful localTaskApi report, that bad udp parameters are refused with 1001, and
 * that no extra answer follows.
 */
package com.belmeno.tgpatask.transceivertool.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalTaskCommandsTest extends LocalApiTestBase {

    @Test
    public void eachCommandAnswersOnceAndReportsOnce() throws Exception {
        File log = new File(app.getExternalFilesDir(null), "ENQSDK/enq.log");
        // mkdirs returns false when the folder already exists, so this expects a fresh files dir.
        // The line is written before init so the log command has something to send to /enq/upload.
        assertTrue(log.getParentFile().mkdirs());
        Files.write(log.toPath(), "a log line\n".getBytes());
        init();
        // udp targets the server's own port number, where StubServer echoes datagrams back.
        String port = String.valueOf(server.getPort());

        assertEquals(0, call(req("localTask", "log", "")).getInt("code"));
        assertNotNull(server.lastRequest("/enq/upload"));

        JSONObject dns = call(req("localTask", "dns", "", "host", "localhost")).getJSONObject("data");
        assertTrue(dns.getJSONArray("ip").toString().contains("127.0.0.1"));
        assertTrue(dns.has("resolve_time"));

        JSONObject pipe = call(req("localTask", "customepipe", "", "k", "v"));
        assertEquals("stub", pipe.getJSONObject("data").getString("pipe"));
        // The customepipe params are expected as the whole request body, exactly {"k":"v"}.
        assertEquals("{\"k\":\"v\"}", server.lastRequest("/enq/customPipe").body);

        // Two pings 50 ms apart with a 500 ms timeout. Over loopback both must return, giving
        // rece_pkg 2 and loss 0.
        JSONObject ping = call(req("localTask", "ping", "", "host", "127.0.0.1", "count", "2",
                "interval", "50", "timeout", "500")).getJSONObject("data");
        assertEquals("2", ping.getString("rece_pkg"));
        assertEquals("0", ping.getString("pkg_loss_rate"));
        assertTrue(Float.parseFloat(ping.getString("min_rtt")) <= Float.parseFloat(ping.getString("max_rtt")));

        JSONObject udp = call(req("localTask", "udp", "", "host", "127.0.0.1", "port", port, "count", "2",
                "content", "hello")).getJSONObject("data");
        assertEquals("2", udp.getString("rece_pkg"));
        assertEquals("0", udp.getString("pkg_loss_rate"));

        // udp is the last command run, so waiting up to about 5 s for its success report covers
        // the earlier ones.
        for (int i = 0; i < 50 && executed("udp") == 0; i++) {
            Thread.sleep(100);   // a task reports just after its callback
        }
        for (String cmd : new String[]{"log", "dns", "customepipe", "ping", "udp"}) {
            // executed counts only reports with executeCode "0", so a duplicate or missing success
            // fails this.
            assertEquals(cmd, 1, executed(cmd));
        }

        // Each pair replaces one field of an otherwise valid udp request. A two-letter host, port
        // 0, count 201 and one-letter content must each be refused with 1001.
        String[][] bad = {{"host", "ab"}, {"port", "0"}, {"count", "201"}, {"content", "x"}};
        for (String[] b : bad) {
            JSONObject p = new JSONObject(req("localTask", "udp", "", "host", "127.0.0.1", "port", port,
                    "count", "2", "content", "hello"));
            p.getJSONObject("param").put(b[0], b[1]);
            assertEquals(b[0], 1001, call(p.toString()).getInt("code"));
        }
        // No call above may answer a second time within 300 ms.
        assertNull(answers.poll(300, TimeUnit.MILLISECONDS));
    }

    private static int executed(String cmd) throws Exception {
        int n = 0;
        for (JSONObject r : reports("localTaskApi")) {
            n += cmd.equals(r.getString("cmd")) && "0".equals(r.getString("executeCode")) ? 1 : 0;
        }
        return n;
    }
}
