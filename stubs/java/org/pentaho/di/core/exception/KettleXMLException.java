// Pentaho Kettle 的替身(此处没有任何仓库提供 Kettle), 按 jes.sys.commons.imp.owl.KettleJobTask 的调用编写
package org.pentaho.di.core.exception;

/**
 * 作业文件不存在或无法解析时抛出
 */
public class KettleXMLException extends Exception {
	private static final long serialVersionUID = 1L;

	public KettleXMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
