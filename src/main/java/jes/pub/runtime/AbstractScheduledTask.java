package jes.pub.runtime;

import jes.tools.EasyMap;
import jes.tools.frequence.FrequenceType;

/**
 * 平台调度的任务: 数据日期为 今天+offsetDay, 到 startTime(HH:mm) 且该数据日期未运行过时由调度器运行
 */
public abstract class AbstractScheduledTask {
	/** 任务标识 */
	private String taskId;
	/** 数据日期相对今天的偏移天数 */
	private int offsetDay;
	/** 开始时间 HH:mm */
	private String startTime;
	/** 指定运行的服务器, 空为任意服务器 */
	private String serverName;
	/** 频度 */
	private FrequenceType frequenceType;
	/** 当前状态 */
	private volatile TaskStatus status = TaskStatus.waiting;

	/** 运行数据日期为 dataDate 的任务 */
	public abstract ScheduledTaskResult runTask(String dataDate) throws Throwable;

	/** 数据日期为 dataDate 的任务是否已运行过 */
	public abstract boolean checkRunned(String dataDate) throws Throwable;

	/** 记录运行结果 */
	public abstract void wirteLogger(String dataDate, ScheduledTaskResult result) throws Throwable;

	/** 数据日期为 dataDate 的任务的出错信息 */
	public abstract EasyMap<String, String> checkErrorInfo(String dataDate) throws Throwable;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public int getOffsetDay() {
		return offsetDay;
	}

	public void setOffsetDay(int offsetDay) {
		this.offsetDay = offsetDay;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public FrequenceType getFrequenceType() {
		return frequenceType;
	}

	public void setFrequenceType(FrequenceType frequenceType) {
		this.frequenceType = frequenceType;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}
}
