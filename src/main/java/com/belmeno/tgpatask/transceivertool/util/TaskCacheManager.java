/*
 * Mirrors a map of pending probe tasks, keyed by task id in insertion order, to a JSON file so the
 * tasks survive a restart. init() must run first: it fixes the file path from the app's external
 * files dir and reloads the map. Until init() has run, save() writes nothing, and adds and deletes
 * live in memory only. Every add, and every delete that removes something, rewrites the whole
 * file, and all public methods lock on the instance.
 */
package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.json.TaskConfigSub;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The probe tasks received and not yet run, kept in a file under the external files dir
 * ({"<taskid>":{"taskid","name","msg"}}), so that a new process can run what an earlier one left.
 */
public class TaskCacheManager {
    private static final String TAG = "ENQSDK";
    private static final String CACHE_FILE = "ENQSDK/.taskcache";

    private final LinkedHashMap<String, TaskConfigSub> taskCache = new LinkedHashMap<>();
    private String cachePath = null;

    private static class TaskCacheManagerInstance {
        private static final TaskCacheManager INSTANCE = new TaskCacheManager();
    }

    private TaskCacheManager() {
    }

    public static TaskCacheManager getInstance() {
        return TaskCacheManagerInstance.INSTANCE;
    }

    public synchronized void init() {
        cachePath = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), CACHE_FILE);
        // Clearing first makes a repeated init() reflect only the file's contents.
        taskCache.clear();
        if (!FileUtil.checkFileExists(cachePath)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(FileUtil.getStringFromFile(cachePath));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                taskCache.put(id, TaskConfigSub.parseJson(json.getJSONObject(id)));
            }
            LogUtil.i(TAG, "task cache loaded:" + taskCache.keySet());
        } catch (Exception e) {
            LogUtil.e(TAG, "load task cache failed:" + e.toString());
        }
    }

    public synchronized void addTaskCache(String id, TaskConfigSub sub) {
        // An existing id is replaced and keeps its original position in the LinkedHashMap.
        taskCache.put(id, sub);
        save();
    }

    public synchronized void delTask(String id) {
        // The file is rewritten only when the id was actually present.
        if (taskCache.remove(id) != null) {
            save();
        }
    }

    public synchronized ArrayList<TaskConfigSub> getAllTask() {
        // This returns a copy, so callers can iterate over it while tasks are added or deleted.
        return new ArrayList<>(taskCache.values());
    }

    /**
     * save() runs only from synchronized methods, so the map cannot change while it is being
     * serialized.
     */
    private void save() {
        if (cachePath == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            for (String id : taskCache.keySet()) {
                json.put(id, taskCache.get(id).toJson());
            }
            FileUtil.createFile(cachePath);
            FileUtil.saveFile(cachePath, json.toString());
        } catch (Exception e) {
            LogUtil.e(TAG, "save task cache failed:" + e.toString());
        }
    }
}
