package jes.ioc.web.c.owl;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import jes.sys.commons.owl.OwlTaskRunBase;
import jes.utils.DateUtil;

import org.junit.Test;

/**
 * 任务画面的测试运行 testTask.ajax: 以今天为数据日期运行一次任务, 答复成功(及返回信息)或错误原因
 */
public class OwlTaskTestRunTest extends OwlTaskRunBase {

	@Test
	public void runsTheTaskOnceForTodayAndAnswersSuccessOrTheError() throws Exception {
		String today = DateUtil.getToday();
		assertEquals("{\"success\":\"功能测试成功.<BR>返回值:" + today + "\"}", testTask("ok", "java", null, "'${date}'"));
		// 任务日志记在一次性的 testTask 流程下, 流程日志用后即删
		Map<String, Object> log = jdbc.queryForMap("select JOB_ID, RUN_STATUS from owl_task_logger where TASK_ID=? and DATA_DATE=?", p + "ok", today);
		assertEquals("success", log.get("RUN_STATUS"));
		assertEquals(0, jdbc.queryForList("select 1 from owl_logger where JOB_ID=?", log.get("JOB_ID")).size());

		assertEquals("{\"failure\":\"功能测试出现异常:任务出错：批处理文件" + dir.getPath() + "/none.sh不存在\"}", testTask("bad", "shell", "none.sh", null));
	}
}
