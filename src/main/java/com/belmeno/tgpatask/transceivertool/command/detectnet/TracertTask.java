/*
 * Builds the hop list by running the system ping with a rising TTL against the resolved address
 * and reading its text output. It starts one process per hop, until a reply comes back or maxHops
 * is reached. Each output is lower-cased and searched with FROM, which pulls the address after
 * "from", with or without a host name in front. The result records the hop count, whether the
 * target was reached and the DNS time; finally stamps event_code and total time on every path.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Route probe with the system ping: one "ping -c 1 -t ttl -W 1 ip" per hop, ttl 1..maxHops, until
 * the target answers. raw_info lists the hops: "ip rtt" for the target, "ip" for a router that
 * sent time-exceeded, "*" for no answer.
 */
public class TracertTask extends TNetCommandTask {
    private static final String TAG = "ENQSDK";
    // "From 10.0.0.1 icmp_seq=1 Time to live exceeded", "From gw (10.0.0.1) ...", "64 bytes from 10.0.0.1: ..."
    private static final Pattern FROM = Pattern.compile("from (?:\\S+ \\()?([0-9a-f.:]*[0-9a-f])");

    public TracertTask(String name, long taskid, String type, HashMap<String, String> data, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskid;
        this.type = type;
        this.data = new HashMap<String, String>();
        this.data.putAll(data);
        this.result = new HashMap<String, String>();
        result.put("taskScene", this.taskScene);
        result.put("taskid", String.valueOf(this.taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", this.name);
        result.put("network_type", "");
        result.put("domain", "");
        result.put("server_addr", "");
        result.put("hop_count", "");
        result.put("reached", "0");
        result.put("raw_info", "");
        result.put("dns_resolve_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    public void executeTask() {
        long t0 = System.currentTimeMillis();
        LogUtil.i(TAG, String.format("Taskid=%d Begin: msg=%s", this.taskID, this.data.toString()));
        try {
            TransceiverManager.getInstance().refreshNetworkInfo();
            String host = data.get("host");
            // Default 30 when missing or not positive; with -W 1 a silent hop costs about a
            // second, so 30 silent hops take about 30 s.
            int maxHops = BoceTask.intParam(data, "maxHops", 30);
            result.put("domain", host);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);

            long t2 = System.currentTimeMillis();
            // Resolved once; every ping targets this address, not host.
            String ip = InetAddress.getByName(host).getHostAddress();
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - t2));
            result.put("server_addr", ip);

            ArrayList<String> hops = new ArrayList<String>();
            for (int ttl = 1; ttl <= maxHops; ++ttl) {
                // Lower-casing lets FROM match both "From" in router messages and "from" in echo
                // replies.
                String out = runPing(ip, ttl).toLowerCase();
                Matcher m = FROM.matcher(out);
                if (out.contains("bytes from") && m.find()) {
                    hops.add(m.group(1) + " " + out.split("time=")[1].split(" ")[0]);
                    result.put("reached", "1");
                    break;
                }
                // This find is the matcher's first call unless the check above already made one. A
                // router's time-exceeded line yields its address, and no "from" at all yields "*".
                hops.add(m.find() ? m.group(1) : "*");
            }
            // For example, reaching the target at ttl 3 gives three entries and hop_count 3; never
            // reaching it gives maxHops entries, and reached stays 0.
            result.put("hop_count", String.valueOf(hops.size()));
            result.put("raw_info", hops.toString());
            this.errorCode = ErrorCode.SUCCESS.getKey();
            this.status = TaskStatus.DONE.getKey();
        } catch (UnknownHostException e) {
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
            LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s", this.taskID, e.toString()));
        } catch (IOException e) {
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
            LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s", this.taskID, e.toString()));
        } catch (Exception e) {
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s", this.taskID, e.toString()));
        } finally {
            LogUtil.i(TAG, String.format("Taskid=%d End! ", this.taskID));
            result.put("event_code", String.valueOf(this.errorCode));
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - t0));
        }
    }

    /** The output of one "ping -c 1 -t ttl -W 1 ip", stderr included. */
    private String runPing(String ip, int ttl) throws IOException, InterruptedException {
        // -c 1 sends one probe, -t sets its TTL and -W 1 waits one second for an answer.
        ProcessBuilder pb = new ProcessBuilder("ping", "-c", "1", "-t", String.valueOf(ttl), "-W", "1", ip);
        // Merged so that error text is read from the same stream and a full stderr pipe can't
        // stall the process.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line).append("\n");
        } finally {
            // Output is read to the end before waitFor, so the process can exit; an
            // InterruptedException from waitFor ends the task through the general catch.
            reader.close();
            process.waitFor();
        }
        return sb.toString();
    }

    /**
     * host is required; maxHops falls back to 30.
     */
    public boolean checkParamValid() {
        // Only checks that host is present; maxHops needs no check, since intParam falls back to
        // 30.
        return data != null && data.get("host") != null && data.get("host").length() > 0;
    }
}
