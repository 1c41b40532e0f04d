/*
 * Runs each url's download on a worker from the fixed pool and keeps its live state in a
 * DownloadTaskInfo that getAllDownloadList hands out directly. Ownership is the central rule.
 * startDownload stores a fresh Runnable in Task.run, and pause or delete clears that field. The
 * worker compares run with itself (me) before each reported step, inside the read loop and before
 * finishing, so a superseded worker returns without touching the state. Listeners hear about
 * changes on whichever thread made them.
 */
package com.tencent.tkd.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The downloader: tasks keyed by url, run on a fixed pool of maxDownloadCountSameTime threads.
 * A task writes to DL_FILE_PREFIX + fileName + DL_FILE_SUFFIX and renames it to fileName when
 * done; a partial file left by a pause is resumed with a Range request.
 */
@NotProguard
public final class TkdDownload implements ITkdDownloader {

    private static final String TAG = DownloadConst.BASE_TAG + "TkdDownload";

    private final Context context;
    private final TkdDownloaderConfig config;
    private final ExecutorService pool;
    /**
     * The map is insertion-ordered, so the task list comes back in the order urls were first
     * started; it is guarded by the instance lock.
     */
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    /**
     * Copy-on-write, so report() can iterate on worker threads without locking while listeners are
     * added or removed.
     */
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    private static final class Task {
        DownloadInfo info;
        final DownloadTaskInfo state = new DownloadTaskInfo();
        /** The worker run owning the task, null when idle; a run that lost it stops silently. */
        volatile Runnable run;

        Task(DownloadInfo info, String folderPath) {
            take(info, folderPath);
        }

        /** Takes the info of the latest startDownload for the task's url. */
        void take(DownloadInfo info, String folderPath) {
            this.info = info;
            state.url = info.url;
            state.fileName = info.fileName;
            state.folderPath = folderPath;
        }

        File tempFile() {
            return new File(state.folderPath, DownloadConst.DL_FILE_PREFIX + state.fileName + DownloadConst.DL_FILE_SUFFIX);
        }

        File file() {
            return new File(state.folderPath, state.fileName);
        }
    }

    private TkdDownload(Context context, TkdDownloaderConfig config) {
        this.context = context;
        this.config = config;
        // The fixed size caps concurrent downloads; further starts wait in the pool's queue until
        // a thread frees up.
        this.pool = Executors.newFixedThreadPool(config.maxDownloadCountSameTime);
    }

    public static ITkdDownloader downloader(Context context, TkdDownloaderConfig config) {
        return new TkdDownload(context, config);
    }

    /**
     * A new url reports CREATE; a queued or running task is left alone, any other runs again
     * with the info given now.
     */
    @Override
    public synchronized void startDownload(DownloadInfo info) {
        Task task = tasks.get(info.url);
        // A set run means the task is queued or running, so a repeated start is ignored instead of
        // starting a second worker.
        if (task != null && task.run != null) {
            return;
        }
        String folder = info.folderPath;
        if (folder == null) {
            // Without a folder, the file goes to DEFAULT_DOWNLOAD_FOLDER under the app's external
            // files dir.
            folder = new File(context.getExternalFilesDir(null), DownloadConst.DEFAULT_DOWNLOAD_FOLDER).getPath();
        }
        // CREATE is reported only the first time a url is started. A restart after pause, failure
        // or completion reuses the Task, so its state and any temp file carry over.
        if (task == null) {
            task = new Task(info, folder);
            tasks.put(info.url, task);
            task.state.downloadStatus = DownloadStatus.CREATE;
            report(DownloadStatus.CREATE, task.state);
        } else {
            task.take(info, folder);
        }
        final Task t = task;
        // Each start creates a new Runnable identity; download() receives it as me to check
        // ownership.
        t.run = new Runnable() {
            @Override
            public void run() {
                download(t, this);
            }
        };
        // This is called under the lock but only enqueues the Runnable; the download itself runs
        // later on a pool thread.
        pool.execute(t.run);
    }

    @Override
    public synchronized void pauseDownload(String url) {
        Task t = tasks.get(url);
        if (t == null || t.run == null) {
            return;
        }
        // Clearing run is the whole pause. The worker stops at its next check and keeps the temp
        // file for a later Range resume.
        t.run = null;
        t.state.downloadStatus = DownloadStatus.PAUSE;
        report(DownloadStatus.PAUSE, t.state);
    }

    @Override
    public synchronized void deleteDownload(String url) {
        // Delete reports no status; since the worker also loses ownership here, listeners hear
        // nothing further about the url.
        Task t = tasks.remove(url);
        if (t == null) {
            return;
        }
        t.run = null;
        // Both the partial and the finished file are removed, so a later start of the url begins
        // from zero with CREATE.
        t.tempFile().delete();
        t.file().delete();
    }

    @Override
    public synchronized List<DownloadTaskInfo> getAllDownloadList() {
        List<DownloadTaskInfo> list = new ArrayList<>();
        for (Task t : tasks.values()) {
            // These are the live state objects, not snapshots, so callers see later updates.
            list.add(t.state);
        }
        return list;
    }

    @Override
    public void addDownloadListener(DownloadListener listener) {
        // A listener that is already present is not added a second time.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeDownloadListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run on the caller's thread: the worker for START, PROGRESS and final states, and
     * the caller of start or pause while that caller holds the downloader's lock.
     */
    private void report(DownloadStatus status, DownloadTaskInfo info) {
        for (DownloadListener listener : listeners) {
            listener.onDownloadStatusChanged(status, info);
        }
    }

    /** Reports a state of the worker run me, unless pause or delete took the task from it. */
    private boolean step(Task t, Runnable me, DownloadStatus status) {
        // A worker that no longer owns the task reports nothing, and the false return tells it to
        // stop.
        if (t.run != me) {
            return false;
        }
        t.state.downloadStatus = status;
        report(status, t.state);
        return true;
    }

    /** Ends the worker run me: COMPLETE renames the temp file first (a failed rename is FAILED -1). */
    private void finish(Task t, Runnable me, DownloadStatus status, int errCode) {
        // The ownership check, the release of run and the rename happen together under the lock,
        // so pause, delete or a new start cannot interleave with them.
        synchronized (this) {
            if (t.run != me) {
                return;
            }
            t.run = null;
            // A failed rename onto fileName turns the result into FAILED with errCode -1.
            if (status == DownloadStatus.COMPLETE && !t.tempFile().renameTo(t.file())) {
                status = DownloadStatus.FAILED;
                errCode = -1;
            }
            // errorDetail is set only for FAILED, so a COMPLETE or PAUSE clears any older error.
            t.state.errorDetail = status == DownloadStatus.FAILED ? new DownloadErrorDetail(errCode) : null;
            t.state.downloadStatus = status;
        }
        Log.i(TAG, t.state.fileName + " " + status + (status == DownloadStatus.FAILED ? " errCode=" + errCode : ""));
        // Listeners are called after the lock is released, so they do not block start, pause or
        // delete.
        report(status, t.state);
    }

    private boolean isMobileNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        // Only TYPE_MOBILE counts as cellular; no active network at all counts as not cellular.
        return active != null && active.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private void download(Task t, Runnable me) {
        // A cellular hold ends the run as PAUSE through finish. The task becomes idle, and a later
        // startDownload retries it.
        if (!t.info.isMobileCanDownload && isMobileNetwork()) {
            Log.i(TAG, t.state.fileName + " held: cellular network");
            finish(t, me, DownloadStatus.PAUSE, 0);
            return;
        }
        // Clears the error of an earlier failed run before START is reported.
        t.state.errorDetail = null;
        if (!step(t, me, DownloadStatus.START)) {
            return;
        }
        File temp = t.tempFile();
        HttpURLConnection conn = null;
        try {
            // The result of mkdirs is ignored; a folder that still does not exist surfaces as an
            // IOException when the temp file is opened.
            temp.getParentFile().mkdirs();
            // The temp file's length is the resume point. It is 0 when the file does not exist,
            // which sends a plain GET.
            long done = temp.length();
            String url = t.info.url;
            int redirects = 0;
            int code;
            while (true) {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are followed by hand, so Range is sent again on every hop and each hop
                // is counted against maxRedirectedTimes.
                conn.setInstanceFollowRedirects(false);
                if (done > 0) {
                    conn.setRequestProperty("Range", "bytes=" + done + "-");
                }
                code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                // A 3xx reply without Location is treated as final and fails below with its own
                // code.
                if (code / 100 != 3 || location == null) {
                    break;
                }
                conn.disconnect();
                // For example, with maxRedirectedTimes 3 the fourth redirect fails with that
                // redirect's 3xx code.
                if (++redirects > config.maxRedirectedTimes) {
                    finish(t, me, DownloadStatus.FAILED, code);
                    return;
                }
                url = new URL(new URL(url), location).toString();
            }
            // Any other final status fails with that status as errCode, for example 404, or 416
            // when the Range starts at or past the end of the file.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                finish(t, me, DownloadStatus.FAILED, code);
                return;
            }
            // A 200 reply to a Range request carries the whole file, so counting restarts at 0 and
            // the temp file is overwritten rather than appended.
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0;
            }
            t.state.downloadedSize = done;
            long length = conn.getContentLengthLong();
            // On a 206 reply, Content-Length counts only the remaining bytes, so 40000 resumed
            // bytes plus 60000 gives 100000. Without a length, the declared fileSize is used
            // instead.
            long total = length >= 0 ? done + length : t.info.fileSize;
            OutputStream out;
            synchronized (this) {
                // a delete while the reply was on its way must not leave a new temp file
                if (t.run != me) {
                    return;
                }
                // Opened in append mode when resuming from done > 0, otherwise the temp file is
                // truncated.
                out = new FileOutputStream(temp, done > 0);
            }
            // The resources clause closes both streams on every exit, including the silent returns
            // after ownership is lost.
            try (out; InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked for each chunk, so a pause or delete stops the worker within one 8
                    // KiB read.
                    if (t.run != me) {
                        return;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    t.state.downloadedSize = done;
                    // For example, 25000 of 100000 bytes gives 25. The value is capped at 100 if
                    // more bytes arrive than expected, and stays 0 when the size is unknown.
                    int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                    // PROGRESS is reported only when the whole-number percent changes, so at most
                    // about 100 times per run.
                    if (percent != t.state.progress) {
                        t.state.progress = percent;
                        if (!step(t, me, DownloadStatus.PROGRESS)) {
                            return;
                        }
                    }
                }
            }
            // Set to 100 so a download of unknown size still ends at 100.
            t.state.progress = 100;
            finish(t, me, DownloadStatus.COMPLETE, 0);
        } catch (IOException e) {
            Log.e(TAG, t.state.fileName + " download error: " + e);
            // Any I/O error, including a read timeout, ends as FAILED with -1; the partial temp
            // file stays for a later resume.
            finish(t, me, DownloadStatus.FAILED, -1);
        } finally {
            if (conn != null) {
                // Runs on every path, after the inner try has closed the streams.
                conn.disconnect();
            }
        }
    }

}
