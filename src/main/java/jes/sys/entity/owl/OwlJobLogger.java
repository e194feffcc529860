package jes.sys.entity.owl;

public class OwlJobLogger extends OwlLoggerKey {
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
	 * 心跳时间
	 */
	private String heartTime;

	/**
	 * 流程当前进度说明
	 */
	private String taskId;

	/**
	 * 执行线程名
	 */
	private String threadName;

	/**
	 * 执行服务器
	 */
	private String serverName;

	/**
	 * 计划开始日期(仅流程日历使用)
	 */
	private String preBeginTime;

	/**
	 * 是否已运行(仅流程日历使用)
	 */
	private String isRun;

	public OwlJobLogger() {
		super();
	}

	public OwlJobLogger(String jobId, String dataDate) {
		super(jobId, dataDate);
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

	public String getHeartTime() {
		return heartTime;
	}

	public void setHeartTime(String heartTime) {
		this.heartTime = heartTime;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getPreBeginTime() {
		return preBeginTime;
	}

	public void setPreBeginTime(String preBeginTime) {
		this.preBeginTime = preBeginTime;
	}

	public String getIsRun() {
		return isRun;
	}

	public void setIsRun(String isRun) {
		this.isRun = isRun;
	}

}
