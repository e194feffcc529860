package jes.pub.runtime;

/**
 * 程序或配置错误引起的运行时异常
 */
public class JesDebugException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JesDebugException(String message) {
		super(message);
	}
}
