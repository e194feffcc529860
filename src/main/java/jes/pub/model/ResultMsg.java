package jes.pub.model;

/**
 * 通用执行结果: 是否成功及附带的消息
 */
public class ResultMsg {
	private boolean success;
	private Object message;

	public ResultMsg() {
	}

	public ResultMsg(boolean success, Object message) {
		this.success = success;
		this.message = message;
	}

	/** 无消息的失败结果 */
	public static ResultMsg getFailureOnly() {
		return new ResultMsg(false, null);
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getMessage() {
		return message;
	}

	public void setMessage(Object message) {
		this.message = message;
	}
}
