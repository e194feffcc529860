/*
 * Spring MVC controller for the job pages and their AJAX calls: it renders the job page from
 * class-path templates, lists jobs, saves a job with its task list, removes jobs and job–task
 * links, and starts a job by hand for a data date. Saving and replacing links both delete all of a
 * job's task links before inserting the new set, so the submitted list replaces the old one rather
 * than merging with it. A manual launch has two steps. manualLaunchCheck starts the job only when
 * no job log exists for that job and date; otherwise it reports the run state or per-task history,
 * and the client then calls manualLaunchJob with a resume choice.
 */
package jes.ioc.web.c.owl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.owl.OwlJobLoggerMapper;
import jes.ioc.dao.owl.OwlTaskLoggerMapper;
import jes.ioc.s.owl.OwlJobFactoryService;
import jes.ioc.s.owl.OwlJobService;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.ClusterRegMapper;
import jes.subsystem.s.WorkCalendarService;
import jes.sys.entity.owl.OwlJob;
import jes.sys.entity.owl.OwlJobLogger;
import jes.sys.entity.owl.OwlJobTask;
import jes.sys.entity.owl.OwlJobTaskKey;
import jes.sys.entity.owl.OwlLoggerKey;
import jes.sys.entity.owl.OwlTaskLogger;
import jes.tools.EasyMap;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.MapUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class OwlJobManagerController {

	private static final Logger logger = Logger.getLogger(OwlJobManagerController.class);

	@Autowired private OwlJobService jobService;

	@Autowired private OwlJobFactoryService jobFactoryService;

	/**
	 * Both logger mappers are read only by manualLaunchCheck.
	 */
	@Autowired private OwlTaskLoggerMapper taskLoggerMapper;

	@Autowired private OwlJobLoggerMapper loggerMapper;

	@Autowired private ClusterRegMapper clusterRegMapper;

	@Autowired private WorkCalendarService workCalendarService;

	/**
	 * Renders the job page with onlyRun false; runjob4bus builds the same model with onlyRun true.
	 */
	@RequestMapping(params = "f=OWL.0103", value = "owlJob.do")
	public String forOwlJob(ModelMap mmap) {
		EasyMap mp = new EasyMap();
		mp.putValue("", "");
		// The dependency-check script is merged first, and its text goes into the page model as a
		// plain value.
		String checkDependFunction = TextTemplateUtil.mergingByClassPath("/vm/pub/checkDependFunction.js", mp);
		// envType comes from isShowDet: true for any environment other than DEV or TEST.
		mp.putValue("checkDependFunction", checkDependFunction).putValue("envType", this.isShowDet());
		mp.putValue("onlyRun", false);
		mp.putValue("freqList", StringUtil.jsonFromObject(FrequenceType.getAllIdName()));
		mmap.put("content", TextTemplateUtil.mergingByClassPath("vm/owl/owlJob.vm", mp));
		// "nojsp" is the view name; the merged markup reaches it through the "content" attribute.
		return "nojsp";
	}

	@RequestMapping(params = "f=OWL.0103", value = "getWorkCalendars.ajax")
	@ResponseBody
	public Object getWorkCalendars(@RequestParam("ssId") String ssId) {
		return this.workCalendarService.getWorkCalendars(ssId);
	}

	@RequestMapping(params = "f=OWL.0201", value = "owlJob.do")
	public String runjob4bus(ModelMap mmap) {

		EasyMap mp = new EasyMap();
		mp.putValue("", "");
		String checkDependFunction = TextTemplateUtil.mergingByClassPath("/vm/pub/checkDependFunction.js", mp);
		mp.putValue("checkDependFunction", checkDependFunction).putValue("envType", this.isShowDet());
		mp.putValue("onlyRun", true);
		mp.putValue("freqList", StringUtil.jsonFromObject(FrequenceType.getAllIdName()));
		mmap.put("content", TextTemplateUtil.mergingByClassPath("vm/owl/owlJob.vm", mp));
		return "nojsp";

	}

	/**
	 *
	 * @Description: 返回所有host_name给前台
	 *
	 * @return List<Map<String,String>>
	 */
	@ResponseBody
	@RequestMapping(params = "f=OWL.0103", value = "getAllServerName.ajax")
	public List<Map<String, String>> getAllServerName() {

		List<Map<String, String>> hostName = this.clusterRegMapper.getServerNameList();
		// The placeholder is put at index 0 so it is the first option; saveJob turns that same
		// text back into a null server name.
		hostName.add(0, MapUtil.mapAnything("serverName", "任意服务器"));
		return hostName;
	}

	@ResponseBody
	@RequestMapping(params = "f=OWL.0103.list", value = "listJobs.ajax")
	public HashMap<String, Object> listJobs(@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam Map<String, String> params) {

		// Spring binds every request parameter into params, including start, limit and f, so the
		// page query and the count use the same filter map.
		List<OwlJob> stores = this.jobService.getJobByPage(start, limit, params);
		int total = this.jobService.getCount(params);

		HashMap data = new HashMap();
		data.put("jobs", stores);
		data.put("total", total);
		return data;
	}

	@ResponseBody
	@RequestMapping(params = "f=OWL.0103.save", value = "saveJob.ajax")
	public Object saveJob(OwlJob job, @RequestParam(value = "taskType") String taskType,
			@RequestParam(value = "taskIds") List<String> taskIds) {
		HashMap map = new HashMap();
		try {
			// The "any server" placeholder from getAllServerName is saved as null.
			if ("任意服务器".equals(job.getServerName())) {
				job.setServerName(null);
			}
			String jobId = job.getJobId();
			// The lookup by jobId decides between update and insert. Modify time and user are
			// stamped on both paths.
			OwlJob oj = this.jobService.selectByPrimaryKey(jobId);
			int result = 0;
			job.setMidifyDt(DateUtil.getNowTime());
			job.setMidifyUser(LoginManager.getLogin().getUserId());
			if (oj != null) {
				result = this.jobService.update(job);
			} else {
				result = this.jobService.insert(job);
			}
			// All existing links for the job are cleared first, so the submitted taskIds fully
			// replace them.
			this.jobService.removeJobTaskRelations(jobId);
			// taskType "0" gives every task order 0. Otherwise orders count up from 1 in list
			// order, e.g. taskIds [a,b,c] with taskType "1" become 1, 2, 3.
			short index = 1;
			for (String taskId : taskIds) {
				OwlJobTask task = new OwlJobTask();
				task.setJobId(jobId);
				task.setTaskId(taskId);
				if ("0".equals(taskType)) {
					task.setTaskOrder((short) 0);
				} else {
					task.setTaskOrder(index++);
				}
				this.jobService.addJobTaskRelation(task);
			}

			// Success depends only on the job row count being 1; the return values of the link
			// inserts are not checked.
			if (result == 1) {
				map.put("success", "此流程保存成功");
			} else {
				map.put("failure", "此流程保存失败");
			}
			return map;
		} catch (Exception e) {
			logger.error("保存流程信息失败", e);
			map.put("failure", e.getMessage());
			return map;
		}

	}

	/**
	 *
	 * @Description: 删除流程
	 *
	 * @param jobIds
	 * @return Object
	 */
	@ResponseBody
	@RequestMapping(params = "f=OWL.0103.remove", value = "removeJob.ajax")
	public Object removeJob(@RequestParam("jobIds") String jobIds) {
		try {
			int row = 0;
			int row_task = 0;
			// Ids are comma-separated and handled in order, e.g. "J1,J2". A negative count returns
			// at once, after the earlier ids have already been removed.
			String[] split = jobIds.split(",");
			for (String jobId : split) {
				row = this.jobService.removeJob(jobId);
				row_task = this.jobService.removeJobTaskRelations(jobId);
				if (row_task < 0) {
					return "删除流程的任务失败";
				}
				if (row < 0) {
					return "删除流程信息失败";
				}
			}
			return "删除流程信息成功";
		} catch (Exception e) {
			logger.error("删除流程信息失败", e);
			// Reports the direct cause if there is one, otherwise the exception itself, as text.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			return cause.toString();
		}
	}

	/**
	 *
	 * @Description: 给流程添加任务
	 *
	 * @param relations
	 * @return String
	 */
	@ResponseBody
	@RequestMapping(params = "f=OWL.0103.addRelation", value = "addJobTaskRelation.ajax")
	public String addJobTaskRelation(@RequestBody List<OwlJobTask> relations) {
		try {
			// Every relation is taken to belong to the first element's job. An empty body makes
			// get(0) throw, and the catch returns that exception's text.
			String jobId = relations.get(0).getJobId();
			// Clearing first makes the posted list the job's complete task set. The removal count
			// is overwritten by the first insert result.
			int updateResult = this.jobService.removeJobTaskRelations(jobId);
			for (OwlJobTask owlJobTask : relations) {
				updateResult = this.jobService.addJobTaskRelation(owlJobTask);
				if (updateResult < 0) {
					return "为流程添加任务失败";
				}
			}
			return "为流程添加任务成功";
		} catch (Exception e) {
			logger.error("为流程添加任务失败", e);
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			return cause.toString();
		}
	}

	@ResponseBody
	@RequestMapping(params = "f=OWL.0103.queryRelation", value = "getJobTaskRelation.ajax")
	public List<OwlJobTask> getJobTaskRelation(@RequestParam("jobId") String jobId) {
		return this.jobService.getJobTaskRelation(jobId);
	}

	@ResponseBody
	@RequestMapping(params = "f=OWL.0103.removeRelation", value = "removeJobTaskRelation.ajax")
	public String removeJobTaskRelation(@RequestBody OwlJobTaskKey relation) {
		try {
			// A link that no longer exists counts as removed, so deleting it again still reports
			// success.
			OwlJobTask jobTask = this.jobService.selectByPrimaryKey(relation);
			if (jobTask == null) {
				return "为流程删除任务成功";
			}
			int updateResult = this.jobService.removeJobTaskRelation(relation);
			if (updateResult < 0) {
				return "为流程删除任务失败";
			}
			return "为流程删除任务成功";
		} catch (Exception e) {
			logger.error("为流程添加任务失败", e);
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			return cause.toString();
		}
	}

	/**
	 *
	 * @Description: 在页面手动启动流程
	 *
	 * @param jobId
	 * @param dataDate
	 * @return Map<String, Object>
	 */
	@ResponseBody
	@RequestMapping(params = "f=OWL.0103.launch", value = "manualLaunchCheck.ajax")
	public Map<String, Object> manualLaunchCheck(@RequestParam("jobId") String jobId,
			@RequestParam("dataDate") String dataDate) {
		// Job logs are keyed by job id plus data date, so each date has its own run history.
		OwlLoggerKey key = new OwlLoggerKey(jobId, dataDate);
		OwlJobLogger jl = this.loggerMapper.selectByPrimaryKey(key);
		Map<String, Object> resultMap = new HashMap<>();
		if (jl != null) {
			String runStatus = jl.getRunStatus();
			// A running or cancelling run is only reported; nothing is launched.
			if ("running".equals(runStatus)) {
				resultMap.put("success", "running");
			} else if ("cancelling".equals(runStatus)) {
				resultMap.put("success", "cancelling");
			} else {
				// Any other logged status returns "fail" with per-task history, so the client can
				// choose between resuming and rerunning.
				resultMap.put("success", "fail");
				List<OwlTaskLogger> taskLoggers = this.taskLoggerMapper.selectByJob(key);
				Map<String, OwlTaskLogger> taskLoggerMap = new HashMap<>();
				// Indexes task logs by taskId; a later log with the same taskId replaces the
				// earlier one.
				for (OwlTaskLogger owlTaskLogger : taskLoggers) {
					taskLoggerMap.put(owlTaskLogger.getTaskId(), owlTaskLogger);
				}
				List<OwlJobTask> relations = this.jobService.getJobTaskRelation(jobId);
				List<Map<String, String>> list = new LinkedList<>();
				// Iterates the job's configured tasks, not the logs, so tasks that never ran are
				// listed too, with only hasRun set.
				for (OwlJobTask task : relations) {
					Map<String, String> map = new HashMap<>();
					String taskId = task.getTaskId();
					map.put("taskId", taskId);
					OwlTaskLogger owlTaskLogger = taskLoggerMap.get(taskId);
					if (StringUtil.isEmpty(owlTaskLogger)) {
						map.put("hasRun", "未跑过");
					} else {
						map.put("hasRun", "跑过");
						map.put("runStatus", owlTaskLogger.getRunStatus());
						map.put("errorMsg", owlTaskLogger.getErrorMsg());
					}
					list.add(map);
				}
				resultMap.put("message", list);
			}
		} else {
			// No log for this date means a first run, so the job starts at once with the flag
			// true, as manualLaunchJob does when resume is false.
			this.jobFactoryService.munualRunJob(jobId, true, dataDate);
			resultMap.put("success", "success");
		}
		return resultMap;
	}

	@ResponseBody
	@RequestMapping(params = "f=OWL.0103.launch", value = "manualLaunchJob.ajax")
	public String manualLaunchJob(@RequestParam("resume") Boolean resume, @RequestParam("jobId") String jobId,
			@RequestParam("dataDate") String dataDate) {

		// The resume flag is inverted: resume=true passes false and resume=false passes true,
		// matching the fresh launch in manualLaunchCheck.
		this.jobFactoryService.munualRunJob(jobId, !resume, dataDate);
		return "已经注册流程";
	}

	/**
	 *
	 * @Description: 列出所有job供前台列表展示
	 *
	 * @return List<OwlJob>
	 */
	@ResponseBody
	@RequestMapping(params = "f=OWL.0103.allList", value = "listAllJobs.ajax")
	public List<OwlJob> listJobs() {
		// Unpaged overload that returns every job for list displays.
		return this.jobService.listJobs();
	}

	/**
	 * 判断为生产环境还是测试开发环境
	 *
	 * @return 非DEV、TEST环境时返回true
	 */
	private boolean isShowDet() {
		String configValue = JesConfig.getConfigValue("JES_ENV_TYPE");
		// The comparison is exact and case-sensitive, so "PROD", "dev" or any other value returns
		// true.
		if (!configValue.equals("DEV") && !configValue.equals("TEST")) {
			return true;
		}
		return false;
	}

}
