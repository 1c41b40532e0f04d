package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
    private static final String TAG = "ENQSDK";

    /**
     * @return the app's external files dir, or its files dir when there is no external storage
     */
    public static String getExFileDir(Context context) {
        // getExternalFilesDir gives null when shared storage is not available.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static boolean checkFileExists(String path) {
        // True only for a regular file. A folder or a missing path gives false.
        return new File(path).isFile();
    }

    /**
     * @return the file's text, or null when it can't be read
     */
    public static String getStringFromFile(String path) {
        try {
            // The whole file is read into memory at once.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.e(TAG, "read file failed:" + e.toString());
            return null;
        }
    }

    /**
     * Replaces the file's content with text.
     */
    public static boolean saveFile(String path, String text) {
        // The stream truncates an existing file. A missing file is created, but its folders are
        // not.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "save file failed:" + e.toString());
            return false;
        }
    }

    /**
     * Creates the file, and its parent folders, when missing.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // createNewFile gives false for an existing path. isFile then counts an existing file
            // as success and a folder of that name as failure.
            return file.createNewFile() || file.isFile();
        } catch (IOException e) {
            LogUtil.e(TAG, "create file failed:" + e.toString());
            return false;
        }
    }
}
