/*
 * Runs one clearing SQL statement after filling its data-date placeholders through DateConvert.
 */
package jes.sys.utils.owl;

import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;

public class ClearDBTool {
	public static boolean exClearDB(String tempSql, JdbcSupportDAO jdbcDao, String dataDate) {
		// Returns false without touching the database when there is no SQL or no DAO; true only
		// means executeSql returned without throwing.
		if (StringUtil.isEmpty(tempSql) || jdbcDao == null) {
			return false;
		}
		String sql = DateConvert.convertDate(tempSql, dataDate);
		jdbcDao.executeSql(sql);
		return true;
	}
}
