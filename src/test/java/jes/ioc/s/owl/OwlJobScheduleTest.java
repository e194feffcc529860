package jes.ioc.s.owl;

import static org.junit.Assert.assertEquals;

import jes.sys.commons.owl.OwlTaskRunBase;
import jes.utils.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.context.TestPropertySource;

/**
 * 调度: 自动注册的流程到开始时间后自行运行一次, 工作日历为非工作日时不运行, 非自动注册的从不自行运行
 */
@TestPropertySource(properties = "jes.scheduler.interval=1")
public class OwlJobScheduleTest extends OwlTaskRunBase {
	private static final String TODAY = DateUtil.getToday();

	@Before
	@After
	public void cleanCalendar() {
		jdbc.update("delete from jes_work_days where SS_ID='OWL' and CALENDAR_ID like 'SCHT%'");
	}

	/** 流程改为自动注册, 数据日期为今天加 dayOffset 天, 按工作日历 workDayId */
	private void autoReg(String jobId, int dayOffset, String workDayId) {
		jdbc.update("update owl_job set AUTO_REG_FLAG='Y', DAY_OFFSET=?, WORK_DAY_ID=? where JOB_ID=?", dayOffset, workDayId, jobId);
	}

	@Test
	public void autoRegisteredJobsRunByThemselves() throws Exception {
		jdbc.update("insert into jes_work_days (SS_ID, CALENDAR_ID, DATE_VALUE, IS_WORK_DAY) values ('OWL','SCHTY',?,'Y'), ('OWL','SCHTN',?,'N')", TODAY, TODAY);
		// 不该运行的先建: 调度器每轮一次读出全部流程, 见到最后建的也就见到了它们
		job("MAN", task("T1", "java", null, count("man")));
		autoReg(job("OFF", task("T2", "java", null, count("off"))), 0, "OWL_SCHTN");
		autoReg(job("WORK", task("T3", "java", null, count("work"))), 0, "OWL_SCHTY");
		autoReg(job("DAY", task("T4", "java", null, count("day"))), -1, null);

		// 数据日期为今天加偏移天数
		assertEquals("success:任务全部成功", waitEnd(p + "DAY", DateUtil.getOffsetDay(-1, TODAY)));
		assertEquals("success:任务全部成功", waitEnd(p + "WORK", TODAY));
		Thread.sleep(2500); // 再过两轮调度: 已运行的不再运行
		assertEquals(1, runs("day"));
		assertEquals(1, runs("work"));
		assertEquals(0, runs("off"));
		assertEquals(0, runs("man"));
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("select count(1) from owl_logger where JOB_ID in (?,?)", Integer.class, p + "MAN", p + "OFF"));

		// 日历改为工作日后运行
		jdbc.update("update jes_work_days set IS_WORK_DAY='Y' where SS_ID='OWL' and CALENDAR_ID='SCHTN'");
		assertEquals("success:任务全部成功", waitEnd(p + "OFF", TODAY));
		assertEquals(0, runs("man"));
	}
}
