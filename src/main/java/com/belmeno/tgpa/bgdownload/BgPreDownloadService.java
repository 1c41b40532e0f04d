/*
 * Runs a background pre-download of the game's configured files and reports progress to the game.
 * requestPreDownloadInfo schedules a config query, and its response rebuilds preDownloadPkgs
 * (keyed by URL) and rechecks the md5 of files already on disk. scheduleDownload later runs
 * DownloadTask on the same single-thread scheduler; that task checks disk space, starts each
 * package not yet COMPLETE or FAILED, and registers this object as the downloader listener.
 * Listener callbacks update each package's status and progress, save it through savePkgInfo, and
 * push an averaged percentage and JSON snapshots to the IDataCallBack. cancelDownload and release
 * pause or delete tasks and detach the listener.
 */
package com.belmeno.tgpa.bgdownload;

import android.content.Context;

import com.belmeno.tgpa.bgdownload.core.BgPreDownloadManager;
import com.belmeno.tgpa.bgdownload.core.DiskInfo;
import com.belmeno.tgpa.bgdownload.report.StatReporter;
import com.belmeno.tgpa.bgdownload.util.AppEnvironment;
import com.belmeno.tgpa.bgdownload.util.FileUtil;
import com.belmeno.tgpa.bgdownload.util.Logger;
import com.belmeno.tgpa.bgdownload.util.PrefStore;
import com.belmeno.tgpa.bgdownload.util.StringUtil;
import com.belmeno.tgpa.bgdownload.proxy.ConfigManager;
import com.belmeno.tgpa.bgdownload.proxy.ProxyCallback;
import com.belmeno.tgpa.bgdownload.proxy.ProxyManager;
import com.tencent.tkd.downloader.DownloadConst;
import com.tencent.tkd.downloader.DownloadErrorDetail;
import com.tencent.tkd.downloader.DownloadListener;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.DownloadTaskInfo;
import com.tencent.tkd.downloader.ITkdDownloader;
import com.tencent.tkd.downloader.TkdDownload;
import com.tencent.tkd.downloader.TkdDownloaderConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台预下载服务：拉取预下载配置，下载文件并校验md5，把下载进度回调给游戏
 */
public class BgPreDownloadService implements DownloadListener {

    private static final String TAG = "TGPA_BD_BgPreDownloadService";

    /**
     * Holder idiom: the JVM creates the instance lazily, and only once, when getInstance first
     * touches this class.
     */
    private static class BgPreDownloadHolder {
        private static final BgPreDownloadService instance = new BgPreDownloadService();
    }

    /**
     * Set by scheduleDownload and cleared by cancelDownload; a config response restarts downloads
     * only while this is true.
     */
    private volatile boolean downloading = false;
    private final Context appContext;

    /**
     * 预下载文件信息，key为下载url
     */
    private final Map<String, PreDownloadPkg> preDownloadPkgs;

    /**
     * 所有文件的平均下载进度，没有文件时为-1
     */
    private int progress;

    /**
     * 下载任务
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Holds the most recently scheduled request or download task; cancelDownload cancels this one
     * with interruption.
     */
    private ScheduledFuture downloadFuture;
    /**
     * Created on first use by getDownloader.
     */
    private ITkdDownloader downloader;

    /**
     * 上次通知游戏下载进度的时间
     */
    private long lastNotifyTime = 0L;

    /**
     * 数据回调
     */
    private IDataCallBack dataCallBack = null;

    /**
     * 是否马上开始下载
     */
    private volatile boolean pendingStart = false;

    /**
     * 是否强制下载
     */
    private boolean forceDownload = false;

    /**
     * Set by release and by scheduleDownload; once true, getCachedPreDownloadInfo returns the live
     * list even when it is empty instead of rebuilding from preferences.
     */
    private boolean released = false;

    /**
     * onProgressChanged receives the integer average percent, or -1 when downloads stop or the
     * list is empty; onInfoChanged receives the JSON built by buildProgressJson. Set it before any
     * download starts or stops, because those paths call it directly.
     */
    public interface IDataCallBack {
        void onProgressChanged(int progress);

        void onInfoChanged(String jsonInfo);
    }

    /**
     * The single-thread scheduler runs request and download tasks one at a time, in order;
     * progress starts at -1 because no packages are known yet.
     */
    private BgPreDownloadService() {
        appContext = AppEnvironment.getContext();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        preDownloadPkgs = new HashMap<>(8);
        progress = -1;
    }

    public static BgPreDownloadService getInstance() {
        return BgPreDownloadHolder.instance;
    }

    /**
     * Skips the query while any package is neither COMPLETE nor FAILED, because
     * parseServerResponse clears the map and would drop that in-flight state. Otherwise the query
     * runs after a 3-second delay.
     */
    public void requestPreDownloadInfo() {
        //正在下载的时候，不再发起请求
        if (hasUnfinishedPkg()) {
            return;
        }
        // Cleared here so that a response arriving later only restarts downloads if something sets
        // the flag again first.
        pendingStart = false;
        RequestTask task = new RequestTask();
        downloadFuture = scheduler.schedule(task, 3, TimeUnit.SECONDS);
    }

    public void setDataCallBack(IDataCallBack dataCallBack) {
        this.dataCallBack = dataCallBack;
    }

    public void setForceDownload(boolean forceDownload) {
        this.forceDownload = forceDownload;
    }

    /**
     * The map is cleared first, so stopAllDownloads finds no matching package for any downloader
     * task and deletes every one. Leftover partial files are then removed.
     */
    public synchronized void release() {
        preDownloadPkgs.clear();
        released = true;
        cancelDownload();
        cleanTempFiles();
    }

    /**
     * Runs on the scheduler thread and asks for the "sdk_download" config for this app's package
     * only. The result is handled in the ProxyCallback, not by the return value.
     */
    private class RequestTask implements Callable<Boolean> {

        @Override
        public Boolean call() {
            ProxyManager.getInstance().init("YOUR_APP_ID", "YOUR_APP_KEY");
            ArrayList<String> games = new ArrayList<>();
            games.add(AppEnvironment.getPackageName());
            Logger.debug(TAG, "RequestTask: games=" + games.toString());
            ProxyManager.getInstance().queryConfig(appContext, "sdk_download", games, new ProxyCallback() {
                @Override
                public int onResponse(String info) {
                    // Stores the response time in seconds, not milliseconds.
                    BgPreDownloadManager.lastRequestTime = System.currentTimeMillis() / 1000L;
                    Logger.debug(TAG, "getPreDownloadVersionInfo: info=" + info);

                    String responseCode = parseServerResponse(info);
                    reportResult(responseCode);
                    // An empty list after parsing means nothing is to be downloaded, so partial
                    // files left in the download directory are deleted.
                    if (preDownloadPkgs.isEmpty()) {
                        cleanTempFiles();
                    }
                    //有需要下载的文件，马上下载
                    if (pendingStart && downloading && hasUnfinishedPkg()) {
                        // Zero delay: the download restarts at once only when a start is pending,
                        // downloading is still wanted and at least one package is unfinished.
                        downloadFuture = scheduler.schedule(new DownloadTask(), 0, TimeUnit.SECONDS);
                    }

                    return 0;
                }
            });

            // Returns as soon as the query has been issued; success says nothing about the
            // response.
            return Boolean.TRUE;
        }
    }

    /**
     * 解析服务端返回的预下载配置
     *
     * @param res 服务端返回的数据
     * @return 结果码，"0"表示成功
     */
    private String parseServerResponse(String res) {
        // Stays "0" unless the server returns a nonzero ret (that code is returned as text) or the
        // JSON cannot be parsed ("-1001").
        String responseCode = "0";

        // 每次获取后都需要先清空列表
        preDownloadPkgs.clear();

        try {
            JSONObject responseObj = new JSONObject(res);

            // A missing "ret" counts as -1. For example, {"ret":5,"msg":"busy"} returns "5", while
            // a failure response without "msg" throws and returns "-1001".
            int retCode = responseObj.optInt("ret", -1);
            if (retCode != 0) {
                responseCode = String.valueOf(retCode);
                String msg = responseObj.getString("msg");
                Logger.error(TAG, "msg: " + msg);
            } else {
                JSONObject dataObj = responseObj.getJSONObject("data");

                //兼容mgpa test
                String packageName = AppEnvironment.getPackageName();
                // In test mode the data is read under a fixed test package key instead of the
                // app's own package.
                if (ConfigManager.getInstance().isTestMode()) {
                    packageName = "com.tencent.kgvmptest";
                }
                // A missing package key or pkgList throws and leaves the map empty. A bad entry
                // partway through the list keeps the entries already added, and the result is
                // still "-1001".
                JSONObject sdkDownloadObj = dataObj.getJSONObject(packageName);
                JSONArray pkgList = sdkDownloadObj.getJSONArray("pkgList");

                // Package names joined with a trailing ";", e.g. "a.pak;b.pak;". String.split
                // later drops the trailing empty piece when the cache is read back.
                StringBuilder latestPkg = new StringBuilder();
                for (int i = 0; i < pkgList.length(); ++i) {
                    JSONObject pkgObj = (JSONObject) pkgList.get(i);
                    String pkgName = pkgObj.getString("pkg");
                    latestPkg.append(pkgName).append(";");
                    String md5 = pkgObj.getString("md5");
                    String url = pkgObj.getString("url");
                    long size = pkgObj.getLong("size");
                    // forceDownload is copied in when the package is built, so setForceDownload
                    // only affects packages parsed after it is called.
                    PreDownloadPkg pkg = new PreDownloadPkg(pkgName, md5, url, size, forceDownload);
                    // Keyed by URL: an entry with a duplicate URL replaces the earlier one.
                    preDownloadPkgs.put(url, pkg);
                    //对已下载过的文件做校验
                    if (FileUtil.isFileExist(pkg.getDownloadInfo().folderPath + "/" + pkg.getDownloadInfo().fileName)) {
                        Logger.debug(TAG, pkg.getDownloadInfo().fileName + " isFileExist");
                        File file = new File(pkg.getDownloadInfo().folderPath, pkg.getDownloadInfo().fileName);
                        String md5Str = FileUtil.getFileMd5(file);
                        // 文件已存在，检查md5，md5不对则删除文件
                        if (!StringUtil.isEmpty(md5Str) && md5Str.equalsIgnoreCase(pkg.getMd5())) {
                            //md5 比对正确
                            pkg.setStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
                            pkg.progress = 100;
                        } else {
                            // The file is deleted so a corrupt or outdated copy is never reported
                            // as complete.
                            file.delete();
                        }
                    }
                }

                // Written only when ret is 0 and the whole list parsed; getCachedPreDownloadInfo
                // reads this list back.
                PrefStore.putString("latestBgPreDownload", latestPkg.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            responseCode = "-1001";
        }
        return responseCode;
    }

    /**
     * The preference key is the file name, while getCachedPreDownloadInfo looks entries up by the
     * pkg names in latestBgPreDownload. Cached entries are found only when these two match.
     */
    private void savePkgInfo(PreDownloadPkg pkg) {
        String json = pkg.toJson().toString();
        PrefStore.putString(pkg.getDownloadInfo().fileName, json);

    }

    /**
     * 把下载进度回调给游戏（不能太频繁，至少间隔1秒）
     *
     * @param immediately 是否立即执行
     */
    private void notifyProgress(boolean immediately) {
        // Throttle: a non-immediate call within 1000 ms of the last notification is dropped. With
        // the last one at t=5000, a call at 5600 is skipped and one at 6000 is sent. Immediate
        // calls also reset the timer.
        if (!immediately && System.currentTimeMillis() - lastNotifyTime < 1000L) {
            return;
        }
        lastNotifyTime = System.currentTimeMillis();
        String notifyMsg = buildProgressJson();
        dataCallBack.onInfoChanged(notifyMsg);
    }

    /**
     * Runs on the scheduler thread. If the space check fails it returns FALSE without starting
     * anything or telling the game.
     */
    private class DownloadTask implements Callable<Boolean> {
        @Override
        public Boolean call() {
            // 检查磁盘剩余空间
            if (!hasEnoughSpace()) {
                return Boolean.FALSE;
            }

            startAllDownloads();
            return Boolean.TRUE;
        }
    }

    /**
     * Only files directly in the download directory that end with the downloader's temp suffix are
     * removed. Each deletion result is reported, and a missing directory (listFiles gives null) is
     * a no-op.
     */
    private void cleanTempFiles() {
        File[] tmpFiles = new File(AppEnvironment.getDownloadDir()).listFiles();
        if (tmpFiles == null || tmpFiles.length == 0) {
            return;
        }
        for (File tmpFile : tmpFiles) {
            if (tmpFile.getName().endsWith(DownloadConst.DL_FILE_SUFFIX)) {
                boolean isSuccess = tmpFile.delete();
                BgPreDownloadManager.getInstance().reportTempFileDelete(tmpFile, isSuccess);
            }
        }
    }

    /**
     * Reports config-request event "2": the success flag is "1" when the code is "0"; otherwise it
     * is "0" and the code is sent as the error.
     */
    private void reportResult(String responseCode) {
        StatReporter.report("2",
                "",
                "",
                "",
                "0".equals(responseCode) ? "1" : "0",
                "0".equals(responseCode) ? "" : responseCode);
    }

    /**
     * Built on first use with a default config; later calls reuse the same instance.
     */
    private ITkdDownloader getDownloader() {
        if (downloader == null) {
            TkdDownloaderConfig.Builder builder = new TkdDownloaderConfig.Builder();
            downloader = TkdDownload.downloader(appContext, builder.build());
        }
        return downloader;
    }

    /**
     * Sums only the packages currently in the map. A package removed after a FAILED event no
     * longer counts.
     */
    private long getTotalSize() {
        long ret = 0L;
        for (Map.Entry<String, PreDownloadPkg> entry : preDownloadPkgs.entrySet()) {
            ret += entry.getValue().getFileSize();
        }
        return ret;
    }

    /**
     * Needs twice the total size. Space already used in the download directory counts as
     * available. Example: files of 100 MB and 50 MB need 300 MB; with 200 MB free and 120 MB
     * already in the directory, 320 ≥ 300, so the check passes.
     */
    private boolean hasEnoughSpace() {
        //所需空间为总大小的两倍，可用空间包括下载目录中已有文件的大小
        long downloadedSizeBytes = FileUtil.getDirSize(new File(AppEnvironment.getDownloadDir()));
        long needSizeBytes = 2 * getTotalSize();
        return needSizeBytes <= DiskInfo.getInstance().getAvailableSize() + downloadedSizeBytes;
    }

    /**
     * True if any package is neither FAILED nor COMPLETE and has a nonzero size. Zero-size
     * packages never cause a download.
     */
    private boolean needsDownload() {
        for (Map.Entry<String, PreDownloadPkg> entry : preDownloadPkgs.entrySet()) {
            PreDownloadPkg pkg = entry.getValue();
            if (pkg.getStatus() != PreDownloadPkg.DownloadStatus.FAILED
                    && pkg.getStatus() != PreDownloadPkg.DownloadStatus.COMPLETE
                    && pkg.getFileSize() != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Also updates the progress field. The output shape is
     * {"BgPreDownload":{"totalSize","progress","fileList"}}.
     */
    private String buildProgressJson() {
        // 更新dataCallBack的进度
        int totalProgress = 0;
        try {
            JSONObject bgPreDownloadInfo = new JSONObject();
            JSONObject bgPreDownload = new JSONObject();
            long totalSize = getTotalSize();
            bgPreDownload.put("totalSize", totalSize);

            int size = preDownloadPkgs.size();
            JSONArray fileList = new JSONArray();
            for (Map.Entry<String, PreDownloadPkg> entry : preDownloadPkgs.entrySet()) {
                PreDownloadPkg pkg = entry.getValue();
                fileList.put(pkg.toJson());
                // A FAILED package counts as 100 so it does not hold the average back. For
                // example, packages at 100, 40 and FAILED give (100+40+100)/3 = 80, using integer
                // division.
                if (pkg.getStatus().equals(PreDownloadPkg.DownloadStatus.FAILED)) {
                    totalProgress += 100;
                } else {
                    totalProgress += pkg.progress;
                }
            }

            if (size == 0) {
                progress = -1;
            } else {
                progress = totalProgress / size;
            }
            bgPreDownload.put("progress", progress);

            bgPreDownload.put("fileList", fileList);
            bgPreDownloadInfo.put("BgPreDownload", bgPreDownload);
            return bgPreDownloadInfo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned only when building the JSON throws.
        return "{\"progress\":0,\"status\":-1,\"msg\":\"TGPA BgPreDownload error\"}";
    }

    /**
     * Same average as buildProgressJson (FAILED counts as 100, empty list gives -1), without
     * building the JSON.
     */
    private void reckonProgress() {
        int totalProgress = 0;
        // 更新dataCallBack的进度
        int size = preDownloadPkgs.size();
        for (Map.Entry<String, PreDownloadPkg> entry : preDownloadPkgs.entrySet()) {
            PreDownloadPkg pkg = entry.getValue();
            if (pkg.getStatus().equals(PreDownloadPkg.DownloadStatus.FAILED)) {
                totalProgress += 100;
            } else {
                totalProgress += pkg.progress;
            }
        }

        if (size == 0) {
            progress = -1;
        } else {
            progress = totalProgress / size;
        }

        Logger.info(TAG, "reckonNotificationProgress progress: " + progress);
    }

    /**
     * Tells the game -1 first, then walks every task the downloader knows about. At the end it
     * sends a full snapshot and removes this listener, so no more events are handled until
     * startAllDownloads adds it again.
     */
    private void stopAllDownloads() {
        //更新dataCallBack的进度
        dataCallBack.onProgressChanged(-1);

        for (DownloadTaskInfo info : getDownloader().getAllDownloadList()) {
            PreDownloadPkg pkg = preDownloadPkgs.get(info.url);
            if (pkg == null) {
                // 主动删除 配置已经没有的下载任务
                getDownloader().deleteDownload(info.url);
                Logger.debug(TAG, "task not in mPreDownloadPkgs :" + info.fileName + " deleted. progress: " + info.progress + " url: " + info.url);
                continue;
            }

            //已暂停和已完成的下载任务不需要处理
            if (!info.downloadStatus.equals(DownloadStatus.PAUSE) && !info.downloadStatus.equals(DownloadStatus.COMPLETE)) {
                getDownloader().pauseDownload(info.url);
                pkg.setStatus(PreDownloadPkg.DownloadStatus.PAUSE);
                savePkgInfo(pkg);
                //记录上报轨迹
                pkg.reportProgress.append("_").append(info.progress);
                pkg.reportProgressStat.append("_").append("fp");
            }
        }
        String message = buildProgressJson();
        dataCallBack.onInfoChanged(message);
        Logger.debug(TAG, "handleStringData stop download notifyProgressToGame: " + message);
        getDownloader().removeDownloadListener(this);
    }

    /**
     * Marks each started package PROGRESS right away, so hasUnfinishedPkg stays true and
     * requestPreDownloadInfo holds off.
     */
    private void startAllDownloads() {
        for (Map.Entry<String, PreDownloadPkg> entry : preDownloadPkgs.entrySet()) {

            PreDownloadPkg pkg = entry.getValue();
            //完成和下载失败的不再下载
            if (pkg.getStatus() != PreDownloadPkg.DownloadStatus.COMPLETE && pkg.getStatus() != PreDownloadPkg.DownloadStatus.FAILED) {
                //开始下载此文件
                getDownloader().startDownload(pkg.getDownloadInfo());
                pkg.setStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
            }
        }

        getDownloader().addDownloadListener(this);

        //找出下载器中已经完成且文件存在的任务，同步为完成状态
        boolean needReport = false;
        // Syncs with the downloader: a task it lists as COMPLETE, whose file exists and whose URL
        // is still configured, is marked complete and saved here. One immediate notification then
        // covers all such tasks.
        for (DownloadTaskInfo info : getDownloader().getAllDownloadList()) {
            if (preDownloadPkgs.get(info.url) != null && info.downloadStatus == DownloadStatus.COMPLETE && FileUtil.isFileExist(info.folderPath + "/" + info.fileName)) {
                Logger.debug(TAG, info.fileName + " tkd down complete, and file exist");
                preDownloadPkgs.get(info.url).progress = 100;
                preDownloadPkgs.get(info.url).setStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
                savePkgInfo(preDownloadPkgs.get(info.url));
                needReport = true;
            }
        }

        if (needReport) {
            reckonProgress();
            notifyProgress(true);
        }
    }

    /**
     * Recalculates the average and pushes it to the game at once, without the throttle.
     */
    private void refreshProgress() {
        reckonProgress();
        dataCallBack.onProgressChanged(progress);
    }

    /**
     * 获取预下载信息
     *
     * @return 预下载信息的json
     */
    public String getPreDownloadInfo() {
        String message;
        try {
            JSONObject bgPreDownloadInfo = new JSONObject();
            if (needsDownload()) {
                bgPreDownloadInfo.put("needBgPreDownload", 1);
            } else {
                bgPreDownloadInfo.put("needBgPreDownload", 0);
            }
            bgPreDownloadInfo.put("totalSize", getTotalSize());
            JSONArray fileList = new JSONArray();
            for (Map.Entry<String, PreDownloadPkg> entry : preDownloadPkgs.entrySet()) {
                PreDownloadPkg pkg = entry.getValue();
                fileList.put(pkg.toJson());

            }
            bgPreDownloadInfo.put("fileList", fileList);
            message = bgPreDownloadInfo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            message = "init_BgPreDownloadInfo";
        }
        Logger.debug(TAG, "getBgPreDownload:" + message);
        return message;
    }

    /**
     * 获取预下载信息，还没有预下载列表时从SP缓存中恢复
     *
     * @return 预下载信息的json
     */
    public String getCachedPreDownloadInfo() {
        if (!preDownloadPkgs.isEmpty() || released) {
            return getPreDownloadInfo();
        }

        String message = "init_BgPreDownloadInfo_fromCache";
        try {
            // 从SP恢复预下载列表
            JSONObject cacheInfo = new JSONObject();

            String latestBgPreDownload = PrefStore.getString("latestBgPreDownload", "");
            // No saved list gives {"needBgPreDownload":0}, with no totalSize or fileList.
            if ("".equals(latestBgPreDownload)) {
                cacheInfo.put("needBgPreDownload", 0);

                message = cacheInfo.toString();
                Logger.debug(TAG, "getBgPreDownloadFromCache sp get latestBgPreDownload is empty:" + message);

                return message;
            }

            String[] pkgNames = latestBgPreDownload.split(";");
            boolean needDownload = false;

            long totalSize = 0L;
            JSONArray filesArray = new JSONArray();
            for (int i = 0; i < pkgNames.length; ++i) {
                String jsonStr = PrefStore.getString(pkgNames[i], "");
                // Names with no saved entry are skipped and add nothing to totalSize.
                if ("".equals(jsonStr)) {
                    continue;
                }

                JSONObject obj = new JSONObject(jsonStr);
                // Read through Number so that a size stored as either int or long JSON is
                // accepted.
                long fileSize = ((Number) obj.get("fileSize")).longValue();
                totalSize += fileSize;
                String downloadStatus = (String) obj.get("downloadStatus");
                String md5 = (String) obj.get("md5");
                if (downloadStatus.equalsIgnoreCase(PreDownloadPkg.DownloadStatus.COMPLETE.toString())) {
                    // A COMPLETE entry whose file is no longer in the download directory is
                    // rewritten as FAILED with progress 0.
                    if (FileUtil.isFileExist(AppEnvironment.getDownloadDir() + "/" + pkgNames[i])) {
                        obj.put("progress", 100);
                    } else {
                        downloadStatus = PreDownloadPkg.DownloadStatus.FAILED.toString();
                        obj.put("progress", 0);
                        obj.put("downloadStatus", downloadStatus);
                    }
                }

                // Unlike needsDownload, any entry that is not COMPLETE here, including FAILED,
                // asks for a download if its size is nonzero.
                if (!downloadStatus.equalsIgnoreCase(PreDownloadPkg.DownloadStatus.COMPLETE.toString()) && fileSize != 0) {
                    needDownload = true;
                }
                filesArray.put(obj);
            }

            cacheInfo.put("needBgPreDownload", needDownload ? 1 : 0);
            cacheInfo.put("totalSize", totalSize);
            cacheInfo.put("fileList", filesArray);
            message = cacheInfo.toString();

        } catch (Exception ex) {
            // Any parse or cast error keeps the fallback marker string as the result.
            ex.printStackTrace();
        }

        Logger.debug(TAG, "getBgPreDownloadFromCache:" + message);

        return message;
    }

    /**
     * True when any package is neither COMPLETE nor FAILED; an empty map gives false.
     */
    public boolean hasUnfinishedPkg() {
        for (Map.Entry<String, PreDownloadPkg> entry : preDownloadPkgs.entrySet()) {
            PreDownloadPkg pkg = entry.getValue();
            if (pkg.getStatus() != PreDownloadPkg.DownloadStatus.COMPLETE && pkg.getStatus() != PreDownloadPkg.DownloadStatus.FAILED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when every package is finished. Otherwise it marks downloading as wanted, so a
     * config response may restart the download, and runs DownloadTask after 3 seconds.
     */
    public synchronized void scheduleDownload() {
        if (hasUnfinishedPkg()) {
            DownloadTask task = new DownloadTask();
            downloading = true;
            downloadFuture = scheduler.schedule(task, 3, TimeUnit.SECONDS);
            released = true;
        }
    }

    /**
     * cancel(true) interrupts a running task. stopAllDownloads then runs on the caller's thread
     * either way, even if nothing was scheduled.
     */
    public synchronized void cancelDownload() {
        downloading = false;
        if (downloadFuture != null) {
            downloadFuture.cancel(true);
        }
        stopAllDownloads();
    }

    @Override
    public void onDownloadStatusChanged(DownloadStatus downloadStatus, DownloadTaskInfo info) {
        if (info == null) {
            return;
        }

        if (downloadStatus == null) {
            return;
        }

        PreDownloadPkg pkg = preDownloadPkgs.get(info.url);
        if (pkg == null) {
            // 主动删除 配置已经没有的下载任务
            getDownloader().deleteDownload(info.url);
            Logger.warn(TAG, "task not in mPreDownloadPkgs :" + info.fileName + " deleted. progress: " + info.progress + " url: " + info.url);
            return;
        }

        Logger.info(TAG, "onDownloadStatusChanged :" + info.fileName + " download: " + downloadStatus + "  progress: " + info.progress);

        DownloadErrorDetail errorDetail = info.errorDetail;
        // Empty when the downloader gives no error detail.
        String errorCode = errorDetail != null ? String.valueOf(errorDetail.errCode) : "";

        switch (downloadStatus) {
            // Records CREATED only; the game hears of it through the throttled notification at the
            // end.
            case CREATE:
                Logger.info(TAG, info.fileName + " download create." + info.progress);
                pkg.progress = info.progress;
                pkg.downloadedSize = info.downloadedSize;
                //更新pkg状态
                pkg.setStatus(PreDownloadPkg.DownloadStatus.CREATED);
                break;
            case START:
                Logger.info(TAG, info.fileName + " download start." + info.progress);
                //记录上报轨迹
                pkg.reportProgress.append("_").append(info.progress);
                pkg.reportProgressStat.append("_").append("s");
                pkg.setStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
                pkg.progress = info.progress;
                pkg.downloadedSize = info.downloadedSize;
                refreshProgress();
                StatReporter.report("0",
                        info.fileName,
                        pkg.reportProgress.toString(),
                        pkg.reportProgressStat.toString(),
                        "",
                        errorCode);
                break;
            case PAUSE:
                Logger.info(TAG, info.fileName + " download pause." + info.progress);
                //记录上报轨迹
                pkg.reportProgress.append("_").append(info.progress);
                pkg.reportProgressStat.append("_").append("p");
                pkg.progress = info.progress;
                pkg.downloadedSize = info.downloadedSize;
                pkg.setStatus(PreDownloadPkg.DownloadStatus.PAUSE);
                //更新文件下载进度信息
                savePkgInfo(pkg);
                refreshProgress();
                break;
            case FAILED:
                Logger.error(TAG, info.fileName + " download failed!!!  " + info.progress);
                //记录上报轨迹
                pkg.reportProgress.append("_").append(info.progress);
                pkg.reportProgressStat.append("_").append("f");
                pkg.progress = info.progress;
                pkg.downloadedSize = info.downloadedSize;
                pkg.setStatus(PreDownloadPkg.DownloadStatus.FAILED);
                //失败的文件不再预下载
                preDownloadPkgs.remove(info.url);
                //更新文件下载进度信息
                savePkgInfo(pkg);
                refreshProgress();
                //立即通知游戏
                notifyProgress(true);
                StatReporter.report("0",
                        info.fileName,
                        pkg.reportProgress.toString(),
                        pkg.reportProgressStat.toString(),
                        "",
                        errorCode);
                break;
            case COMPLETE:
                Logger.info(TAG, info.fileName + " download complete. " + info.progress);
                //记录上报轨迹
                pkg.reportProgress.append("_").append(info.progress);
                pkg.reportProgressStat.append("_").append("c");
                pkg.progress = info.progress;
                pkg.downloadedSize = info.downloadedSize;
                // Set to COMPLETE first, then checked. A null or mismatched md5 deletes the file
                // and marks it FAILED, but it stays in the map and so counts as 100 in the
                // average. The report below sends an empty error code in both cases.
                pkg.setStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
                //校验md5，不一致则删除文件并标记为失败
                File pkgFile = new File(pkg.getDownloadInfo().folderPath, pkg.getDownloadInfo().fileName);
                String md5Str = FileUtil.getFileMd5(pkgFile);
                if (md5Str == null || !md5Str.equalsIgnoreCase(pkg.getMd5())) {
                    Logger.debug(TAG, info.fileName + " download complete. but md5 is error,so delete.");
                    pkgFile.delete();
                    pkg.setStatus(PreDownloadPkg.DownloadStatus.FAILED);
                }
                savePkgInfo(pkg);
                refreshProgress();
                //立即通知游戏
                notifyProgress(true);
                StatReporter.report("0",
                        info.fileName,
                        pkg.reportProgress.toString(),
                        pkg.reportProgressStat.toString(),
                        "",
                        "");
                break;
            case PROGRESS:
                //更新pkg状态
                pkg.setStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
                // Repeated reports of the same percentage are ignored.
                if (pkg.progress != info.progress) {
                    Logger.debug(TAG, info.fileName + " download progress: " + info.progress);

                    int realProgress = info.progress;
                    // Samples the report trail: a value is recorded when it is a multiple of 10 or
                    // more than 10 above the last sampled value. With the last at 20, 25 is
                    // skipped, 30 is recorded, and 41 after that is recorded because it is above
                    // 40.
                    if (((realProgress % 10) == 0) || (realProgress > (pkg.lastReportProgress + 10))) {
                        pkg.lastReportProgress = realProgress;
                        //记录上报轨迹
                        pkg.reportProgress.append("_").append(info.progress);
                        pkg.reportProgressStat.append("_").append("d");
                    }
                    pkg.progress = info.progress;
                    pkg.downloadedSize = info.downloadedSize;
                    refreshProgress();
                    //更新文件下载进度信息
                    savePkgInfo(pkg);
                    Logger.debug(TAG, pkg.getDownloadInfo().fileName + "  mReportProgress : " + pkg.reportProgress.toString());
                    Logger.debug(TAG, pkg.getDownloadInfo().fileName + "  mReportProgressStat : " + pkg.reportProgressStat.toString());
                }
                break;
            default:
                break;
        }

        // Throttled: right after an immediate notification in the same call, this one falls inside
        // the 1-second window and is dropped.
        notifyProgress(false);
    }
}
