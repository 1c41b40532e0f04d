/*
 * Runs a ping measurement against the host named in the task data and fills a string map with the
 * outcome for reporting. executeTask moves the task status forward, then checkParamValid checks
 * and normalises the parameters. It resolves the host through local DNS, keeps the first IPv4 and
 * the first IPv6 address, and runs the system ping binary through doPingCmd for the address family
 * chosen by "v4v6". doPingCmd captures the process output and passes it to parseDetailFromPing and
 * parseStepInfoFromPing, then copies their values into result. reportResult later sends result
 * once the task is finished and marks it uploaded; under "all" with both families present, the
 * IPv6 half is queued as a separate task with "v4v6" set to "v6".
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class PingTask extends TNetCommandTask
{
    private static final String TAG = "ENQSDK";
    /**
     * Set once this task has queued its IPv6 companion task, so a second run of executeTask
     * (status DOING to REDO) does not queue another copy.
     */
    private boolean hasDivided =  false;
    /**
     * Copies data into a new map, so the defaults that checkParamValid writes go to this task's
     * own copy and not to the caller's map. It also pre-fills result with every report key as an
     * empty string, so a report sent after an early failure still carries all the fields.
     */
    public PingTask(String name, long taskid,String type,  HashMap<String,String> data,String taskScene)
    {
        this.name = name ;
        this.taskScene = taskScene;
        this.taskID = taskid;
        this.type = type;
        this.data = new HashMap<String, String>();
        this.data.putAll(data);
        this.result = new HashMap<String, String>() ;
        result.put("taskScene",this.taskScene);
        result.put("taskid",String.valueOf(this.taskID));
        // Each instance draws its own event id, so a split-off IPv6 task reports under a new
        // event_id but the same taskid.
        result.put("event_id", CosSigUtil.getUUID()) ;
        result.put("event_type",this.name);
        //need update
        result.put("client_type","") ;
        result.put("client_iptype","") ;
        result.put("client_addr","") ;
        result.put("server_addr","") ;
        result.put("local_dns","") ;
        result.put("domain","") ;
        result.put("network_type","") ;
        result.put("ttl","") ;
        result.put("send_pkg","") ;
        result.put("rece_pkg","") ;
        result.put("min_rtt","") ;
        result.put("max_rtt","") ;
        result.put("avg_rtt","") ;
        result.put("pkg_loss_rate","") ;
        result.put("dns_resolve_time","") ;
        result.put("event_code","") ;
        result.put("event_total_time","") ;
    }

    public void executeTask()
    {
        long t0 = System.currentTimeMillis();// Task Current time
        if (this.status == TaskStatus.TODO.getKey())
            this.status = TaskStatus.DOING.getKey();
        else if (this.status == TaskStatus.DOING.getKey())
            this.status = TaskStatus.REDO.getKey();
        else if (this.status == TaskStatus.REDO.getKey())
        {
        }
        else
        {
            LogUtil.e(TAG, String.format("Taskid=%d current status %d can not execute here,so this task is discarded!",this.taskID,this.status));
            this.status  = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        LogUtil.i(TAG, String.format("Taskid=%d Begin,Current status is %d ",this.taskID,this.status));
        LogUtil.i(TAG, String.format("Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s",this.taskID,this.taskID,this.name,this.type,this.data.toString()));
        try
        {
            // The counter is raised before the limit check, so with a limit of N the run numbered
            // N+1 is discarded. Runs that later fail validation still count.
            ++this.executeCount;
            if (this.executeCount > ConfigConsts.MAX_EXECUTE_COUNT)
            {
                LogUtil.e(TAG, String.format("Taskid=%d Discard: it has run %d times",this.taskID,this.executeCount));
                this.status = TaskStatus.DISCARD.getKey();
                this.errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }
            // Must run before any read of count, duration, size, method or v4v6 below, because it
            // replaces bad values and adds the missing v4v6 default of "all". That default is why
            // data.get("v4v6") is compared later without a null check.
            if (!checkParamValid())
            {
                LogUtil.e(TAG, String.format("Taskid=%d Fail: checkParamValid false",this.taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return ;
            }
            // Refreshed before netaccesstype, netprottype and the local IP and DNS fields are
            // read, so the report reflects the current network.
            TransceiverManager.getInstance().refreshNetworkInfo();
            String host = data.get("host");
            result.put("domain",host);
            // send_size is not among the keys the constructor pre-fills. It takes the size that
            // checkParamValid has already normalised.
            result.put("send_size",data.get("size"));
            result.put("network_type",TransceiverManager.getInstance().netaccesstype);
            result.put("client_type",TransceiverManager.getInstance().netprottype);
            // t2 times only the local DNS lookup, in milliseconds.
            long t2 = System.currentTimeMillis();
            //解析ip
            ArrayList<String> list =  NetUtil.getIPByLocalDns(host);
            result.put("dns_resolve_time",String.valueOf(System.currentTimeMillis()-t2));
            String ipv4 = null;
            String ipv6 = null;
            // Keeps the first address of each family in resolver order; for example [a4, b6, c4]
            // gives ipv4 = a4 and ipv6 = b6. getByName on a literal address parses it without a
            // further lookup.
            for(int i=0;i<list.size();++i)
            {
                InetAddress addr = InetAddress.getByName(list.get(i));
                if (addr instanceof Inet6Address)
                {
                    if (ipv6 == null)
                        ipv6 = list.get(i);
                }
                else if (addr instanceof Inet4Address)
                {
                    if (ipv4 == null)
                        ipv4 = list.get(i);
                }
            }
            LogUtil.i(TAG, String.format("Taskid=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s",this.taskID,ipv4,ipv6,data.get("v4v6")));
            // compareToIgnoreCase lets "ALL", "V4" and "V6" match. Any other value runs no ping,
            // and the task still ends DONE with errorCode unchanged.
            if (data.get("v4v6").compareToIgnoreCase("all") == 0)
            {
                // Under "all", IPv4 is pinged here whenever it exists, and it fills the client,
                // server and DNS fields with the v4 values.
                if (ipv4 != null)
                {
                    result.put("client_addr",TransceiverManager.getInstance().localIp4);
                    result.put("server_addr",ipv4);
                    result.put("local_dns",TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype","4") ;
                    //通过ip Ping
                    String duration = data.get("duration");
                    String count = data.get("count");
                    String size = data.get("size");
                    String method = data.get("method");
                    this.errorCode = doPingCmd(ipv4, duration, count, size, "",method);
                }
                if (ipv6 != null)
                {
                    // When both families resolved, IPv6 is not pinged in this task. A copy of this
                    // task with v4v6 = "v6" is queued through addTaskList(-1, ...) with the same
                    // name, taskID and taskScene. When only IPv6 resolved, it is pinged here
                    // directly.
                    if (hasDivided == false)
                    {
                        if (ipv4 == null)
                        {
                            result.put("client_addr",TransceiverManager.getInstance().localIp6);
                            result.put("server_addr",ipv6);
                            result.put("local_dns",TransceiverManager.getInstance().localDns6);
                            result.put("client_iptype","6") ;
                            // An IPv6 ping is tried only when netprottype contains "6". Otherwise
                            // errorCode records ERROR_NETSTACK_UNSUPPORT, while the v6 address
                            // fields above are already filled in.
                            if (TransceiverManager.getInstance().netprottype.contains("6"))
                            {
                                //通过ip Ping
                                String duration = data.get("duration");
                                String count = data.get("count");
                                String size = data.get("size");
                                String method = data.get("method");
                                this.errorCode = doPingCmd(ipv6, duration, count, size, "6",method);
                            }
                            else
                                this.errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
                        }
                        else
                        {
                            // Copied so that setting v4v6 for the new task leaves this task's data
                            // as it was.
                            HashMap<String,String> map = new HashMap<String,String>();
                            map.putAll(data);
                            map.put("v4v6","v6");
                            TransceiverManager.getInstance().addTaskList(-1,new PingTask(this.name,this.taskID,"ping",map,this.taskScene));
                            LogUtil.i(TAG, String.format("Taskid=%d Host %s has v6 ip,so auto add a new task\nipv4=%s,ipv6=%s,v4v6=%s",this.taskID,host,ipv4,ipv6,data.get("v4v6")));
                            this.hasDivided = true;
                        }
                    }
                }
            }
            else if (data.get("v4v6").compareToIgnoreCase("v6") == 0)
            {
                // If v6 is asked for but the host has no IPv6 address, nothing is pinged, and the
                // task ends DONE with errorCode unchanged.
                if (ipv6 != null)
                {
                    result.put("client_addr",TransceiverManager.getInstance().localIp6);
                    result.put("server_addr",ipv6);
                    result.put("local_dns",TransceiverManager.getInstance().localDns6);
                    result.put("client_iptype","6") ;
                    if (TransceiverManager.getInstance().netprottype.contains("6"))
                    {
                        //通过ip Ping
                        String duration = data.get("duration");
                        String count = data.get("count");
                        String size = data.get("size");
                        String method = data.get("method");
                        this.errorCode = doPingCmd(ipv6, duration, count, size,"6", method);
                    }
                    else
                        this.errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
                }
            }
            else if (data.get("v4v6").compareToIgnoreCase("v4") == 0)
            {
                if (ipv4 != null)
                {
                    result.put("client_addr",TransceiverManager.getInstance().localIp4);
                    result.put("server_addr",ipv4);
                    result.put("local_dns",TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype","4") ;
                    //通过ip Ping
                    String duration = data.get("duration");
                    String count = data.get("count");
                    String size = data.get("size");
                    String method = data.get("method");
                    this.errorCode = doPingCmd(ipv4, duration, count, size,"", method);
                }
            }
            // DONE is reached whenever nothing threw, even if doPingCmd returned an error code.
            // errorCode carries the ping outcome.
            this.status = TaskStatus.DONE.getKey();
        }
        catch (Exception e) {
            // Reached for example when getByName cannot parse an address or a required data value
            // is null.
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s",this.taskID,e.toString()));
        }
        finally {
            LogUtil.i(TAG, String.format("Taskid=%d End! ",this.taskID));
            // The finally block also runs on the early returns inside try (too many runs, invalid
            // parameters), so those reports still get event_code and the total time.
            result.put("event_code",String.valueOf(this.errorCode));
            long t1 = System.currentTimeMillis();
            result.put("event_total_time",String.valueOf(t1-t0));
        }
    }

    /**
     * Returns false only when data is null, lacks "type", or has no non-empty host. Count,
     * duration and size that are out of range or not numeric are replaced with defaults rather
     * than failing. Each replacement appends a note to sb, and the notes are joined with no
     * separator (for example "count:3size:16") into fixedParam.
     */
    public boolean checkParamValid()
    {
        boolean isValid = true;
        if (data == null)
            isValid = false;
        else if (!data.containsKey("type"))
            isValid = false;
        else if (!data.containsKey("host") || data.get("host") == null || data.get("host").length() < 1) {
            isValid = false;
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            try
            {
                int count = Integer.valueOf(data.get("count"));
                // Accepts 1 to 200 inclusive. "500" is out of range and "abc" throws
                // NumberFormatException, and both end with the default count.
                if (count > 200 || count < 1)
                {
                    data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
                    sb.append("count:3");
                }
            }catch(Exception e){
                data.put("count",String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
                sb.append("count:3");
            }
            try
            {
                int duration = Integer.valueOf(data.get("duration"));
                // Accepts 1 to 40. The value is passed to ping as its -w deadline in seconds.
                if (duration > 40 || duration < 1)
                {
                    data.put("duration", String.valueOf(ConfigConsts.DEFAULT_PING_DURATION));
                    sb.append("duration:20");
                }
            }catch(Exception e){
                data.put("duration",String.valueOf(ConfigConsts.DEFAULT_PING_DURATION));
                sb.append("duration:20");
            }
            try
            {
                int size = Integer.valueOf(data.get("size"));
                // Accepts 16 to 1500. The value becomes ping's -s payload size.
                if (size > 1500 || size < 16)
                {
                    data.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
                    sb.append("size:16");
                }
            }catch(Exception e){
                data.put("size",String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
                sb.append("size:16");
            }
            // Defaulting to "all" makes executeTask consider both address families.
            if (!data.containsKey("v4v6") || data.get("v4v6") == null)
                data.put("v4v6","all");
            if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null)
                data.put("sensitiveInfo","");
            if (!data.containsKey("method") || data.get("method") == null)
                data.put("method","system");
            result.put("fixedParam",sb.toString());
        }
        return isValid;
    }

    public void reportResult()
    {
        LogUtil.i(TAG,"report status="+status);
        // Skips reporting while the task is pending, running or already uploaded, so each finished
        // run is sent once. Setting UPLOAD afterwards makes any later executeTask call reject the
        // task.
        if (status == TaskStatus.UPLOAD.getKey() || status == TaskStatus.REDO.getKey() ||  status == TaskStatus.DOING.getKey() || status == TaskStatus.TODO.getKey())
            return ;
        ReportBase.getInstance().report2Tdm(this.type,result);
        this.status = TaskStatus.UPLOAD.getKey();
    }

    /**
     * Always returns a map with the seven keys ttl, min_rtt, avg_rtt, max_rtt, send_pkg, rece_pkg
     * and pkg_loss_rate, left blank when not found. Output is lower-cased first. A parse exception
     * is logged, and the map is returned with whatever was filled before the exception.
     */
    private  HashMap<String,String> parseDetailFromPing(String msg)
    {
        HashMap<String,String> result = new HashMap<String,String>();
        result.put("pkg_loss_rate", "") ;
        result.put("min_rtt", "") ;
        result.put("avg_rtt", "") ;
        result.put("max_rtt", "") ;
        result.put("send_pkg", "") ;
        result.put("rece_pkg", "") ;
        result.put("ttl", "") ;
        if (msg == null || msg.length() <= 0)
            return result;
        msg = msg.toLowerCase();
        try
        {
            int idx1,idx2,ttl=0;
            String sub = null;
            if (msg.contains("ttl"))
            {
                //64 bytes from host: icmp_seq=1 ttl=234 time=41.6 ms
                sub = msg.substring(msg.indexOf("ttl"));
                // Uses the first "ttl" in the output. Trace: "ttl=234 time=41.6 ms" becomes "234
                // time=41.6 ms" after the "=", and the text before the first space gives 234.
                idx1 = sub.indexOf("=") + 1;
                sub = sub.substring(idx1);//234 time=41.6 ms
                ttl = Integer.parseInt(sub.split(" ")[0]);
                result.put("ttl", String.valueOf(ttl));
            }
            float min_rtt=0,avg_rtt=0,max_rtt=0;
            if (msg.contains("rtt"))
            {
                //rtt min/avg/max/mdev = 41.557/41.557/41.557/0.000 ms
                sub = msg.substring(msg.indexOf("rtt"));
                // The +2 skips "= ". The remaining "41.557/41.557/41.557/0.000 ms" splits on "/",
                // and the first three parts give min, avg and max.
                idx1 = sub.indexOf("=") + 2;
                sub = sub.substring(idx1);//41.557/41.557/41.557/0.000 ms
                String[] parts = sub.split("/");
                min_rtt = Float.parseFloat(parts[0]);
                avg_rtt = Float.parseFloat(parts[1]);
                max_rtt = Float.parseFloat(parts[2]);
                result.put("min_rtt", String.valueOf(min_rtt));
                result.put("avg_rtt", String.valueOf(avg_rtt));
                result.put("max_rtt", String.valueOf(max_rtt));
            }
            float send_pkg=0,send_error=0,rece_pkg=0,loss_rate=0;
            if (msg.contains("statistics"))
            {
                /*
                3 packets transmitted, 3 received, 0% packet loss, time 1671ms
                1 packets transmitted, 0 received, 100.0% packet loss, time 2909ms
                2 packets transmitted, 2 received, 0% packet loss, time 16ms
                1 packets transmitted, 0 received, +1 errors, 100% packet loss, time 1003ms
                2 packets transmitted, 1 received, 50.0% packet loss, time 22023ms
                2 packets transmitted, 1 received, +1 errors, 50% packet loss, time 1570ms
                 */
                sub = msg.substring(msg.indexOf("\n", msg.indexOf("statistics")) + 1);
                idx2 = sub.indexOf("\n");
                sub = sub.substring(0, idx2);
                String[] parts = sub.split(",");
                // The comma-separated parts are tested in a fixed order, and parts such as "time
                // 1671ms" match nothing. Float.parseFloat trims spaces and accepts a leading sign,
                // so " +1 " from "+1 errors" parses as 1.
                for (String part : parts) {
                    if (part.contains("packets transmitted")) {
                        //1 packets transmitted
                        send_pkg = Float.parseFloat(part.substring(0, part.indexOf("packets transmitted")));
                    }
                    else if (part.contains("received")) {
                        //0 received
                        rece_pkg = Float.parseFloat(part.substring(0, part.indexOf("received")));
                    }
                    else if (part.contains("errors")) {
                        //1 errors
                        send_error = Float.parseFloat(part.substring(0, part.indexOf("errors")));
                    }
                    else if (part.contains("packet loss")) {
                        //100.0% packet loss
                        loss_rate = Float.parseFloat(part.substring(0, part.indexOf("%")));
                    }
                }
            }
            // If the output shows 100% loss and no "exceed", the parsed figures are copied as they
            // are. Otherwise, when a sent count exists, loss is recomputed: 2 sent and 1 received
            // gives 100*(2-1)/2 = 50.0.
            if (msg.contains("100%") && !msg.contains("exceed")) {
                result.put("pkg_loss_rate", String.valueOf(loss_rate));
                result.put("send_pkg", String.valueOf(send_pkg));
                result.put("rece_pkg", String.valueOf(rece_pkg));
            } else if (send_pkg != 0) {
                float percent = 100 * (send_pkg - rece_pkg) / send_pkg;
                result.put("pkg_loss_rate", String.valueOf(percent));
                result.put("send_pkg", String.valueOf(send_pkg));
                result.put("rece_pkg", String.valueOf(rece_pkg));
            } else if (loss_rate == 0 && (rece_pkg + send_error) != 0) {
                send_pkg = rece_pkg + send_error;
                float percent = 100 * send_error / send_pkg;
                result.put("pkg_loss_rate", String.valueOf(percent));
                result.put("send_pkg", String.valueOf(send_pkg));
                result.put("rece_pkg", String.valueOf(rece_pkg));
            } else
                result.put("pkg_loss_rate", String.valueOf(loss_rate));
        }
        catch(Exception e)
        {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        }
        return result;
    }

    /**
     * Returns one entry per reply line of the ping output, in output order: the text after "time="
     * up to the next space (for example "41.5"), "-1" for an exceeded line, or "-2" for a timeout
     * line. Lines without icmp_seq are ignored.
     */
    private ArrayList<String> parseStepInfoFromPing(String msg)
    {
        //64 bytes from host: icmp_seq=3 ttl=234 time=41.5 ms
        ArrayList<String> result = new ArrayList<String>();
        if (msg == null || msg.length() <= 0)
            return result;
        msg = msg.toLowerCase();
        try
        {
            String[] sub = msg.split("\n");
            for (int i = 0; i < sub.length; ++i) {
                if (sub[i].contains("ttl") && sub[i].contains("icmp_seq") && sub[i].contains("time=") && sub[i].contains(" "))
                    result.add(sub[i].split("time=")[1].split(" ")[0]);
                else if (sub[i].contains("icmp_seq") && sub[i].contains("exceed"))
                    result.add("-1");
                else if (sub[i].contains("icmp_seq") && sub[i].contains("timeout"))
                    result.add("-2");
            }
        }
        catch(Exception e)
        {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        }
        return result;
    }

    /**
     * Builds the argument array and picks ping6 when the host contains ':', which only an IPv6
     * literal does. It runs the command, buffers stderr and then stdout, and copies the parsed
     * statistics into result. It returns SUCCESS unless starting the process or reading its output
     * throws.
     */
    private int doPingCmd(String host, String duration, String count, String size, String ipType,String method)
    {
        int ret = ErrorCode.SUCCESS.getKey();
        StringBuilder sb = new StringBuilder();
        Process process = null;
        InputStreamReader inputStreamReader = null;
        LineNumberReader input = null;

        ArrayList<String> cmdList = new ArrayList<String>();
        String cmd = "";
        if (host.contains(":"))
            cmd = "ping6";
        else
            cmd = "ping";
        /**
         * -c count Stop after sending (and receiving) count ECHO_RESPONSE packets.
         * -s size send buffer size
         * -i wait Wait wait seconds between sending each packet.
         * -w timeout Specify a timeout, in seconds, before ping exits regardless of how many packets have been sent or received.
         */
        cmdList.add(cmd);
        cmdList.add("-c");
        cmdList.add(count);
        cmdList.add("-s");
        cmdList.add(size);
        cmdList.add("-i");
        // Sends a packet every 0.2 seconds. With -w, ping stops at the deadline even if fewer than
        // count replies have arrived.
        cmdList.add("0.2");
        cmdList.add("-w");
        cmdList.add(duration);
        cmdList.add(host);
        try
        {
            // Passing an array gives each element to ping as one argument, without shell parsing.
            process = Runtime.getRuntime().exec(cmdList.toArray(new String[0]));

            // stderr is read to its end first, so any error text comes before the normal output in
            // sb and is parsed with it.
            inputStreamReader = new InputStreamReader(process.getErrorStream());
            input = new LineNumberReader(inputStreamReader);
            String line;
            while ((line = input.readLine()) != null)
            {
                sb.append(line) ;
                sb.append("\n") ;
            }

            inputStreamReader = new InputStreamReader(process.getInputStream());
            input = new LineNumberReader(inputStreamReader);
            while ((line = input.readLine()) != null)
            {
                sb.append(line) ;
                sb.append("\n") ;
            }
            ret = ErrorCode.SUCCESS.getKey();
        }
        catch(Exception e)
        {
            ret = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
            e.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG,e.toString());
        }
        finally {
            try
            {
                if (inputStreamReader != null)
                {
                    inputStreamReader.close();
                }
                if (process != null)
                    process.destroy();
                if (input != null)
                {
                    input.close();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        // Parsing runs even after a failed exec. An empty buffer leaves every statistic blank and
        // raw_info as "[]".
        LogUtil.v(TAG,String.format("ping result:%s ",sb.toString()));
        HashMap<String,String>  ping_detail = parseDetailFromPing(sb.toString());
        ArrayList<String>  ping_step = parseStepInfoFromPing(sb.toString());
        // raw_info holds the list's toString form, for example "[41.5, 41.6, -2]" for two replies
        // and one timeout.
        result.put("raw_info",ping_step.toString());
        result.put("ttl",ping_detail.get("ttl"));
        result.put("send_pkg",ping_detail.get("send_pkg"));
        result.put("rece_pkg",ping_detail.get("rece_pkg"));
        result.put("min_rtt",ping_detail.get("min_rtt"));
        result.put("max_rtt",ping_detail.get("max_rtt"));
        result.put("avg_rtt",ping_detail.get("avg_rtt"));
        result.put("pkg_loss_rate",ping_detail.get("pkg_loss_rate"));
        return ret;
    }
}
