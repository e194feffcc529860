// Pentaho Kettle 的替身(此处没有任何仓库提供 Kettle), 按 jes.sys.commons.imp.owl.KettleJobTask 的调用编写
package org.pentaho.di.repository;

/**
 * Kettle 资源库: 替身只从文件加载作业, 调用方总是传 null; 保留此类型只为与 Kettle 的构造方法签名一致
 */
public interface Repository {
}
