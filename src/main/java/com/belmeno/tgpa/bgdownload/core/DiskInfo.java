/*
 * Reports the usable bytes on the volume of the pre-download folder through one shared instance;
 * getDownloadDir creates the folder first if it is missing.
 */
package com.belmeno.tgpa.bgdownload.core;

import com.belmeno.tgpa.bgdownload.util.AppEnvironment;

import java.io.File;

public class DiskInfo {

    private static final DiskInfo instance = new DiskInfo();

    public static DiskInfo getInstance() {
        return instance;
    }

    /**
     * Usable bytes where the download folder is.
     */
    public long getAvailableSize() {
        return new File(AppEnvironment.getDownloadDir()).getUsableSpace();
    }
}
