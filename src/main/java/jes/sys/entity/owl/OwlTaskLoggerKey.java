package jes.sys.entity.owl;

public class OwlTaskLoggerKey {
	private String jobId;

	private String taskId;

	private String dataDate;

	public OwlTaskLoggerKey() {
	}

	public OwlTaskLoggerKey(String jobId, String taskId, String dataDate) {
		this.jobId = jobId;
		this.taskId = taskId;
		this.dataDate = dataDate;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getDataDate() {
		return dataDate;
	}

	public void setDataDate(String dataDate) {
		this.dataDate = dataDate;
	}

}
