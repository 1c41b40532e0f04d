/*
 * Serves as the base for command tasks that share one lifecycle held in status and errorCode.
 * Subclasses supply executeTask and checkParamValid. checkParamResult, checkState and
 * checkExecuteNum each set a failure status and error code and return false, so a caller can stop
 * at the first false. reportResult sends type and the result map once a task has left the active
 * states, then marks it UPLOAD.
 */
package com.belmeno.tgpatask.transceivertool.command;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

abstract public class TNetCommandTask {

    public final String tag = "ENQSDK";

    /**
     * status and errorCode hold integer keys from TaskStatus and ErrorCode rather than enum
     * constants, so every comparison goes through getKey().
     */
    public int status = TaskStatus.TODO.getKey();

    public long taskID = 0;

    public String name = "";
    public String type = "";
    public HashMap<String, String> data = null;
    public HashMap<String, String> result = null;

    public int executeCount = 0;

    public int errorCode = ErrorCode.SUCCESS.getKey();
    public String taskScene = "";


    public abstract void executeTask();

    /**
     * check param validation from the task
     *
     * @return true is success, false is fail
     */

    abstract public boolean checkParamValid();

    /**
     * check whether the task params are valid
     *
     * @return true is success, false is fail
     */
    public boolean checkParamResult() {
        if (!checkParamValid()) {
            LogUtil.e(tag, String.format(Locale.getDefault(), "TaskId=%d Failed: checkParamValid false", taskID));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            return false;
        }
        return true;
    }

    /**
     * Report task result
     */
    public void reportResult() {
        LogUtil.i(tag, "report status=" + status);
        if (status == TaskStatus.UPLOAD.getKey() ||
                status == TaskStatus.REDO.getKey() ||
                status == TaskStatus.DOING.getKey() ||
                status == TaskStatus.TODO.getKey()) {
        } else {
            ReportBase.getInstance().report2Tdm(type, result);
            status = TaskStatus.UPLOAD.getKey();
        }
    }

    /**
     * check and set the state
     *
     * @return true is success, false is fail
     */
    public boolean checkState() {
        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if (status == TaskStatus.DOING.getKey() || status == TaskStatus.REDO.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else {
            LogUtil.e(tag, String.format(Locale.getDefault(), "TaskId=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return false;
        }
        return true;
    }

    /**
     * count the execution and discard the task after 3 runs
     *
     * @return true is success, false is fail
     */
    public boolean checkExecuteNum() {
        // The counter is raised before the comparison. With a limit of N, calls 1 to N return true
        // and call N+1 sets DISCARD.
        executeCount++;
        if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
            LogUtil.e(tag, String.format(Locale.getDefault(), "TaskId=%d Discard: it has run 3 times", taskID));
            status = TaskStatus.DISCARD.getKey();
            errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
            return false;
        }
        return true;
    }
}
