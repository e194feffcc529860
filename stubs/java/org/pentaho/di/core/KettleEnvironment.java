// Pentaho Kettle 的替身(此处没有任何仓库提供 Kettle), 按 jes.sys.commons.imp.owl.KettleJobTask 的调用编写
package org.pentaho.di.core;

/**
 * Kettle 运行环境: 替身没有插件等需要初始化
 */
public class KettleEnvironment {

	public static void init() {
	}
}
