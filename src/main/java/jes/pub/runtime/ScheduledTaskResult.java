package jes.pub.runtime;

/**
 * 调度任务(或其检查步骤)的运行结果
 */
public class ScheduledTaskResult {
	private boolean success;
	private String message;

	public boolean isSuccess() {
		return success;
	}

	/** 设置是否成功, 返回自身以便连写 */
	public ScheduledTaskResult setSuccess(boolean success) {
		this.success = success;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
