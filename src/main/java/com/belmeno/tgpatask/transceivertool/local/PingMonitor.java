/*
 * Starts a worker thread that, once per round, pings an address through the native layer and
 * passes the round-trip string to the caller's callback. It also reports that string with
 * location, QoS, network-change, base-station and Wi-Fi data under "qosEffectMonitor".
 * startMonitor checks the app context and address, loads ICMP settings, refreshes location and
 * registers the base-station and network-change listeners before it starts the thread. stopMonitor
 * clears the running flag, interrupts the worker to cut its sleep short and unregisters those
 * listeners. The next startMonitor joins the old thread before it replaces it.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.IcmpConfig;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LocationUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor;
import com.belmeno.tgpatask.transceivertool.util.WifiUtil;

import java.util.HashMap;

/**
 * Runs one background ping loop at a time and reports each round's round-trip times until a
 * deadline passes or stopMonitor is called. The fields are written here and read by the worker;
 * only runningFlag, which a stop changes while the worker runs, is volatile.
 */
public class PingMonitor {

    private static final String TAG = "ENQSDK";

    private Thread pingWorkerThread = null;
    private volatile boolean runningFlag = false;
    /**
     * Defaults for the native ping's socket timeout, packets per round and gap between packets;
     * startMonitor overwrites all three when the control config has an ICMP section.
     */
    private int    soTimeout = 500;
    private int    sendCount = 1;
    private int    sendInterval = 50;

    /**
     * The worker thread rebuilds this map on every round: it clears it, fills it with the round's
     * values and passes it to report2Tdm.
     */
    HashMap<String,String> msg = new HashMap<>();

    /**
     * A fresh value is made on each startMonitor call and sent as "monitorUuid" with every round's
     * report.
     */
    private String monitorEventId = "";

    /**
     * Returns an ErrorCode key. It is SUCCESS when a worker is started or one is already running,
     * an init or parameter error when checks fail before any thread work, and a task failure if
     * joining or starting throws. monitorSeconds sets the deadline and msgFreqMs the target length
     * of one round.
     */
    public int startMonitor(final String ip, final String extendData, final VmpCallback vmpCallback, final int monitorSeconds, final int msgFreqMs){
        do{
            if (TransceiverManager.getInstance().getAppContext() == null)
            {
                LogUtil.e(TAG,"please init sdk");
                return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
            }

            // Only emptiness is checked; the address is otherwise passed unchanged to the native
            // ping.
            if (ip.length()<1){
                LogUtil.e(TAG,"param is invalid");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }

            if (null!=pingWorkerThread)
                LogUtil.e(TAG, "pingWorkerThread is not null; pingWorkerThread.isAlive:"+pingWorkerThread.isAlive());
            else
                LogUtil.e(TAG, "pingWorkerThread is null");

            //extract config
            IcmpConfig icmpConfig = TransceiverManager.getInstance().getControlConfig().getIcmpConfig();
            // Without an ICMP config, the values from the defaults or from an earlier start stay
            // in use.
            if (null != icmpConfig){
                soTimeout = icmpConfig.getSoTimeout();
                sendCount = icmpConfig.getSendCount();
                sendInterval = icmpConfig.getSendInterval();
            }

            // The deadline is in whole seconds. With the clock at 1000 s and monitorSeconds 30,
            // rounds keep starting while the time is at most 1030 s, so the last round can begin
            // late in second 1030 and end after it.
            final long endTime = System.currentTimeMillis()/1000 + monitorSeconds;
            monitorEventId = CosSigUtil.getUUID();

            try{
                if (null!=pingWorkerThread && pingWorkerThread.isAlive() && runningFlag){
                    LogUtil.e(TAG, "PingMonitor任务线程正在运行");
                    // A second start while a worker is running leaves it running and still returns
                    // SUCCESS.
                    break;
                }
                else {
                    // A stopped worker may still be finishing its round: it ends before a new one
                    // starts, so it cannot see runningFlag set again.
                    if (null!=pingWorkerThread)
                        pingWorkerThread.join();
                    // The flag is set before the thread is created so the worker's first loop
                    // check sees true; if anything below throws, the catch clears it again.
                    runningFlag = true;
                    pingWorkerThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag and deadline are checked only here, so a stop takes effect
                            // after the current round's ping and report finish.
                            while (runningFlag && endTime>=System.currentTimeMillis()/1000) {
                                long roundStart = System.currentTimeMillis();
                                // The ping result is a string of round-trip values; the code below
                                // treats one that contains both ';' and '.' as valid.
                                String rtts = NativeManager.getInstance().ping(ip, "123456".getBytes(), sendCount, sendInterval, soTimeout);


                                // Any other result is replaced by sendCount placeholders. With
                                // sendCount 3, a null reply gives "-1;-1;-1;", while a reply that
                                // contains "-10" gives "-10;-10;-10;".
                                if (rtts == null || !rtts.contains(";") || !rtts.contains(".")) {
                                    StringBuilder stringBuilder = new StringBuilder();
                                    if (rtts != null && rtts.contains("-10")) {
                                        for(int i=0;i<sendCount;i++)
                                            stringBuilder.append("-10;");
                                    } else {
                                        for(int i=0;i<sendCount;i++)
                                            stringBuilder.append("-1;");
                                    }
                                    rtts = stringBuilder.toString();
                                }


                                if (null!=vmpCallback){
                                    vmpCallback.notifySystemInfo(rtts);
                                }

                                msg.clear();
                                msg.put("ip", ip);
                                msg.put("rtt", rtts);
                                msg.put("lbs", LocationUtil.getLocation(TransceiverManager.getInstance().getAppContext()).toString());
                                msg.put("hasIpQos", String.valueOf(QosService.getInstance().isQosByIp(ip)));
                                msg.put("hasDeviceQos", String.valueOf(QosService.getInstance().isQosByDevice()));
                                // Network changes are looked up from one second before this round
                                // began until now.
                                msg.put("netChange", NetworkChangeMonitor.getInstance().getNetworkChangeInfo(
                                        roundStart - 1000,
                                        System.currentTimeMillis()

                                ));
                                // Base-station and Wi-Fi values are read fresh on each round, from
                                // the listeners registered in startMonitor.
                                msg.put("cid", BaseStationManager.getInstance().getBaseStation().get("cid"));
                                msg.put("dbm", BaseStationManager.getInstance().getBaseStation().get("dbm"));
                                msg.put("wifi", WifiUtil.getWifiInfo(TransceiverManager.getInstance().getAppContext()).get("strength"));
                                msg.put("monitorUuid", monitorEventId);
                                msg.put("qosEventId", QosService.getInstance().getQosEventId());
                                msg.put("qosTag", QosService.getInstance().getQosEventTag());
                                msg.put("extendData", extendData);
                                msg.put("netprottype", TransceiverManager.getInstance().netprottype);
                                msg.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);

                                ReportBase.getInstance().report2Tdm(
                                        "qosEffectMonitor",
                                        msg
                                );

                                // Keeps rounds about msgFreqMs apart. With msgFreqMs 1000 and a
                                // round that took 300 ms, the thread sleeps 700 ms; a round of 999
                                // ms or longer gives no sleep, and the next round starts at once.
                                long sleepTime = msgFreqMs - (System.currentTimeMillis() - roundStart);
                                if (sleepTime > 1) {
                                    try {
                                        Thread.sleep(sleepTime);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, "tranceiverPingMonitor");

                    // This is done before the thread starts, so the registrations exist by the
                    // worker's first round.
                    LocationUtil.refreshLocation(TransceiverManager.getInstance().getAppContext());
                    BaseStationManager.getInstance().register();
                    NetworkChangeMonitor.getInstance().register();


                    pingWorkerThread.start();
                    LogUtil.e(TAG, "PingMonitor任务线程已经被开启");
                    return ErrorCode.SUCCESS.getKey();
                }
            }
            catch (Exception e){
                // Covers an interrupted join or a thread that fails to start; the flag goes back
                // to false before the failure code is returned.
                runningFlag = false;
                LogUtil.e(TAG, String.format("PingMonitor任务线程开启出现异常%s", e.toString()));
                return ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            }
        }while (false);

        // Reached only through the break taken when a worker is already running.
        return ErrorCode.SUCCESS.getKey();
    }




    /**
     * Returns SUCCESS unless interrupting or unregistering throws. It does not wait for the
     * worker: a round already past its loop check still finishes and sends its report.
     */
    public int stopMonitor(){
        // Only a live worker is stopped. If the thread has already ended at its deadline, the
        // base-station and network-change listeners it registered are unregistered all the same.
        if(null!=pingWorkerThread && pingWorkerThread.isAlive()){
            runningFlag = false;
            try {
                pingWorkerThread.interrupt();
                BaseStationManager.getInstance().unregister();
                NetworkChangeMonitor.getInstance().unregister();
            }
            catch (Exception e){
                e.printStackTrace();
                LogUtil.i(TAG, String.format("PingMonitor关闭出现异常"));
                return ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            }

            LogUtil.i(TAG, "PingMonitor关闭成功");
        }
        else {
            LogUtil.i(TAG, "PingMonitor线程并没有被开启或者已经退出");
            if (null!=pingWorkerThread) {
                BaseStationManager.getInstance().unregister();
                NetworkChangeMonitor.getInstance().unregister();
            }
        }

        return ErrorCode.SUCCESS.getKey();
    }


}
