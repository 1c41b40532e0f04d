/*
 * Static file helpers: an existence check that rejects folders, a streamed MD5 and a flat folder
 * size.
 */
package com.belmeno.tgpa.bgdownload.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtil {

    public static boolean isFileExist(String path) {
        return new File(path).isFile();
    }

    /**
     * Lower-case hex md5 of the file, null when it can't be read.
     */
    public static String getFileMd5(File file) {
        // Any failure, whether a missing file or a read error, ends in the catch and yields null.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two hex digits per byte, zero-padded, so a result is always 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Bytes of the files in the folder.
     */
    public static long getDirSize(File dir) {
        long size = 0L;
        // Null when dir is not a folder or can't be listed, which gives size 0.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only files directly inside count; subfolders are not descended into.
                if (file.isFile()) {
                    size += file.length();
                }
            }
        }
        return size;
    }
}
