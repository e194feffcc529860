package jes.ioc.s.owl;

import static jes.ioc.s.owl.OwlRunRows.count;
import static jes.ioc.s.owl.OwlRunRows.job;
import static jes.ioc.s.owl.OwlRunRows.runs;
import static jes.ioc.s.owl.OwlRunRows.task;
import static jes.ioc.s.owl.OwlRunRows.waitEnd;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import jes.WebContextTest;
import jes.utils.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.context.TestPropertySource;

/**
 * 调度: 自动注册的流程到开始时间后自行运行一次, 工作日历为非工作日时不运行, 非自动注册的从不自行运行
 */
@TestPropertySource(properties = "jes.scheduler.interval=1")
public class OwlJobScheduleTest extends WebContextTest {
	private static final String TODAY = DateUtil.getToday();

	@Before
	@After
	public void clean() {
		OwlRunRows.clean(jdbc, "SCHT");
		jdbc.update("delete from jes_work_days where SS_ID='OWL' and CALENDAR_ID like 'SCHT%'");
	}

	@Test
	public void autoRegisteredJobsRunByThemselves() throws Exception {
		File dir = Files.createTempDirectory("scht").toFile();
		jdbc.update("insert into jes_work_days (SS_ID, CALENDAR_ID, DATE_VALUE, IS_WORK_DAY) values ('OWL','SCHTY',?,'Y'), ('OWL','SCHTN',?,'N')", TODAY, TODAY);
		// 不该运行的先建: 调度器每轮一次读出全部流程, 见到最后建的也就见到了它们
		job(jdbc, "SCHT_MAN", null, "N", 0, null);
		task(jdbc, "SCHT_MAN", "SCHT_T1", 1, count(dir, "man"), 0);
		job(jdbc, "SCHT_OFF", null, "Y", 0, "OWL_SCHTN");
		task(jdbc, "SCHT_OFF", "SCHT_T2", 1, count(dir, "off"), 0);
		job(jdbc, "SCHT_WORK", null, "Y", 0, "OWL_SCHTY");
		task(jdbc, "SCHT_WORK", "SCHT_T3", 1, count(dir, "work"), 0);
		job(jdbc, "SCHT_DAY", null, "Y", -1, null);
		task(jdbc, "SCHT_DAY", "SCHT_T4", 1, count(dir, "day"), 0);

		// 数据日期为今天加偏移天数
		assertEquals("success:任务全部成功", waitEnd(jdbc, "SCHT_DAY", DateUtil.getOffsetDay(-1, TODAY)));
		assertEquals("success:任务全部成功", waitEnd(jdbc, "SCHT_WORK", TODAY));
		Thread.sleep(2500); // 再过两轮调度: 已运行的不再运行
		assertEquals(1, runs(dir, "day"));
		assertEquals(1, runs(dir, "work"));
		assertEquals(0, runs(dir, "off"));
		assertEquals(0, runs(dir, "man"));
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("select count(1) from owl_logger where JOB_ID in ('SCHT_MAN','SCHT_OFF')", Integer.class));

		// 日历改为工作日后运行
		jdbc.update("update jes_work_days set IS_WORK_DAY='Y' where SS_ID='OWL' and CALENDAR_ID='SCHTN'");
		assertEquals("success:任务全部成功", waitEnd(jdbc, "SCHT_OFF", TODAY));
		assertEquals(0, runs(dir, "man"));
	}
}
