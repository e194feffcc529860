package jes.pub.runtime;

/**
 * 元数据(表名、字段等)定义缺失或错误时的运行时异常
 */
public class JesMetaDataDefineException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JesMetaDataDefineException(String message) {
		super(message);
	}
}
