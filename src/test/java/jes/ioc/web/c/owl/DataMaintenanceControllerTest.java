package jes.ioc.web.c.owl;

import static org.junit.Assert.*;

import java.util.Map;

import jes.WebContextTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 数据维护配置的增、改、工作标志、删(OWL.0130)
 */
public class DataMaintenanceControllerTest extends WebContextTest {
	// 不存在的表, 工作标志为N: 维护任务不会动它
	private static final String T1 = "dmct_t1";
	private static final String T2 = "dmct_t2";

	@Before
	@After
	public void clean() {
		jdbc.update("delete from owl_maintenance_data where TABLE_ID in (?,?)", T1, T2);
	}

	private String add(String tableId) throws Exception {
		return json("addMaintenanceData.ajax", "f", "OWL.0130", "tableId", tableId, "tableName", "测试表", "datadateField", "DATA_DATE",
				"fieldType", "yyyy-MM-dd", "maintenanceType", "A", "keepFrequency", "3", "keepKinds", "M", "workFlag", "N").toString();
	}

	@Test
	public void maintenanceRoundTrip() throws Exception {
		assertEquals("{\"success\":true,\"message\":\"新增成功\"}", add(T1));
		assertEquals("{\"success\":true,\"message\":\"新增成功\"}", add(T2));
		// 重复的表
		assertEquals("{\"success\":false,\"message\":\"表" + T1 + "维护信息已存在,新增失败\"}", add(T1));
		Map<String, Object> row = jdbc.queryForMap("select * from owl_maintenance_data where TABLE_ID=?", T1);
		assertEquals("DATA_DATE", row.get("DATADATE_FIELD"));
		assertEquals("3", row.get("KEEP_FREQUENCY"));
		assertEquals("M", row.get("KEEP_KINDS"));

		// 按条件分页列表
		JsonNode page = json("getDataMaintenanceList.ajax", "f", "OWL.0130", "start", "0", "limit", "10", "f.table_id:like", "dmct_t");
		assertEquals(2, page.get("total").asInt());
		assertNotNull(find(page.get("dataMaintenanceList"), "tableId", T2));

		// 修改, 不存在的表修改失败
		assertEquals("{\"success\":true,\"message\":\"修改成功\"}", json("updateMaintenance.ajax", "f", "OWL.0130", "tableId", T1,
				"tableName", "改后", "datadateField", "D2", "fieldType", "yyyyMMdd", "maintenanceType", "B", "transientTable", "dmct_bak",
				"keepFrequency", "7", "keepKinds", "D", "workFlag", "N").toString());
		row = jdbc.queryForMap("select * from owl_maintenance_data where TABLE_ID=?", T1);
		assertEquals("改后", row.get("TABLE_NAME"));
		assertEquals("yyyyMMdd", row.get("FIELD_TYPE"));
		assertEquals("dmct_bak", row.get("TRANSIENT_TABLE"));
		assertEquals("{\"success\":false,\"message\":\"修改失败\"}", json("updateMaintenance.ajax", "f", "OWL.0130", "tableId", "dmct_x").toString());

		// 工作标志: 只认 Y/N
		assertEquals("1", text("changWorkFlag.ajax", "f", "OWL.0130", "tableId", T2, "workFlag", "Y"));
		assertEquals("Y", jdbc.queryForObject("select WORK_FLAG from owl_maintenance_data where TABLE_ID=?", String.class, T2));
		assertEquals("0", text("changWorkFlag.ajax", "f", "OWL.0130", "tableId", T2, "workFlag", "X"));

		// 删除多个
		assertEquals("true", text("deleteMaintenanceData.ajax", "f", "OWL.0130", "tableId", T1 + "," + T2));
		assertEquals(0, jdbc.queryForObject("select count(*) from owl_maintenance_data where TABLE_ID in (?,?)", Integer.class, T1, T2).intValue());
		assertEquals("false", text("deleteMaintenanceData.ajax", "f", "OWL.0130", "tableId", T1));
	}
}
