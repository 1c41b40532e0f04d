/*
 * Reads this process's CPU and RES columns from the shell command top. mEnable is a bit set: 0x10
 * marks the CPU column as readable (API 26 and up), 0x1 marks RES (API 29 and up). init(true) runs
 * top once and finds each column's index from the header row, clearing the bit of any column it
 * cannot find. GetInfoByTopCmd() then runs top filtered by this pid and returns the values at
 * those indexes as a (cpu, res) Pair, or null. getInstance() lazily creates one shared instance.
 */
package com.valneria.gpm.apm;

import android.os.Build;

import com.valneria.gpm.utils.GPMLogger;
import com.valneria.gpm.utils.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TopCommandMgr {

    private static TopCommandMgr sTopCommandMgr = null;
    /**
     * Column index of the CPU value in a split top row; -1 until findIndex() finds it.
     */
    private int mCpuIdx;
    private int mResIdx;
    /**
     * Zero means disabled; GetInfoByTopCmd() then returns null at once.
     */
    private int mEnable = 0;

    public boolean isEnable() {
        return mEnable != 0;
    }

    public static TopCommandMgr getInstance() {
        if (sTopCommandMgr == null)
            sTopCommandMgr = new TopCommandMgr();
        return sTopCommandMgr;
    }

    private TopCommandMgr() {
        mCpuIdx = -1;
        mResIdx = -1;

        // Below API 26 no bit is set, so the instance stays disabled.
        if (Build.VERSION.SDK_INT < 26) return;

        mEnable |= 0x10;

        if (Build.VERSION.SDK_INT >= 29) {
            mEnable |= 0x1;
        }
    }

    /**
     * Must be called with true before GetInfoByTopCmd(), since only findIndex() sets the column
     * indexes; false clears both bits.
     */
    public void init(boolean enable){
        if(!enable){
            mEnable = 0;
        }else {
            findIndex();
        }
    }

    private void findIndex() {
        String s = "top -n 1";
        BufferedReader stdout = null;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[]{"sh", "-c", s});
            stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line; (line = stdout.readLine()) != null; ) {
                line = line.trim();
                if (line.length() == 0) continue;
                // The header row is the first line containing "pid"; cutting it there lines its
                // tokens up with data rows that start with the pid.
                int idx = line.toLowerCase().indexOf("pid");
                if (idx != -1) {
                    // Splitting on runs of spaces gives token positions that match the same split
                    // done on data rows in GetInfoByTopCmd().
                    String[] info = line.substring(idx).split(" +");
                    if (info == null) continue;
                    for (int i = 0; i < info.length; i++) {
                        if (info[i].toLowerCase().contains("cpu")) {
                            // A header token starting with 's' also covers the state column,
                            // so the cpu value sits one column further
                            if (info[i].toLowerCase().charAt(0) == 's')
                                mCpuIdx = i + 1;
                            else
                                mCpuIdx = i;
                        } else if (info[i].toLowerCase().contains("res")) {
                            mResIdx = i;
                        }
                    }
                    // Only the first header row is parsed; later lines are never read.
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            GPMLogger.e("CPU ERROR: " + e.getMessage());
        } finally {
            if (stdout != null) {
                try {
                    stdout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // ends the shell and closes its other pipes
            if (p != null) {
                p.destroy();
            }
        }

        // Masks keep only the other column's bit: on API 29 mEnable is 0x11, a missing CPU column
        // leaves 0x1, and if RES is missing too the next mask leaves 0.
        if (mCpuIdx == -1) {
            GPMLogger.i("failed to get cpu%");
            mEnable &= 0x1;
        }

        if (mResIdx == -1) {
            GPMLogger.i("failed to get res%");
            mEnable &= 0x10;
        }
    }

    public Pair<String, String> GetInfoByTopCmd() {

        if (mEnable == 0) {
            return null;
        }

        // grep matches the pid anywhere in a line, so the loop below still checks the first
        // column.
        String s = "top -n 1|grep " + android.os.Process.myPid();
        BufferedReader stdout = null;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[]{"sh", "-c", s});
            stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line; (line = stdout.readLine()) != null; ) {
                line = line.trim();
                if (line.length() != 0) {
                    // Skips lines that do not begin with a digit, since only process rows start
                    // with a pid.
                    if (line.charAt(0) < '0' || line.charAt(0) > '9') continue;
                    String[] info = line.split(" +");
                    // Keeps only the row whose first token is exactly this pid, not rows where the
                    // number merely appears in another column.
                    if (info != null && info[0].equals(Integer.toString(android.os.Process.myPid()))) {
                        // A column is read only if its bit is still set and the row has enough
                        // tokens; otherwise its value is the empty string.
                        String cpu = ((mEnable & 0x10) != 0 && mCpuIdx < info.length) ? info[mCpuIdx] : "";
                        String res = ((mEnable & 0x1) != 0 && mResIdx < info.length) ? info[mResIdx] : "";
                        // Returns a Pair if at least one value was read; if both are empty the
                        // matching row yields null.
                        if (!cpu.equals("") || !res.equals("")) {
                            return new Pair<>(cpu, res);
                        }
                        else {
                            return null;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            GPMLogger.e("TOP command ERROR: " + e.getMessage());
        } finally {
            if (stdout != null) {
                try {
                    stdout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // ends the shell and closes its other pipes
            if (p != null) {
                p.destroy();
            }
        }
        // Reached when no row matched this pid or the command failed with an IOException.
        return null;
    }

}
