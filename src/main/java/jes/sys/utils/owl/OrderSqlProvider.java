/*
 * Builds the list and count SQL for owl_order_logger, with JdbcUtil placing the filters from the
 * parameter map at ${condition}.
 */
package jes.sys.utils.owl;

import java.util.Map;

import jes.utils.JdbcUtil;

/**
 * 用途说明: 循环任务查询语句
 */

public class OrderSqlProvider {
	public String getLoggerList(Map<String, String> paras) {
		// Newest data date first, then group and sequence number ascending within each date.
		return JdbcUtil
				.makeSqlCondition(
						paras,
						"select GROUP_ID, SN, DATADATE, ACTION_DATE, SQL_RESULT, MESSAGE from owl_order_logger where (1=1) ${condition} order by DATADATE DESC, GROUP_ID,SN ASC");
	}

	public String getLoggerListCount(Map<String, String> paras) {
		// Uses the same filters as getLoggerList, so the count matches the listed rows for paging.
		return JdbcUtil.makeSqlCondition(paras,
				"select count(*) from owl_order_logger where (1=1) ${condition} ");
	}
}
