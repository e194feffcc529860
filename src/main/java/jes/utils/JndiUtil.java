package jes.utils;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * JNDI 工具
 */
public class JndiUtil {
	private static final Logger logger = Logger.getLogger(JndiUtil.class);

	private static final String ENV_PREFIX = "java:comp/env/";

	/**
	 * 按 JNDI 名查找数据源; 先按原名查找, 找不到再加 java:comp/env/ 前缀查找
	 */
	public static DataSource getDataSource(String name) throws NamingException {
		InitialContext ctx = new InitialContext();
		try {
			try {
				return (DataSource) ctx.lookup(name);
			} catch (NamingException e) {
				if (name.startsWith(ENV_PREFIX)) {
					throw e;
				}
				logger.debug("getDataSource - 未找到" + name + ", 改查" + ENV_PREFIX + name);
				return (DataSource) ctx.lookup(ENV_PREFIX + name);
			}
		} finally {
			ctx.close();
		}
	}
}
