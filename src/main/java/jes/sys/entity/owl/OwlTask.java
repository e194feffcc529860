/*
 * Carries the settings of one task in a job as plain properties, with no logic or validation.
 * OwlRuntimeJob uses taskId to find the task's log row, taskType to pick an implementation from
 * AbstractTaskFactory, and taskOrder to choose between queuing the task in parallel and running it
 * in sequence. The whole object is passed to the task's owlRunTask.
 */
package jes.sys.entity.owl;

public class OwlTask {

    /**
     * Together with the job id and the data date, keys the task's log row.
     */
    private String taskId;
    private String taskName;
    /**
     * Passed to AbstractTaskFactory.createTask to choose the implementation that runs this task.
     */
    private String taskType;
    private String checkFlagType;
    private String ftpServerId;
    private String localDir;
    private String fileFlagName;
    private String dbSourceId;
    private String dbFlagSql;
    private String fileName;
    private String dbSql;
    private String clearDataSql;
    private String targetTable;
    /**
     * Kept as a string; nothing here parses or checks it.
     */
    private String timeOut;
    private String configInfo;
    /**
     * A 0 puts the task in the group queued on worker threads, and any other value runs it in the
     * job's own thread. Because the field is an int, an order that was never set is 0.
     */
    private int taskOrder;
    /**
     * An int, so it is 0 when never set.
     */
    private int retryTimes;

    private String serverName;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public int getTaskOrder() {
        return taskOrder;
    }

    public void setTaskOrder(int taskOrder) {
        this.taskOrder = taskOrder;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getCheckFlagType() {
        return checkFlagType;
    }

    public void setCheckFlagType(String checkFlagType) {
        this.checkFlagType = checkFlagType;
    }

    public String getFtpServerId() {
        return ftpServerId;
    }

    public void setFtpServerId(String ftpServerId) {
        this.ftpServerId = ftpServerId;
    }

    public String getLocalDir() {
        return localDir;
    }

    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }

    public String getFileFlagName() {
        return fileFlagName;
    }

    public void setFileFlagName(String fileFlagName) {
        this.fileFlagName = fileFlagName;
    }

    public String getDbSourceId() {
        return dbSourceId;
    }

    public void setDbSourceId(String dbSourceId) {
        this.dbSourceId = dbSourceId;
    }

    public String getDbFlagSql() {
        return dbFlagSql;
    }

    public void setDbFlagSql(String dbFlagSql) {
        this.dbFlagSql = dbFlagSql;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDbSql() {
        return dbSql;
    }

    public void setDbSql(String dbSql) {
        this.dbSql = dbSql;
    }

    public String getClearDataSql() {
        return clearDataSql;
    }

    public void setClearDataSql(String clearDataSql) {
        this.clearDataSql = clearDataSql;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    public String getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }

    public String getConfigInfo() {
        return configInfo;
    }

    public void setConfigInfo(String configInfo) {
        this.configInfo = configInfo;
    }

}
