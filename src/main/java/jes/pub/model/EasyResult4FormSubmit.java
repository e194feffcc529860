package jes.pub.model;

/**
 * 表单提交的返回结果, 以 JSON 形式交给页面: success 和 message
 */
public class EasyResult4FormSubmit {
	private final boolean success;
	private final String message;

	public EasyResult4FormSubmit(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
