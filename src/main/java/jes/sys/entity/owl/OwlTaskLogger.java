/*
 * Holds one task run's log record on top of the key fields from OwlTaskLoggerKey: run status,
 * begin and end times, failure count, server name and an error message. The error message can only
 * be stored through setErrorMsg, and the full constructor uses it too, so the field never holds
 * more than 3000 characters.
 */
package jes.sys.entity.owl;

import jes.utils.StringUtil;

public class OwlTaskLogger extends OwlTaskLoggerKey {
	/**
	 * 运行状态
	 */
	private String runStatus;
	/**
	 * 开始时间
	 */
	private String beginTime;
	/**
	 * 结束时间
	 */
	private String endTime;

	/**
	 * 任务执行失败的错误信息，最多保留3000个字符
	 */
	private String errorMsg;

	/**
	 * Number of failed attempts; it stays 0 unless setFailTimes is called.
	 */
	private int failTimes;

	private String serverName;

	public OwlTaskLogger() {
		super();
	}

	public OwlTaskLogger(String jobId, String taskId, String dataDate) {
		super(jobId, taskId, dataDate);
	}

	public OwlTaskLogger(String jobId, String taskId, String dataDate,
			String runStatus, String beginTime, String endTime,
			String errorMessage) {
		super(jobId, taskId, dataDate);
		this.runStatus = runStatus;
		this.beginTime = beginTime;
		this.endTime = endTime;
		// Goes through the setter rather than assigning the field, so values passed to the
		// constructor get the same 3000-character cap.
		setErrorMsg(errorMessage);
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getFailTimes() {
		return failTimes;
	}

	public void setFailTimes(int failTimes) {
		this.failTimes = failTimes;
	}

	public String getRunStatus() {
		return runStatus;
	}

	public void setRunStatus(String runStatus) {
		this.runStatus = runStatus;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMessage) {
		// Null is stored as null and never reaches StringUtil.safeCut.
		if (errorMessage == null) {
			this.errorMsg = null;
		} else {
			this.errorMsg = StringUtil.safeCut(errorMessage, 3000);
		}
	}

}
