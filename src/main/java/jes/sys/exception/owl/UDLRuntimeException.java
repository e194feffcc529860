/*
 * Unchecked exception whose message wraps the given detail in fixed text telling the user to
 * contact the system administrator.
 */
package jes.sys.exception.owl;

public class UDLRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -1533308882276311618L;

	public UDLRuntimeException(String message) {
		super("系统遇到不能处理的错误: " + message
				+ ", 这种错误通常由由非法数据或 系统基础配置有误 或运行环境异常 "
				+ " 造成,请联系 系统管理员.");
	}

}
