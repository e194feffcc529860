package jes.ioc.web.c.owl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 数据维护: 查找本库的表和列、改工作标志、按条件分页列出配置
 */
public class DataMaintenanceControllerQueryTest extends QueryTestBase {

	@Before
	public void setUp() {
		clean();
		String sql = "insert into owl_maintenance_data (TABLE_ID,DATADATE_FIELD,FIELD_TYPE,MAINTENANCE_TYPE,KEEP_FREQUENCY,KEEP_KINDS,WORK_FLAG) values (?,'d','yyyy-MM-dd','A','1','Y','N')";
		jdbc.update(sql, "DMQT_1");
		jdbc.update(sql, "DMQT_2");
	}

	@After
	public void clean() {
		jdbc.update("delete from owl_maintenance_data where TABLE_ID like 'DMQT%'");
	}

	@Test
	public void searchTablesAndColumns() throws Exception {
		// 表名不分大小写, 只列本库的表
		for (String q : new String[] { "maintenance_d", "OWL_MAINTENANCE" }) {
			JsonNode l = get("searchTables.ajax", "f", "OWL.0130", "query", q);
			assertTrue(l.toString(), l.toString().contains("{\"TABLE_NAME\":\"owl_maintenance_data\"}"));
		}
		assertEquals(0, get("searchTables.ajax", "f", "OWL.0130", "query", "no'such").size());
		assertNull(get("searchTables.ajax", "f", "OWL.0130", "query", " "));
		// 列按表中顺序
		JsonNode l = get("searchColumns.ajax", "f", "OWL.0130", "tableId", "OWL_MAINTENANCE_DATA");
		assertEquals(13, l.size());
		assertEquals("TABLE_ID", l.get(0).get("COLUMN_NAME").asText());
		assertEquals("varchar", l.get(0).get("DATA_TYPE").asText());
		assertEquals("TIME_LAST", l.get(12).get("COLUMN_NAME").asText());
		assertEquals(0, get("searchColumns.ajax", "f", "OWL.0130", "tableId", "DMQT_none").size());
	}

	@Test
	public void workFlagAndList() throws Exception {
		assertEquals(1, post("changWorkFlag.ajax", "f", "OWL.0130", "tableId", "DMQT_1", "workFlag", "Y").asInt());
		assertEquals(0, post("changWorkFlag.ajax", "f", "OWL.0130", "tableId", "DMQT_2", "workFlag", "X").asInt());
		JsonNode r = get("getDataMaintenanceList.ajax", "f", "OWL.0130", "start", "0", "limit", "10", "f.TABLE_ID:like", "DMQT", "f.WORK_FLAG:eq", "Y");
		assertEquals(1, r.get("total").asInt());
		assertEquals("DMQT_1", r.get("dataMaintenanceList").get(0).get("tableId").asText());
		r = get("getDataMaintenanceList.ajax", "f", "OWL.0130", "start", "1", "limit", "1", "f.TABLE_ID:like", "DMQT");
		assertEquals(2, r.get("total").asInt());
		assertEquals("DMQT_2N", r.get("dataMaintenanceList").get(0).get("tableId").asText() + r.get("dataMaintenanceList").get(0).get("workFlag").asText());
		assertEquals(1, post("changWorkFlag.ajax", "f", "OWL.0130", "tableId", "DMQT_1", "workFlag", "N").asInt());
		assertEquals("N", jdbc.queryForObject("select WORK_FLAG from owl_maintenance_data where TABLE_ID='DMQT_1'", String.class));
	}
}
