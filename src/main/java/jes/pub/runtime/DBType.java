package jes.pub.runtime;

/**
 * 支持的数据库类型
 */
public enum DBType {
	mysql,
	oracle,
	db2,
	sqlserver,
}
