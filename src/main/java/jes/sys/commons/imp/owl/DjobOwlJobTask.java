/*
 * Runs another job as one step of an owl task and blocks until its outcome is known. runCore reads
 * the task config: an empty config does nothing, a config with owlJobId runs that owl job through
 * the OwlJobFactoryService bean and checks its success flag, and any other config issues a Djob to
 * the cluster service and polls jes_djob_instance once a minute until the newest matching instance
 * reports SUCCESS or FAILURE. A reported failure in either path raises OwlTaskRuntimeException.
 */
package jes.sys.commons.imp.owl;

import java.util.Properties;

import jes.ioc.s.owl.OwlJobFactoryService;
import jes.pub.runtime.Djob;
import jes.subsystem.s.JdbcSupportDAO;
import jes.sys.commons.owl.ExtactTask;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.sys.entity.owl.OwlTask;
import jes.sys.exception.owl.OwlTaskRuntimeException;
import jes.utils.DateUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;

public class DjobOwlJobTask extends ExtactTask {
	private static final Logger logger = Logger.getLogger(DjobOwlJobTask.class);

	@Override
	public void runCore(OwlRuntimeJob job, OwlTask task) throws Throwable {
		String configInfo = task.getConfigInfo();
		// An empty config ends the task without running anything.
		if (StringUtil.isEmpty(configInfo)) {
		} else {
			Properties cfg = getConfigProp(configInfo, job.getDataDate()); // 获取配置信息
			String owlJobId = cfg.getProperty("owlJobId");
			// The presence of owlJobId picks the owl-job path; without it the config is read as a
			// Djob definition.
			if (StringUtil.isEmpty(owlJobId)) {
				execDjob(job, task, cfg);
			} else {
				execOwlJob(job, task, cfg);
			}
		}
	}

	private void execOwlJob(OwlRuntimeJob job, OwlTask task, Properties cfg) {
		String owlJobId = StringUtil.trim(cfg.getProperty("owlJobId"));
		OwlJobFactoryService service = (OwlJobFactoryService) JdbcSupportDAO.getServiceBean("jes.ioc.s.owl.OwlJobFactoryService");
		service.runJob4OwlTask(owlJobId, true, job.getDataDate());

		// The outcome is read back for the same job id and the job's data date after
		// runJob4OwlTask returns.
		Boolean success = service.isSuccess(owlJobId, job.getDataDate());

		// Only Boolean.FALSE fails the task; a null result is let through as success.
		if ("false".equals(success) || Boolean.FALSE.equals(success)) {
			String errMsg = "DjobOwlJobTask任务[" + task.getTaskId() + "]-owlJobId[" + owlJobId + "]没有成功.";
			throw new OwlTaskRuntimeException(task.getTaskId(), job.getDataDate(), errMsg);
		}
	}

	private void execDjob(OwlRuntimeJob job, OwlTask task, Properties cfg) throws Exception, InterruptedException {
		Djob djob = new Djob();

		String djobId = StringUtil.trim(cfg.getProperty("djobId"));
		// This dataDate comes from the config, not from the job, and is used both for the plan
		// start and for the status query below.
		String dataDate = StringUtil.trim(cfg.getProperty("dataDate"));
		String runningParams = StringUtil.trim(cfg.getProperty("runningParams"));

		djob.setSsId("OWL");
		djob.setDjobId(djobId);
		djob.setDataDate(dataDate);
		djob.setRunningParams(runningParams);
		djob.setPlanServer(StringUtil.trim(cfg.getProperty("planServer")));

		// planStart has the form "D HH:MM": one digit of day offset and a five-character time. A
		// lone digit gets " 02:00" appended, a missing value becomes "1 02:00", and any other
		// shape is logged and replaced by "1 02:00". For example "0 23:30" keeps offset 0 and time
		// 23:30.
		String planStart = cfg.getProperty("planStart");
		if (planStart == null) {
			planStart = "1 02:00";
		} else if (planStart.length() == 1) {
			planStart = planStart + " 02:00";
		} else if (planStart.split(" ").length != 2) {
			logger.error("runCore(OwlRuntimeJob, OwlTask) -planStart格式不正确  planStart=" + planStart, null);
			planStart = "1 02:00";
		} else if (planStart.split(" ")[0].length() != 1) {
			logger.error("runCore(OwlRuntimeJob, OwlTask) -planStart格式不正确  planStart=" + planStart, null);
			planStart = "1 02:00";
		} else if (planStart.split(" ")[1].length() != 5) {
			logger.error("runCore(OwlRuntimeJob, OwlTask) -planStart格式不正确  planStart=" + planStart, null);
			planStart = "1 02:00";
		}

		// The day part is applied to dataDate through DateUtil.getOffsetDay, and ":00" adds
		// seconds, so "1 02:00" gives the offset day followed by " 02:00:00".
		int offDay = Integer.parseInt(planStart.split(" ")[0]);
		String offsetDay = DateUtil.getOffsetDay(offDay, dataDate);
		String planStartTime = offsetDay + " " + planStart.split(" ")[1] + ":00";
		djob.setPlanStart(planStartTime);

		// A refused issue fails the task at once, before any polling.
		if (job.getClusterService().issuedDjob(djob)) {
		} else {
			throw new Exception("djob任务发布失败，任务编码：" + task.getTaskId());
		}

		// 监测任务执行状态, 直到 djob 成功或失败(计划不在今天或跨天时也等待)
		while (true) {
			// ORDER BY INSTANCE_ID DESC puts the newest instance first, and MySQL's null-safe <=>
			// lets a null runningParams match rows whose RUNNING_PARAMS is NULL.
			String runStatus = job.getJdbcSupportDAO().queryForString(
					"SELECT RUN_STATUS FROM jes_djob_instance WHERE DJOB_ID=? AND SS_ID=? AND DATA_DATE=? AND RUNNING_PARAMS<=>? ORDER BY INSTANCE_ID DESC",
					new Object[] { djobId, "OWL", dataDate, runningParams });
			if ("SUCCESS".equals(runStatus)) {
				break;
			} else if ("FAILURE".equals(runStatus)) {
				String errMsg = "DjobOwlJobTask任务[" + task.getTaskId() + "]-djobId[" + djobId + "]没有成功.";
				throw new OwlTaskRuntimeException(task.getTaskId(), job.getDataDate(), errMsg);
			} else {
				// Any other status, including null while no instance exists yet, waits one minute;
				// the loop ends only on SUCCESS or FAILURE.
				Thread.sleep(1 * 60 * 1000);
			}
		}

	}

	/**
	 * Standalone check of how a planStart value splits; it prints "2:00".
	 */
	public static void main(String[] args) {
		String a = "1 2:00";
		String b = a.split(" ")[1];
		System.out.println(b);
	}
}
