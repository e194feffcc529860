// Pentaho Kettle 的替身（此处没有任何仓库提供 Kettle），按 jes.sys.commons.imp.owl.KettleJobTask 的调用编写。
package org.pentaho.di.core;

/**
 * Kettle 运行环境：作业文件须在 init() 之后才能加载。
 */
public class KettleEnvironment {
	private static volatile boolean initialized = false;

	public static synchronized void init() {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
