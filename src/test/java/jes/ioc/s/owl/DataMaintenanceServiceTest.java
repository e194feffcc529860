package jes.ioc.s.owl;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jes.sys.commons.owl.OwlTaskRunBase;
import jes.utils.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 数据维护: 种子脚本"数据维护"作为 java 任务运行 DataMaintenanceService.handleAllMaintenanceDatas,
 * 删除(D)或转储后删除(B)保留期以前的数据, 按分区字段逐个分区处理, 并记下本次维护
 */
public class DataMaintenanceServiceTest extends OwlTaskRunBase {
	private static final String T = "DataMaintenanceServiceTest_";
	private static final List<String> TABLES = Arrays.asList("d", "b", "h", "w", "n", "x", "f");
	@Autowired
	DataMaintenanceService service;

	@Before
	@After
	public void dropTables() {
		for (String t : TABLES) {
			jdbc.execute("drop table if exists " + T + t);
		}
		jdbc.update("delete from owl_maintenance_data where TABLE_ID like ?", T + "%");
	}

	private void table(String t, String type, String keep, String kind, String block, String workFlag, String... dates) {
		jdbc.execute("create table " + T + t + " (DD varchar(10), BR varchar(8))");
		for (String br : new String[] { "A", "B" }) {
			for (String dd : dates) {
				jdbc.update("insert into " + T + t + " values (?,?)", dd, br);
			}
		}
		jdbc.update("insert into owl_maintenance_data (TABLE_ID, TABLE_NAME, DATADATE_FIELD, FIELD_TYPE, MAINTENANCE_TYPE, KEEP_FREQUENCY, KEEP_KINDS, TRANSIENT_TABLE, BLOCK_FIELD, WORK_FLAG)"
				+ " values (?,?,?,?,?,?,?,?,?,?)", T + t, t, "DD", "yyyy-MM-dd", type, keep, kind, "B".equals(type) ? T + "h" : null, block, workFlag);
	}

	private List<Map<String, Object>> rows(String t) {
		return jdbc.queryForList("select DD, BR from " + T + t + " order by BR, DD");
	}

	@Test
	public void seededScriptDeletesOrMovesRowsOlderThanTheKeepPeriod() {
		String today = DateUtil.getToday();
		String old = DateUtil.getOffsetDay(-40, today);
		table("d", "D", "10", "D", "BR", "Y", old, today);
		table("b", "B", "1", "M", "BR", "Y", old, today);
		table("w", "D", "2", "W", null, "Y", old, today);
		table("n", "D", "1", "D", "BR", "N", old);

		String script = jdbc.queryForObject("select SCRIPT_CONTENT from jes_script where SS_ID='OWL' and RES_ID='数据维护'", String.class);
		String t = task("run", "java", null, script);
		assertEquals("success", run(job("run", t), today));

		String kept = "[{DD=" + today + ", BR=A}, {DD=" + today + ", BR=B}]";
		assertEquals(kept, rows("d").toString());
		assertEquals(kept, rows("b").toString());
		assertEquals(kept, rows("w").toString());
		// 转储表按原表结构建立, 收到各分区的旧数据
		assertEquals("[{DD=" + old + ", BR=A}, {DD=" + old + ", BR=B}]", rows("h").toString());
		// 工作标志为N的不维护
		assertEquals(2, rows("n").size());

		Map<String, Object> d = jdbc.queryForMap("select RUN_FLAG, DATADATE_LAST, TIME_LAST from owl_maintenance_data where TABLE_ID=?", T + "d");
		assertEquals("WAITTING", d.get("RUN_FLAG"));
		assertEquals(DateUtil.getOffsetDay(-10, today), d.get("DATADATE_LAST"));
		assertNotNull(d.get("TIME_LAST"));
		assertNull(jdbc.queryForObject("select RUN_FLAG from owl_maintenance_data where TABLE_ID=?", String.class, T + "n"));
	}

	@Test
	public void badSettingOrFailedDumpKeepsRowsAndNullPartitionIsMaintained() {
		String old = DateUtil.getOffsetDay(-40, DateUtil.getToday());
		jdbc.execute("create table " + T + "h (X int)");
		table("b", "B", "1", "D", null, "Y", old);
		table("x", "D", "1", "X", null, "Y", old);
		table("f", "D", "a", "D", null, "Y", old);
		table("d", "D", "1", "D", "BR", "Y", old);
		jdbc.update("insert into " + T + "d values (?,null)", old);
		service.handleAllMaintenanceDatas();
		for (String t : new String[] { "b", "x", "f" }) {
			assertEquals(2, rows(t).size());
		}
		assertEquals(0, rows("d").size());
		assertEquals(4, (int) jdbc.queryForObject("select count(*) from owl_maintenance_data where TABLE_ID like ? and RUN_FLAG='WAITTING'", Integer.class, T + "%"));
	}
}
