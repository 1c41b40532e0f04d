/*
 * Drives the latency monitor through localTaskApi and reads its answers from the shared queue. It
 * checks three cases: a start with freq 1 is refused, a start with freq 200 streams RTT strings
 * and a qosEffectMonitor report until its 1 s duration ends, and a stop followed at once by a
 * restart still leaves a later stop able to silence every worker.
 */
package com.belmeno.tgpatask.transceivertool.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LatencyMonitorTest extends LocalApiTestBase {

    @Test
    public void monitorSendsRttsUntilItsDurationEndsOrStop() throws Exception {
        init();
        // Both starts use duration 1 and differ only in freq, so freq 1 is what this call expects
        // to be refused with 1001.
        assertEquals(1001, call(req("localMonitor", "ping", "start", "ip", "127.0.0.1", "duration", "1",
                "freq", "1")).getInt("code"));

        m.localTaskApi(req("localMonitor", "ping", "start", "ip", "127.0.0.1", "duration", "1", "freq", "200",
                "extendData", "match-7"), cb);
        // Each answer is one or more RTTs with three decimals, each ended by a semicolon, e.g.
        // 0.412;0.087;.
        assertTrue(raw(10).matches("(\\d+\\.\\d{3};)+"));
        JSONObject report = awaitReport("qosEffectMonitor");
        assertEquals("127.0.0.1", report.getString("ip"));
        assertEquals("match-7", report.getString("extendData"));
        Thread.sleep(3000);   // the 1 s duration has ended
        // Clearing the queue drops answers sent before the end, so the poll below sees only
        // answers sent after the duration ran out.
        answers.clear();
        assertNull(answers.poll(700, TimeUnit.MILLISECONDS));

        // started again at once after a stop, while the stopped worker is still in its round
        String start = req("localMonitor", "icmp", "start", "ip", "127.0.0.1", "duration", "60", "freq", "100");
        // Each answer spends 300 ms in this callback, so the stop and restart just below arrive
        // while the first worker is still inside it.
        m.localTaskApi(start, rtts -> {
            answers.add(rtts);
            for (long t0 = System.currentTimeMillis(); System.currentTimeMillis() - t0 < 300; ) {
                // a slow game callback, which the stop's interrupt does not cut short
            }
        });
        raw(10);
        m.localTaskApi(req("localMonitor", "icmp", "stop"), cb);
        m.localTaskApi(start, cb);
        Thread.sleep(700);
        answers.clear();
        // The restarted monitor must still answer within 5 s.
        raw(5);
        // This last stop must silence both the restarted worker and the one stopped earlier.
        m.localTaskApi(req("localMonitor", "icmp", "stop"), cb);
        Thread.sleep(700);
        answers.clear();
        assertNull(answers.poll(700, TimeUnit.MILLISECONDS));
    }
}
