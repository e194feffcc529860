/*
 * Serves the Kettle log viewer. The page request embeds two JSON option lists, read in full from
 * kettle_trans_log and kettle_step_log. AJAX endpoints return paged rows from each log table with
 * request filters, plus the LOG_FIELD CLOB of one transformation log row. Every query goes through
 * JdbcSupportDAO's JdbcTemplate, with filters appended by JdbcUtil.makeSqlCondition and paging SQL
 * built for the current database type. Timestamps go out as yyyy-MM-dd HH:mm:ss text. The detail
 * lookup parses them back with Timestamp.valueOf.
 */
package jes.ioc.web.c.owl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 查看kettle日志
 */
@Controller
public class OwlKettleController {
	/**
	 * Builds both option lists before merging the page script, which receives them as JSON
	 * strings.
	 */
	@RequestMapping(params = "f=OWL.0108", value = "owlKettleLogger.do")
	public String ViewPage(ModelMap mmap, ModelMap map) {
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("allKettleTask", this.getKettle());
		resultMap.put("allKettleStepTask", this.getKettleStep());
		mmap.put("content", TextTemplateUtil.mergingByClassPath("vm/owl/owlKettleLogger.js", resultMap));
		return "nojsp";
	}

	// 任务
	public String getKettle() {
		// Reads every transformation log row, with no paging or ordering.
		String sql = "select * from kettle_trans_log";
		List<Map<String, Object>> list = JdbcSupportDAO.getJdbcTemplate().queryForList(sql);

		List<Object> lists = new LinkedList<>();
		Map<String, Object> map_task = new HashMap<String, Object>();
		// The leading entry has an empty idBatch and serves as the "all tasks" choice.
		map_task.put("idBatch", "");
		map_task.put("transname", "所有任务");
		map_task.put("startdate", "");
		lists.add(map_task);
		for (Map<String, Object> map_db : list) {
			map_task = new HashMap<String, Object>();
			// Spring's queryForList maps match column names without regard to case, so the
			// upper-case keys work whatever case the database returns.
			map_task.put("idBatch", map_db.get("ID_BATCH"));
			map_task.put("transname", map_db.get("TRANSNAME"));
			map_task.put("startdate", map_db.get("STARTDATE"));
			lists.add(map_task);
		}
		return StringUtil.jsonFromObject(lists);
	}

	// 任务步骤
	public String getKettleStep() {
		String sql = "select * from kettle_step_log";
		List<Map<String, Object>> list = JdbcSupportDAO.getJdbcTemplate().queryForList(sql);

		List<Object> lists = new LinkedList<>();
		Map<String, Object> map_task = new HashMap<String, Object>();
		// This leading "all" entry carries its label in value. Real entries put STEPNAME in both
		// stepname and value.
		map_task.put("idBatch", "");
		map_task.put("stepname", "");
		map_task.put("value", "所有步骤任务");
		lists.add(map_task);
		for (Map<String, Object> map_db : list) {
			map_task = new HashMap<String, Object>();
			map_task.put("idBatch", map_db.get("ID_BATCH"));
			map_task.put("stepname", map_db.get("STEPNAME"));
			map_task.put("value", map_db.get("STEPNAME"));
			lists.add(map_task);
		}
		return StringUtil.jsonFromObject(lists);
	}

	@RequestMapping(params = "f=OWL.0108", value = "getKettlelogList.ajax")
	@ResponseBody
	public HashMap<String, Object> getKettlelogListStore(@RequestParam("start") int start,
			@RequestParam("limit") int limit, @RequestParam Map<String, String> params) {
		HashMap<String, Object> returnMap = new HashMap<>();
		// Only the page of rows is returned under KettlelogList; no total count is included.
		returnMap.put("KettlelogList", this.getKettlelogList(start, limit, params));
		return returnMap;
	}

	private List<Map<String, Object>> getKettlelogList(int start, int limit, Map<String, String> params) {
		// The plain LOGDATE key is dropped before makeSqlCondition sees it; the date range comes
		// from LOGDATE_START and LOGDATE_END instead.
		params.remove("LOGDATE");
		String sql = "select ID_BATCH, CHANNEL_ID, TRANSNAME, STATUS, ERRORS, STARTDATE, ENDDATE, LOGDATE from kettle_trans_log where (1=1)";
		sql = JdbcUtil.makeSqlCondition(params, sql);
		ArrayList<Object> dates = new ArrayList<>();
		// Range bounds are bind parameters added after the generated conditions, in the same order
		// as their placeholders. Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f] form.
		String startDate = params.get("LOGDATE_START");
		if (!StringUtil.isEmpty(startDate)) {
			sql += " and LOGDATE>=? ";
			dates.add(Timestamp.valueOf(startDate));
		}
		String endDate = params.get("LOGDATE_END");
		if (!StringUtil.isEmpty(endDate)) {
			sql += " and LOGDATE<=? ";
			dates.add(Timestamp.valueOf(endDate));
		}
		// Ordering is added before paging, so the newest rows are on the first page.
		sql += " ORDER BY LOGDATE DESC ";
		String pagingSQL = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), sql, start, limit);
		List<Map<String, Object>> query = JdbcSupportDAO.getJdbcTemplate().query(pagingSQL,
				new RowMapper<Map<String, Object>>() {
					@Override
					public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
						Map<String, Object> map = new HashMap<>();
						// A new formatter is made per row because SimpleDateFormat is not
						// thread-safe.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// Column indexes follow the select list order: 1 ID_BATCH through 8
						// LOGDATE.
						map.put("ID_BATCH", rs.getString(1));
						map.put("CHANNEL_ID", rs.getString(2));
						map.put("TRANSNAME", rs.getString(3));
						map.put("STATUS", rs.getString(4));
						map.put("ERRORS", rs.getString(5));
						map.put("STARTDATE", sdf.format(rs.getTimestamp(6)));
						map.put("ENDDATE", sdf.format(rs.getTimestamp(7)));
						map.put("LOGDATE", sdf.format(rs.getTimestamp(8)));
						return map;
					}
				}, dates.toArray());
		return query;
	}

	@RequestMapping(params = "f=OWL.0109", value = "getKettleSteplogList.ajax")
	@ResponseBody
	public HashMap<String, Object> getKettleSteplogListStore(@RequestParam("start") int start,
			@RequestParam("limit") int limit, @RequestParam Map<String, String> params) {
		HashMap<String, Object> returnMap = new HashMap<>();
		returnMap.put("KettleSteplogList", this.getKettleSteplogList(start, limit, params));
		return returnMap;
	}

	private List<Map<String, Object>> getKettleSteplogList(int start, int limit, Map<String, String> params) {
		// Unlike the transformation log, no date range, ordering or bind arguments are added;
		// makeSqlCondition supplies all the filters.
		String sql = "select ID_BATCH, CHANNEL_ID, LOG_DATE, TRANSNAME, STEPNAME,STEP_COPY,LINES_READ,LINES_WRITTEN,LINES_UPDATED, LINES_INPUT, LINES_OUTPUT, LINES_REJECTED, ERRORS from KETTLE_STEP_LOG where (1=1) ";
		sql = JdbcUtil.makeSqlCondition(params, sql);
		String pagingSQL = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), sql, start, limit);
		List<Map<String, Object>> query = JdbcSupportDAO.getJdbcTemplate().query(pagingSQL,
				new RowMapper<Map<String, Object>>() {
					@Override
					public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
						Map<String, Object> map = new HashMap<>();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						map.put("ID_BATCH", rs.getString(1));
						map.put("CHANNEL_ID", rs.getString(2));
						// Here the date is the third selected column, LOG_DATE.
						map.put("LOG_DATE", sdf.format(rs.getTimestamp(3)));
						map.put("TRANSNAME", rs.getString(4));
						map.put("STEPNAME", rs.getString(5));
						map.put("STEP_COPY", rs.getString(6));
						map.put("LINES_READ", rs.getString(7));
						map.put("LINES_WRITTEN", rs.getString(8));
						map.put("LINES_UPDATED", rs.getString(9));
						map.put("LINES_INPUT", rs.getString(10));
						map.put("LINES_OUTPUT", rs.getString(11));
						map.put("LINES_REJECTED", rs.getString(12));
						map.put("ERRORS", rs.getString(13));
						return map;
					}
				});
		return query;
	}

	@RequestMapping(params = "f=OWL.0108", value = "getKettleLogField.ajax")
	@ResponseBody
	public String getKettleLogField(@RequestParam("idBatch") String idBatch, @RequestParam("channelId") String channelId,
			@RequestParam("transname") String transname, @RequestParam("status") String status,
			@RequestParam("errors") String errors, @RequestParam("startdate") String startdate,
			@RequestParam("enddate") String enddate, @RequestParam("logdate") String logdate) {
		// The row is matched on all eight displayed columns. The three dates are parsed with
		// Timestamp.valueOf, which throws IllegalArgumentException on any other format.
		return JdbcSupportDAO.queryForClob(
				"select LOG_FIELD from kettle_trans_log where ID_BATCH=? and CHANNEL_ID=? and TRANSNAME=? and STATUS=? and ERRORS=? and STARTDATE=? and ENDDATE=? and LOGDATE=?",
				new Object[] { idBatch, channelId, transname, status, errors, Timestamp.valueOf(startdate),
						Timestamp.valueOf(enddate), Timestamp.valueOf(logdate) });
	}
}
