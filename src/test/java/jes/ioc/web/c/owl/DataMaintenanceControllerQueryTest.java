package jes.ioc.web.c.owl;

import static org.junit.Assert.*;

import jes.WebContextTest;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 数据维护: 查找本库的表和列
 */
public class DataMaintenanceControllerQueryTest extends WebContextTest {

	@Test
	public void searchTablesAndColumns() throws Exception {
		// 只列本库的表
		JsonNode l = json("searchTables.ajax", "f", "OWL.0130", "query", "maintenance_d");
		assertTrue(l.toString(), l.toString().contains("{\"TABLE_NAME\":\"owl_maintenance_data\"}"));
		assertEquals(0, json("searchTables.ajax", "f", "OWL.0130", "query", "no'such").size());
		assertEquals("", text("searchTables.ajax", "f", "OWL.0130", "query", " "));
		// 列按表中顺序
		l = json("searchColumns.ajax", "f", "OWL.0130", "tableId", "OWL_MAINTENANCE_DATA");
		assertEquals(13, l.size());
		assertEquals("TABLE_ID", l.get(0).get("COLUMN_NAME").asText());
		assertEquals("varchar", l.get(0).get("DATA_TYPE").asText());
		assertEquals("TIME_LAST", l.get(12).get("COLUMN_NAME").asText());
		assertEquals(0, json("searchColumns.ajax", "f", "OWL.0130", "tableId", "DMQT_none").size());
	}
}
