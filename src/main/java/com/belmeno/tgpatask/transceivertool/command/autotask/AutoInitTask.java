/*
 * Fills the TransceiverManager queue with probe tasks. executeTask may first resolve a random LDNS
 * host name through prepareAutoDns. It reads tasks from TaskCacheManager only while the cache is
 * non-empty and no cloud query has been stamped yet. Otherwise it POSTs a TaskReq to
 * enq/probe_server and parses the reply into TaskConfig, then queues and caches the tasks.
 * addTaskList maps each task name to a concrete task class. Timings, counts, the HTTP code and the
 * queued ids go into result for reporting.
 */
package com.belmeno.tgpatask.transceivertool.command.autotask;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.BoceTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.HttpBoceTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.PingTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.TracertTask;
import com.belmeno.tgpatask.transceivertool.command.pipeline.SignalPipeTask;
import com.belmeno.tgpatask.transceivertool.command.syslog.SysLogTask;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.json.TaskConfig;
import com.belmeno.tgpatask.transceivertool.json.TaskConfigSub;
import com.belmeno.tgpatask.transceivertool.json.TaskReq;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AutoInitTask extends TNetCommandTask {
    private String httpCode;
    private String taskIdList;

    /**
     * data is copied into a new map, so later changes to the caller's map do not reach this task.
     * result starts with an empty response_code, which is overwritten only after a reply is
     * parsed.
     */
    public AutoInitTask(String name, long taskID, String type, HashMap<String, String> data, String taskScene) {
        this.httpCode = "-1";
        this.taskIdList = "";

        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;
        this.data = new HashMap<>();
        this.data.putAll(data);

        this.result = new HashMap<>();
        this.result.put("response_code", "");
        this.result.put("taskScene", taskScene);
    }

    @Override
    public void executeTask() {
        // Both fields are reset on each run, so a REDO run neither appends to the previous id list
        // nor reports an earlier HTTP code.
        this.httpCode = "-1";
        this.taskIdList = "";

        long beginTime = System.currentTimeMillis();
        int taskListSize = 0;

        LogUtil.i(tag, String.format(Locale.getDefault(), "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(), beginTime));
        //first resolve the random ldns url

        long ldnsTime = prepareAutoDns();
        LogUtil.v(tag, String.valueOf(ldnsTime));
        //get task messages in 2 ways and analyse them to tasks list
        ArrayList<TaskConfigSub> taskConfigList = TaskCacheManager.getInstance().getAllTask();
        // The cache is used only before the first cloud query. Because every run stamps
        // lastQueryTaskCloudTime at the end, later runs always go to the cloud even when the cache
        // is full.
        if ((taskConfigList != null) && (taskConfigList.size() > 0)
                && (TransceiverManager.getInstance().lastQueryTaskCloudTime == 0)) {
            taskListSize = taskConfigList.size();
            addTaskList(taskConfigList);
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } else {
            TaskReq taskReq = new TaskReq(taskScene);
            String cgiUrl = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/probe_server");
            String reqInfo = taskReq.generatePostParam();
            if (reqInfo == null) {
                LogUtil.e(tag, String.format(Locale.getDefault(), "Taskid=%d Failed,generate request info failed ", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();

            } else {
                LogUtil.i(tag, String.format(Locale.getDefault(), "Taskid=%d  request_info:%s ", taskID, reqInfo));
                taskListSize = queryTaskFromCloud(cgiUrl, reqInfo);
                // queryTaskFromCloud returns -1 only after it has set errorCode. A reply with zero
                // tasks returns 0 and still counts as DONE.
                if (taskListSize != -1) {
                    status = TaskStatus.DONE.getKey();
                    errorCode = ErrorCode.SUCCESS.getKey();
                } else {
                    // A null response body sets REDO, so checkState lets the task run again. A
                    // parse or network failure is final.
                    if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                        status = TaskStatus.REDO.getKey();
                        LogUtil.e(tag, String.format(Locale.getDefault(), "Taskid=%d Failed,response info is null ", taskID));
                    } else {
                        status = TaskStatus.FAILED.getKey();
                        LogUtil.e(tag, String.format(Locale.getDefault(), "Taskid=%d Failed,parse response info failed ", taskID));
                    }
                }
            }
        }
        long endTime = System.currentTimeMillis();
        long costTime = endTime - beginTime;
        LogUtil.i(tag, String.format(Locale.getDefault(), "process done,cost %dms,errorCode=%d", costTime, errorCode));

        result.put("task_num", String.valueOf(taskListSize));
        result.put("ldns_time", String.valueOf(ldnsTime));
        // http_time is total time minus DNS time. For example, 1200 ms total with 300 ms in
        // prepareAutoDns gives 900 ms, which also covers cache and queueing work.
        result.put("http_time", String.valueOf(costTime - ldnsTime));
        result.put("event_code", String.valueOf(errorCode));
        result.put("event_total_time", String.valueOf(costTime));
        result.put("http_code", httpCode);
        result.put("task_list", taskIdList);

        // The stamp is written on every path, failures included, so the cache branch can be taken
        // at most once per manager.
        TransceiverManager.getInstance().lastQueryTaskCloudTime = System.currentTimeMillis();
    }


    /**
     * Returns the task count from the reply, or -1 after setting errorCode. Connect and read are
     * each bounded to 3000 ms. httpCode is recorded before the null check, so it is kept even when
     * the body is missing. Any exception from the request, the JSON or parseJson maps to
     * ERROR_DATA_INIT_PARSE.
     */
    private int queryTaskFromCloud(String cgiUrl, String reqInfo) {
        TaskConfig taskConfig = new TaskConfig();
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setConnectTimeout(3000);
        httpUtil.setReadTimeout(3000);
        try {
            HashMap<String, String> httpRet = httpUtil.postWithCode(cgiUrl, reqInfo);
            String httpData = httpRet.get("respData");
            httpCode = httpRet.get("httpCode");
            LogUtil.i(tag, String.format("cloudconfig response:%s", httpData));
            if (httpData == null) {
                errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                return -1;
            }
            JSONObject taskInfo = new JSONObject(httpData);
            taskConfig.parseJson(taskInfo);
            result.put("response_code", String.valueOf(taskConfig.code));
            // The local IPv4 address reported by the server is stored on the shared manager for
            // use by other tasks.
            TransceiverManager.getInstance().localIp4 = taskConfig.ip;

            addTaskList(taskConfig.task);

            // Every task in the reply is cached by its id, including any beyond the ten that
            // addTaskList queues.
            for (TaskConfigSub taskConfigSub : taskConfig.task) {
                TaskCacheManager.getInstance().addTaskCache(String.valueOf(taskConfigSub.taskID), taskConfigSub);

            }

        } catch (Exception ex) {
            LogUtil.e(tag, "Parse Remote response Fail!");
            ex.printStackTrace();
            errorCode = ErrorCode.ERROR_DATA_INIT_PARSE.getKey();
            return -1;
        }

        // This is the size of the full list, which can exceed the number actually queued. For
        // example, 15 tasks in the reply report 15 but queue 10.
        return taskConfig.task.size();
    }

    private void addTaskList(List<TaskConfigSub> taskConfigList) {
        // Only the first ten entries are handled. taskIdList starts empty, so ids 5 and 7 give
        // ",5,7" with a leading comma. Names are matched case-insensitively, and an unknown name
        // is logged and skipped, but its id is still listed. The name "log" maps to
        // TransferFileTask.
        for (TaskConfigSub task : taskConfigList.subList(0, Math.min(taskConfigList.size(), 10))) {
            taskIdList = String.format(Locale.getDefault(), "%s,%d", taskIdList, task.taskID);
            if (task.name.compareToIgnoreCase("ping") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new PingTask(task.name, task.taskID, "ping", task.msg, taskScene));
            } else if (task.name.compareToIgnoreCase("boce") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new BoceTask(task.name, task.taskID, "boce", task.msg, taskScene));
            } else if (task.name.compareToIgnoreCase("httpboce") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new HttpBoceTask(task.name, task.taskID, "httpboce", task.msg, taskScene));
            } else if (task.name.compareToIgnoreCase("tracert") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new TracertTask(task.name, task.taskID, "tracert", task.msg, taskScene));
            } else if (task.name.compareToIgnoreCase("syslog") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new SysLogTask(task.name, task.taskID, "syslog", task.msg, taskScene));
            } else if (task.name.compareToIgnoreCase("log") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new TransferFileTask(task.name, task.taskID, "log", task.msg, taskScene));
            } else if (task.name.compareToIgnoreCase("signal") == 0) {
                TransceiverManager.getInstance().addTaskList(-1, new SignalPipeTask(task.name, task.taskID, "signal", task.msg, taskScene));
            } else {
                LogUtil.i(tag, String.format("unsupport task type %s", task.name));
            }
        }
    }

    @Override
    public boolean checkParamValid() {
        return true;
    }

    /**
     * Returns the milliseconds spent resolving. It returns 0 when LDNS is switched off, when
     * randomUrl is already set, or when localDns4 already holds more than one character. An
     * AutoDnsTask is queued only if the lookup succeeds. A failed lookup is logged, and the
     * elapsed time is still returned.
     */
    private long prepareAutoDns() {

        if (!TransceiverManager.getInstance().getBaseConfig().getLdnsSwitch()) {
            LogUtil.i(tag, "ldns has been close by baseConfig");
            return 0;
        }

        // randomUrl is fixed before the localDns4 check. Any later call therefore returns 0 at
        // once, even if no lookup was made here.
        if (TransceiverManager.getInstance().randomUrl == null) {
            TransceiverManager.getInstance().randomUrl = String.format("%s.%s",
                    CosSigUtil.getUUID(), TransceiverManager.getInstance().getBaseConfig().getLdnsDomain());
            if (TransceiverManager.getInstance().localDns4 == null || TransceiverManager.getInstance().localDns4.length() <= 1) {
                LogUtil.i(tag, String.format("randomUrl = %s", TransceiverManager.getInstance().randomUrl));
                long timeBegin = System.currentTimeMillis();
                try {
                    InetAddress netAddr = InetAddress.getByName(TransceiverManager.getInstance().randomUrl);
                    LogUtil.i(tag, netAddr.toString());
                    TransceiverManager.getInstance().addTaskList(-1, new AutoDnsTask("dns", 1, "dns", new HashMap<String, String>(), taskScene));
                } catch (Exception e) {
                    LogUtil.i(tag, "InetAddress.getByName timeout");
                }


                long timeEnd = System.currentTimeMillis();
                long timeInterval = timeEnd - timeBegin;

                LogUtil.i(tag, String.format(Locale.getDefault(), "getByName cost time is %d", timeInterval));
                return timeInterval;
            }
        }
        return 0;

    }


}
