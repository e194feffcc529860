package jes.ioc.web.c.owl;

import static org.junit.Assert.assertEquals;

import jes.WebContextTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Kettle 日志: 转换日志(分页、日志时间范围)、步骤日志、日志文本
 */
public class OwlKettleControllerQueryTest extends WebContextTest {

	@Before
	public void setUp() {
		clean();
		String sql = "insert into kettle_trans_log (ID_BATCH,CHANNEL_ID,TRANSNAME,STATUS,ERRORS,STARTDATE,ENDDATE,LOGDATE,LOG_FIELD) values (?,?,'KTQT_trans',?,?,?,?,?,?)";
		jdbc.update(sql, 97001, "c1", "end", 0, "2026-03-01 01:00:00", "2026-03-01 01:05:00", "2026-03-01 01:05:00", "第一批 日志");
		jdbc.update(sql, 97002, "c2", "stop", 2, "2026-03-02 01:00:00", "2026-03-02 01:05:00", "2026-03-02 01:05:00", "第二批 日志");
		jdbc.update(sql, 97003, "c3", "end", 0, "2026-03-03 01:00:00", "2026-03-03 01:05:00", "2026-03-03 01:05:00", "第三批 日志");
		sql = "insert into kettle_step_log (ID_BATCH,CHANNEL_ID,LOG_DATE,TRANSNAME,STEPNAME,STEP_COPY,LINES_READ,LINES_WRITTEN,ERRORS) values (97002,?,'2026-03-02 01:05:00','KTQT_trans',?,0,?,?,?)";
		jdbc.update(sql, "s1", "KTQT_读表", 10, 10, 0);
		jdbc.update(sql, "s2", "KTQT_写表", 10, 8, 2);
	}

	@After
	public void clean() {
		jdbc.update("delete from kettle_trans_log where ID_BATCH between 97001 and 97003");
		jdbc.update("delete from kettle_step_log where ID_BATCH between 97001 and 97003");
	}

	@Test
	public void transLogPagedAndByLogDate() throws Exception {
		JsonNode l = json("getKettlelogList.ajax", "f", "OWL.0108", "start", "1", "limit", "1", "f.TRANSNAME:eq", "KTQT_trans").get("KettlelogList");
		// 日志时间倒序
		assertEquals(1, l.size());
		assertEquals("97002", l.get(0).get("ID_BATCH").asText());
		assertEquals("2026-03-02 01:00:00", l.get(0).get("STARTDATE").asText());
		l = json("getKettlelogList.ajax", "f", "OWL.0108", "start", "0", "limit", "10", "f.TRANSNAME:eq", "KTQT_trans",
				"LOGDATE_START", "2026-03-01 12:00:00", "LOGDATE_END", "2026-03-03 01:05:00").get("KettlelogList");
		assertEquals("97003,97002", l.get(0).get("ID_BATCH").asText() + "," + l.get(1).get("ID_BATCH").asText());
		assertEquals(2, l.size());
		l = json("getKettlelogList.ajax", "f", "OWL.0108", "start", "0", "limit", "10", "f.TRANSNAME:eq", "KTQT_trans", "f.STATUS:eq", "stop").get("KettlelogList");
		assertEquals(1, l.size());
	}

	@Test
	public void stepLogAndLogText() throws Exception {
		JsonNode l = json("getKettleSteplogList.ajax", "f", "OWL.0109", "start", "0", "limit", "10", "f.ID_BATCH:eq", "97002").get("KettleSteplogList");
		assertEquals(2, l.size());
		assertEquals("KTQT_写表", l.get(1).get("STEPNAME").asText());
		assertEquals("8", l.get(1).get("LINES_WRITTEN").asText());
		assertEquals("第二批 日志", text("getKettleLogField.ajax", "f", "OWL.0108", "idBatch", "97002", "channelId", "c2", "transname", "KTQT_trans",
				"status", "stop", "errors", "2", "startdate", "2026-03-02 01:00:00", "enddate", "2026-03-02 01:05:00", "logdate", "2026-03-02 01:05:00"));
	}
}
