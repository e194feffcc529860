package jes.pub.runtime;

import java.util.List;

import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;

/**
 * 平台配置, 读表 jes_ss_config。
 * 键 "OWL.OWL_CHECK_TMIE" 为子系统 OWL 的配置项 OWL_CHECK_TMIE, 不带点的键属于子系统 JES。
 */
public class JesConfig {
	private static final Logger logger = Logger.getLogger(JesConfig.class);

	private static final String DEFAULT_SS_ID = "JES";

	private JesConfig() {
	}

	/** 配置项的值, 未配置时为 null */
	public static String getConfigValue(String key) {
		String ssId = DEFAULT_SS_ID;
		String itemId = key;
		int dot = key.indexOf('.');
		if (dot > 0) {
			ssId = key.substring(0, dot);
			itemId = key.substring(dot + 1);
		}
		List<String> values = JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select ITEM_VALUE from jes_ss_config where SS_ID=? and ITEM_ID=?", String.class, ssId, itemId);
		if (values.isEmpty() || values.get(0) == null) {
			return null;
		}
		return values.get(0).trim();
	}

	/** 数值配置项的值, 未配置或不是整数时为 defaultValue */
	public static long getConfigValue(String key, long defaultValue) {
		String value = getConfigValue(key);
		if (StringUtil.isEmpty(value)) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			logger.warn("配置项不是整数, 使用默认值 " + defaultValue + ": " + key + "=" + value);
			return defaultValue;
		}
	}

	/** 是否开发环境: JES_ENV_TYPE 为 DEV */
	public static boolean isDevEnv() {
		return "DEV".equalsIgnoreCase(getConfigValue("JES_ENV_TYPE"));
	}
}
