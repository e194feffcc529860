// Pentaho Kettle 的替身(此处没有任何仓库提供 Kettle), 按 jes.sys.commons.imp.owl.KettleJobTask 的调用编写
package org.pentaho.di.core;

/**
 * 作业运行结果: 退出码 0 表示成功
 */
public class Result {
	private int exitStatus;

	public int getExitStatus() {
		return exitStatus;
	}

	public void setExitStatus(int exitStatus) {
		this.exitStatus = exitStatus;
	}
}
