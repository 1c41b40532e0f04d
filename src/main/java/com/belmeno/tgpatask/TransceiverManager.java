/*
 * Runs one process-wide manager that holds the SDK's identity fields, its pulled configuration and
 * a list of network command tasks, and drives those tasks on a single background worker thread.
 * init or initByXid must come first: it stores the application context and resets the task list to
 * one AutoInitTask through setTaskConfig. It then sets up the report, cache and thread-pool
 * helpers and starts a background fetch of the control config, from a local file or an HTTPS form
 * post. start checks the control config's task switch, registers the base station and network
 * monitors and launches the worker, which handles at most one runnable task per pass; stop clears
 * the running flag, interrupts the worker and unregisters the monitors. localTaskApi dispatches
 * JSON requests to local probe, upload, QoS and latency-monitor commands, each gated by the
 * control config's switches and function lists.
 */
package com.belmeno.tgpatask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.autotask.AutoInitTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.SceneID;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.json.BaseConfig;
import com.belmeno.tgpatask.transceivertool.json.ControlConfig;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.local.CustomPipe;
import com.belmeno.tgpatask.transceivertool.local.IcmpDetect;
import com.belmeno.tgpatask.transceivertool.local.LocalDns;
import com.belmeno.tgpatask.transceivertool.local.NetLatencyMonitor;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.local.UdpDetect;
import com.belmeno.tgpatask.transceivertool.local.UploadFile;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LocationUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TransceiverManager {
    /**
     * Log tag shared by every Log and LogUtil call in this class.
     */
    private final String tag = "ENQSDK";
    /**
     * Empty until init succeeds; init treats a length above 1 as already initialized, so this
     * field doubles as init's repeat guard.
     */
    public String openid = "";
    /**
     * Filled from getVersion when the singleton is built, so it holds the hard-coded version
     * string.
     */
    public String version = getVersion();
    public String appid = "";
    /**
     * Set only by initByXid; init checks its length to choose the initMethod it reports.
     */
    public String xid = "";//initByXid传入的id，类似openid
    /**
     * These two network fields are refreshed by refreshNetworkInfo after each task the worker
     * thread handles.
     */
    public String netprottype = "";
    public String netaccesstype = "";
    public String localDns4 = null;
    public String localDns6 = null;
    public String localIp4 = null;
    public String localIp6 = null;
    public String randomUrl = null;
    /**
     * Application context, never the caller's own context object; non-null means initByXid or init
     * has run, and initByXid, start and localTaskApi test it.
     */
    private Context mContext = null;
    /**
     * Copy-on-write, so the worker can iterate a snapshot while setTaskConfig, addTaskList or
     * rebuildTaskList change entries from other threads, without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<TNetCommandTask> taskList = new CopyOnWriteArrayList<>();
    /**
     * Lower bound for rebuildTaskList's 10-second throttle; it is public and is not updated in
     * this class.
     */
    public long lastQueryTaskCloudTime = 0;
    /**
     * Used by the one-argument localTaskApi; set once through registerCallback and null until
     * then.
     */
    public VmpCallback signalPipeCallback = null;

    /**
     * Created by start and kept after it exits, so start can tell whether a live worker exists.
     */
    private Thread mThread = null;
    /**
     * Volatile because the worker loop reads it on its own thread while start, stop and
     * setTaskConfig write it under the instance lock.
     */
    private volatile boolean runningFlag = false;

    //扫描时机
    public String scene = SceneID.START.getSceneID();

    //拉取的配置
    private BaseConfig baseConfig = new BaseConfig();
    /**
     * Its switches gate start, stop and localTaskApi; parseCloudConfig fills it on a background
     * thread, so its state can change between calls.
     */
    private ControlConfig controlConfig = new ControlConfig();

    public ControlConfig getControlConfig(){
        return controlConfig;
    }

    /**
     * Fixed version code, kept separately from the version string.
     */
    public int getVersionCode() {
        return 11;
    }

    public String getVersion() {
        return "1.1.1.1";
    }

    /**
     * 单例的实现
     */
    private static class TaskManagerInstance {
        /**
         * The JVM initializes this holder class on the first getInstance call, so the instance is
         * created lazily and exactly once without explicit locking.
         */
        private static final TransceiverManager INSTANCE = new TransceiverManager();
    }

    private TransceiverManager() {
    }


    public static TransceiverManager getInstance() {
        return TaskManagerInstance.INSTANCE;
    }

    /*
    加载配置
     */
    public synchronized void setTaskConfig(String task) {
        // Clearing the flag makes a running worker leave its loop at its next check, because its
        // list is about to be replaced.
        runningFlag = false;
        taskList.clear();
        HashMap<String ,String> params = new HashMap<>();
        // Every config load starts from a single AutoInitTask carrying the scene current at this
        // moment, so callers set scene before calling.
        addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", params, this.scene));
        // Takes JSON text such as the one-field host object built by init; it is parsed after the
        // list reset.
        baseConfig.parseJson(task);
    }

    public BaseConfig getBaseConfig(){
        return baseConfig;
    }

    /**
     * Not synchronized; the new scene only affects AutoInitTasks built after this call.
     */
    public void updateScene(String scene){
        this.scene = scene;
    }

    /*
     openid：用户唯一id
     需在start之前调用
     * */
    public synchronized void init(String openid, String host, Context context) {
        // The guard uses openid rather than mContext, so init still runs after initByXid and
        // resets the task list again; a one-character openid does not count as initialized.
        if(this.openid.length() > 1){
            Log.i(tag, "repeat init,so quit");
            return;
        }
        // Failing here leaves all state untouched, so init can be retried with valid arguments.
        if (context == null ||
                openid == null ||
                host == null ||
                openid.length() == 0 ||
                host.length() == 0) {
            Log.e(tag, " invalid params");
            return;
        }

        //context
        mContext = context.getApplicationContext();
        this.openid = openid;
        this.appid = mContext.getPackageName();
        // Set before setTaskConfig, so the AutoInitTask it builds carries the MAIN_UI scene.
        this.scene = SceneID.MAIN_UI.getSceneID();

        // The host is wrapped in a one-field JSON object because setTaskConfig takes its config as
        // JSON text.
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("host", host);
            this.setTaskConfig(jobj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // log
        String logPath = String.format("%s/ENQSDK/%s", FileUtil.getExFileDir(mContext), "enq.log");
        if (LogUtil.checkDebugLogFile(logPath)) {
            LogUtil.d(tag, "found log file. logfile path: " + logPath);
            LogUtil.setLevel(Log.VERBOSE);
        }

        //report
        ReportBase.getInstance().init();
        TaskCacheManager.getInstance().init();
        ThreadPoolManager.getInstance().init();

        initBuglyShareInfo();

        if(this.taskList.size() == 0){
            HashMap<String ,String> params = new HashMap<>();
            addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", params, this.scene));
        }

        LogUtil.i(tag, String.format("init over:version=%s,url=%s,xid=%s,openid=%s,appid=%s,scene=%s",getVersion(),this.getBaseConfig().getHost(),xid,openid,appid,scene));

        //获取配置开关
        this.getCloudControl();

        //上报
        HashMap<String ,String> params = new HashMap<>();
        // xid is set only by initByXid; when it has 3 or more characters the report records both
        // init paths, as the START and MAIN_UI ids joined by a comma.
        if(xid.length()<3){
            params.put("initMethod",SceneID.MAIN_UI.getSceneID());
        }else{
            params.put("initMethod",String.format("%s,%s",SceneID.START.getSceneID(),SceneID.MAIN_UI.getSceneID()));
        }
        ReportBase.getInstance().report2Tdm("init",params);
    }

    public synchronized void initByXid(String  xid, String host, Context context){
        // Unlike init, this guard checks mContext, so initByXid quits after either init path has
        // run.
        if(mContext != null){
            Log.i(tag, "repeat init,so quit ");
            return;
        }
        // host needs at least 3 characters here, which is stricter than init's non-empty check.
        if (context == null ||
                xid.length() == 0 ||
                host == null ||
                host.length()<3) {
            Log.e(tag, "invalid params");
            return;
        }

        //context
        mContext = context.getApplicationContext();
        this.xid = xid;
        this.appid = mContext.getPackageName();
        // START scene, matching the initMethod reported at the end.
        this.scene = SceneID.START.getSceneID();

        try {
            JSONObject jobj = new JSONObject();
            jobj.put("host", host);
            this.setTaskConfig(jobj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // log
        String logPath = String.format("%s/ENQSDK/%s", FileUtil.getExFileDir(mContext), "enq.log");
        if (LogUtil.checkDebugLogFile(logPath)) {
            LogUtil.d(tag, "found log file. logfile path: " + logPath);
            LogUtil.setLevel(Log.VERBOSE);
        }

        //report
        ReportBase.getInstance().init();
        TaskCacheManager.getInstance().init();
        ThreadPoolManager.getInstance().init();

        initBuglyShareInfo();

        if(this.taskList.size() == 0){
            HashMap<String ,String> params = new HashMap<>();
            addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", params, this.scene));
        }

        LogUtil.i(tag, String.format("init over:version=%s,url=%s,xid=%s,openid=%s,appid=%s,scene=%s",getVersion(),this.getBaseConfig().getHost(),this.xid,openid,appid,scene));

        //获取配置开关
        this.getCloudControl();

        //上报
        HashMap<String ,String> params = new HashMap<>();
        params.put("initMethod",SceneID.START.getSceneID());
        ReportBase.getInstance().report2Tdm("init",params);
    }


    /**
     * 获取tasklist中未执行的task数量
     * @return 未执行task数量
     */
    private int getUnExecuteTaskNum(){
        int num = 0;
        for (TNetCommandTask task : this.taskList) {
            if (task.status == TaskStatus.TODO.getKey() ||
                    task.status == TaskStatus.DOING.getKey() ||
                    task.status == TaskStatus.REDO.getKey()){
                num += 1;
            }
        }
        return num;
    }

    /**
     * 注册CS回调信道
     */
    public synchronized void registerCallback(VmpCallback callback) {
        // A null callback is rejected without touching the stored one.
        if(callback == null){
            LogUtil.d(tag, "failed,callback is null");
            return;
        }
        // First registration wins; the field is never cleared in this class, so later callbacks
        // are refused for the life of the singleton.
        if(this.signalPipeCallback == null){
            this.signalPipeCallback = callback;
            LogUtil.d(tag, "success");
        }else{
            LogUtil.d(tag, "failed,repeat registe");
        }
    }

    /**
     * 重新组装task list
     */
    private void rebuildTaskList(){
        // Runs at the start of each worker thread and refuses to touch a list that still has
        // runnable tasks, so no pending work is dropped.
        int unExecuteTaskNum = getUnExecuteTaskNum();
        if (unExecuteTaskNum != 0){
            LogUtil.d(tag, String.format(Locale.getDefault(),
                "failed, unexecuteTaskNum(%d) is not 0", unExecuteTaskNum));
            return;
        }
        // Lists with more than 100 entries are left as they are.
        if (this.taskList.size() > 100){
            LogUtil.d(tag, String.format(Locale.getDefault(),
                "failed, tasklist size(%d) is too long", this.taskList.size()));
            return;
        }
        //两次查询的最小间隔为10s
        long currentTime = System.currentTimeMillis();
        int intervalTime = 10000;
        // Example: a last query at 1,000 ms and a current time of 5,000 ms give 11,000 > 5,000, so
        // the rebuild is refused until 11,000 ms.
        if (this.lastQueryTaskCloudTime + intervalTime > currentTime){
            LogUtil.d(tag, String.format(Locale.getDefault(),
                    "failed, query too frequently; last is %d, current is %d, min is %d",
                    this.lastQueryTaskCloudTime, currentTime, intervalTime));
            return;
        }
        HashMap<String ,String> params = new HashMap<>();

        // Runs on the worker thread without the instance lock and replaces the whole list with a
        // fresh AutoInitTask using the current scene.
        this.taskList.clear();
        this.taskList.add(new AutoInitTask("sdk", 0, "sdk", params, this.scene));

        LogUtil.i(tag, "success");
    }

    /**
     *
     * @return 0成功，-1功能未开启，1终止线程异常
     */
    public synchronized int stop() {
        // With the task switch off, stop returns -1 before touching the flag, the thread or the
        // monitors.
        if (!controlConfig.getTaskAvailable()) {
            LogUtil.e(tag, "sdkValidable is false");
            return -1;
        }

        // The flag is cleared first, so the loop exits at its next check even if the interrupt has
        // no effect on the running task.
        runningFlag = false;
        if (this.mThread == null) {
            LogUtil.e(tag, "任务线程并没有被开启");
        } else {
            try {
                if (this.mThread.isAlive()) {
                    // interrupt only signals the thread, so the logged isAlive can still be true
                    // right after it.
                    this.mThread.interrupt();
                    LogUtil.e(tag, String.format("任务线程被强制终止,alive:%s,interrupt:%s",
                            this.mThread.isAlive(),
                            this.mThread.isInterrupted()));
                } else {
                    LogUtil.e(tag, "任务线程已经自动退出");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(tag, String.format("任务线程终止异常:%s", e.toString()));
                // An exception here returns 1 before the monitors are unregistered.
                return 1;
            }
        }

        //反注册
        BaseStationManager.getInstance().unregister();
        NetworkChangeMonitor.getInstance().unregister();

        return 0;
    }

    public synchronized int start() {
        // The same switch stop checks; it reflects whatever parseCloudConfig has stored so far.
        if (!controlConfig.getTaskAvailable()) {
            LogUtil.e(tag, "releaseTask关闭");
            return -1;
        }

        if (this.mThread == null) {
            LogUtil.e(tag, "mThread is null");
        } else {
            LogUtil.e(tag, "mThread is not null; mThread.isAlive:" + this.mThread.isAlive());
        }

        // Before any init the list is empty and mContext is null, so this rejects a start without
        // init.
        if (taskList.size() == 0 || mContext == null || this.openid == null || this.appid == null) {
            LogUtil.e(tag, "please init first!");
            return -1;
        }

        //refresh location
        LocationUtil.refreshLocation(mContext);

        //register base station cell info change
        BaseStationManager.getInstance().register();

        //register network change monitor
        NetworkChangeMonitor.getInstance().register();

        try {
            // A live worker is reused, and start returns 0 without creating a second thread.
            if (this.mThread == null || !this.mThread.isAlive()) {
                runningFlag = true;
                this.mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //查询query并重建task list
                        rebuildTaskList();
                        // Each pass handles only the first runnable task in list order and then
                        // breaks, so status changes and new tasks are picked up on the next pass;
                        // the loop ends when the flag is cleared or no runnable task remains.
                        while (runningFlag &&
                                getUnExecuteTaskNum() > 0) {
                            for (TNetCommandTask netCmdTask : taskList) {
                                if (netCmdTask.status != TaskStatus.TODO.getKey() &&
                                        netCmdTask.status != TaskStatus.DOING.getKey() &&
                                        netCmdTask.status != TaskStatus.REDO.getKey()) {
                                    continue;
                                }
                                //检查任务是否执行
                                if (netCmdTask.checkState() &&
                                        netCmdTask.checkExecuteNum() &&
                                        netCmdTask.checkParamResult()) {
                                    //执行任务
                                    netCmdTask.executeTask();
                                }
                                //结果的上报
                                netCmdTask.reportResult();
                                //remove from cache
                                TaskCacheManager.getInstance().delTask(String.valueOf(netCmdTask.taskID));
                                //更新网络状态
                                refreshNetworkInfo();
                                break;
                            }
                        }
                    }
                }, "tranceiverTask");
                // An exception escaping the loop ends the thread and is only logged; runningFlag
                // stays true, but start sees the dead thread and can create a new one.
                this.mThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        LogUtil.e(tag, String.format("任务线程运行出现异常:%s", e.toString()));
                    }
                });
                this.mThread.start();
                LogUtil.e(tag, "任务线程已经被开启" + this.mThread.getState().toString());
            }
            // 0 also covers the case where a live worker already existed.
            return 0;
        } catch (Exception e) {
            // Reset so a failed launch does not leave the flag set.
            runningFlag = false;
            LogUtil.e(tag, String.format("任务线程开启出现异常%s", e.toString()));
            return -1;
        }
    }

    public Context getAppContext(){
        return mContext;
    }

    /**
     * -1 appends, and a value from 0 up to the list size inserts at that index and shifts later
     * tasks; any other negative value is ignored, and an index past the size makes the list throw.
     */
    public synchronized void addTaskList(int position, TNetCommandTask task){
        if (position == -1){
            this.taskList.add(task);
        } else if (position >= 0){
            this.taskList.add(position, task);
        }
    }

    /**
     * Reads the current access type and protocol through NetUtil; the worker calls this after each
     * task.
     */
    public void refreshNetworkInfo(){
        //net
        this.netaccesstype = NetUtil.getNetworkState(mContext);
        this.netprottype = NetUtil.getNetworkProtocol();
    }

    private void getCloudControl(){
        if (mContext == null){
            return;
        }
        // Once the SDK switch is on, no further fetch happens.
        if (this.controlConfig.getSDKAvailable()){
            return;
        }
        // A config file under the external files directory takes priority over the network
        // request.
        final String configFile = String.format("%s/%s", FileUtil.getExFileDir(mContext), "TGPA/.tgpacloud");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
				try{
                    if (FileUtil.checkFileExists(configFile)){
                        //read from file
                        LogUtil.i(tag, "get gtpacloud by file");
                        String ctrlRes = FileUtil.getStringFromFile(configFile);
                        parseCloudConfig(ctrlRes);
                    }else{
                        //read from http
                        LogUtil.i(tag, "get tgpacloud by http");
                        HttpUtil httpUtil = new HttpUtil();
                        // The connect and read phases are each limited to 3 seconds.
                        httpUtil.setConnectTimeout(3000);
                        httpUtil.setReadTimeout(3000);
                        String pkgName = mContext.getPackageName();
                        String manufacturer = Build.MANUFACTURER;
                        String model = ReportBase.getInstance().getModel();
                        String os_version = Build.VERSION.RELEASE;
                        int os_sdk = Build.VERSION.SDK_INT;
                        String brand = Build.BRAND;
                        String pkg_version = mContext.getPackageManager().getPackageInfo(
                                mContext.getPackageName(), 0).versionName;
                        String device = Build.DEVICE;
                        // The host comes from the base config that setTaskConfig parsed.
                        String url = String.format("https://%s/%s", getBaseConfig().getHost(), "cloudctrl/cloud_ctrl");
                        // Builds the form body from package, device and OS fields plus openid,
                        // which is still empty when this runs from initByXid.
                        String params = "sdk_type=" + "task" +
                                "&plat_type=" + "Android" +
                                "&pkg_name=" + pkgName +
                                "&manufacturer=" + manufacturer +
                                "&model=" + model +
                                "&os_version=" + os_version +
                                "&os_sdk=" + os_sdk +
                                "&brand=" + brand +
                                "&pkg_version=" + pkg_version +
                                "&device=" + device +
                                "&open_id=" + openid;
                        String ctrlRes = httpUtil.postForm(url, params);
                        parseCloudConfig(ctrlRes);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }, "tranceiverControl");
        thread.start();
    }

    /**
     * Runs on the fetch thread and updates controlConfig in place; start, stop and localTaskApi
     * read it later.
     */
    private void parseCloudConfig(String ctrlRes){
        if (ctrlRes != null){
            LogUtil.i(tag, String.format("controlRes=%s", ctrlRes));
            try {
                JSONObject jobj = new JSONObject(ctrlRes);
                // The parse result is only logged; the task switch is checked either way.
                if(controlConfig.parseJson(jobj)){
                    LogUtil.i(tag, "parse control config ok");
                }else{
                    LogUtil.i(tag, "parse control config fail");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (controlConfig.getTaskAvailable()){
                LogUtil.i(tag, "start enq task");
            }
        }else{
            LogUtil.i(tag, "controlRes is null");
        }
    }

    public void localTaskApi(String params) {
        // Uses the registered callback, which is null until registerCallback succeeds; with null,
        // errors are only logged and reported.
        localTaskApi(params, this.signalPipeCallback);
    }

    public void localTaskApi(String params, VmpCallback cb){
        // These defaults hold until a branch sets them; the finally block sends them whenever code
        // is nonzero, including after early returns and exceptions.
        String msg = "parse params failed or has not init";
        int code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        LocalTaskParam taskParam = new LocalTaskParam();

        try {
            LogUtil.i(tag, "src param is \n" + params);
            // A parse failure or a missing context returns before the report, but finally still
            // notifies the callback with the invalid-param code.
            boolean parseRes = taskParam.parseJson(new JSONObject(params));
            if (!parseRes || mContext == null) {
                //参数解析失败
                code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                LogUtil.i(tag, msg);
                return;
            }
            // A fresh id for each call, passed to the executor and to the report so the two can be
            // matched.
            String taskUuid = CosSigUtil.getUUID();
            // The type is matched case-insensitively, but cmd must match exactly, both in the
            // function-list check and in the switch.
            if (taskParam.type.compareToIgnoreCase("localTask") == 0) {
                //本地扫描
                if (!controlConfig.getLocalTaskAvailable()) {
                    code = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                    msg = "config func is closed";
                    LogUtil.i(tag, "localTaskApi 功能未打开");
                    return;
                } else if (!controlConfig.getLocalTaskFuncList().contains(taskParam.cmd)) {
                    code = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                    msg = "config is ok, but this func is closed";
                    LogUtil.i(tag, String.format("localTaskApi %s 功能未打开", taskParam.cmd));
                    return;
                } else {
                    //参数校验通过
                    switch (taskParam.cmd) {
                        case "log":
                            code = new UploadFile().executeLocalTask(taskParam, taskUuid, cb);
                            break;
                        case "dns":
                            code = new LocalDns().executeLocalTask(taskParam, taskUuid, cb);
                            break;
                        case "customepipe":
                            code = new CustomPipe().executeLocalTask(taskParam, taskUuid, cb);
                            break;
                        case "ping":
                            code = new IcmpDetect().executeLocalTask(taskParam, taskUuid, cb);
                            break;
                        case "udp":
                            code = new UdpDetect().executeLocalTask(taskParam, taskUuid, cb);
                            break;
                        case "qos":
                            // The QoS action is compared case-insensitively, and anything other
                            // than start or stop is invalid; this branch is not given the task id
                            // or the callback.
                            if (taskParam.action.compareToIgnoreCase("start") == 0) {
                                code = QosService.getInstance().startQosApp(taskParam);
                            } else if (taskParam.action.compareToIgnoreCase("stop") == 0) {
                                code = QosService.getInstance().stopQosApp(taskParam);
                            } else {
                                code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                            }
                            break;
                        default:
                            code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                            break;
                    }
                }
            } else if (taskParam.type.compareToIgnoreCase("localMonitor") == 0) {
                //本地监控
                if (!controlConfig.getLocalMonitorAvailable()) {
                    code = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                    msg = "config func is closed";
                    LogUtil.i(tag, "localMonitorApi 功能未打开");
                    return;
                } else if (!controlConfig.getLocalMonitorFuncList().contains(taskParam.cmd)) {
                    code = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                    msg = "config is ok, but this func is closed";
                    LogUtil.i(tag, String.format("localMonitorApi %s 功能未打开", taskParam.cmd));
                    return;
                } else {
                    switch (taskParam.cmd) {
                        // icmp and ping share the latency monitor, and its stop path always yields
                        // 0.
                        case "icmp":
                        case "ping":
                            if (taskParam.action.compareToIgnoreCase("start") == 0) {
                                code = NetLatencyMonitor.getInstance().start(taskParam, cb);
                            } else if (taskParam.action.compareToIgnoreCase("stop") == 0) {
                                NetLatencyMonitor.getInstance().stop();
                                code = 0;
                            }
                            else {
                                code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                            }
                            break;
                        default:
                            code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                            break;
                    }
                }
            } else{
                code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            LogUtil.i(tag, String.format(Locale.getDefault(), "call localTask done:errorCode=%d", code));
            // A nonzero code replaces msg, so code 5 gives "invokeCode is 5".
            if (code != 0){
                msg = String.format(Locale.getDefault(), "invokeCode is %d", code);
            }
            //上报
            HashMap<String ,String> reportParam = new HashMap<>();
            reportParam.put("type", taskParam.type);
            reportParam.put("cmd", taskParam.cmd);
            reportParam.put("name", taskParam.name);
            reportParam.put("action", taskParam.action);
            reportParam.put("param", params);
            reportParam.put("taskUuid", taskUuid);
            reportParam.put("invokeCode", String.valueOf(code));
            // The execution fields are left empty; this report records only the dispatch outcome.
            reportParam.put("executeCode", "");
            reportParam.put("executeTime", "");
            reportParam.put("executeResult", "");
            ReportBase.getInstance().report2Tdm("localTaskApi", reportParam);
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            //返回
            if (cb != null && code != 0){
                try {
                    JSONObject body = new JSONObject();
                    body.put("code", code);
                    body.put("msg", msg);
                    body.put("param", params);
                    body.put("cmd", taskParam.cmd);
                    body.put("data", "");

                    JSONObject root = new JSONObject();
                    // The body is nested as a string under "localTaskApi", not as a JSON object,
                    // so a receiver must parse twice.
                    root.put("localTaskApi", body.toString());
                    cb.notifySystemInfo(root.toString());
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the SDK version into a private SharedPreferences file on a short-lived thread, and
     * apply queues the disk write asynchronously; it needs the context stored by init.
     */
    private void initBuglyShareInfo(){
        if (this.getAppContext() == null){
            LogUtil.i(tag, "please init first");
            return;
        }
        // The version is read before the thread starts and is captured as final for the runnable.
        final String sdkVersion = getVersion();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    SharedPreferences appInfo = getAppContext().getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = appInfo.edit();
                    String buglyAppId = "YOUR_BUGLY_APP_ID";
                    editor.putString(buglyAppId, sdkVersion);
                    editor.apply();
                    LogUtil.i(tag, "write bugly shared info ok");
                }catch(Exception e){
                    e.printStackTrace();
                    LogUtil.e(tag, "write bugly shared info err");
                }
            }
        }, "transceiverBuglyShared");
        thread.start();
    }
}
