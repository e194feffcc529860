/*
 * Spring MVC controller for re-running one task over a range of data dates, and for listing the
 * tasks that can be re-run. The run action expands the date range by frequency and checks the task
 * type. It clears old task logs for those dates, then hands a date-by-date loop to AsynRunner and
 * records an audit entry. A single OwlRuntimeJob, wired with the mappers and services injected
 * here, is shared by every date in the loop. The request returns the generated job id straight
 * away, while the runs carry on in the background.
 */
package jes.ioc.web.c.owl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.owl.OwlFilePathMapper;
import jes.ioc.dao.owl.OwlFtpServerMapper;
import jes.ioc.dao.owl.OwlJobLoggerMapper;
import jes.ioc.dao.owl.OwlJobTaskMapper;
import jes.ioc.dao.owl.OwlTaskLoggerMapper;
import jes.ioc.dao.owl.OwlTaskMapper;
import jes.ioc.s.owl.CheckOkFileStatusService;
import jes.ioc.s.owl.OwlFilePathService;
import jes.ioc.s.owl.OwlTaskLoggerService;
import jes.ioc.s.owl.OwlTaskService;
import jes.pub.entity.AuditLog;
import jes.pub.model.ResultMsg;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.AuditLogMapper;
import jes.subsystem.dao.DependInfoMapper;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.ClusterService;
import jes.subsystem.s.DependService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.OnlineLogService;
import jes.sys.commons.owl.AbstractTaskFactory;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.sys.entity.owl.OwlTask;
import jes.tools.EasyMap;
import jes.tools.frequence.Frequence;
import jes.utils.DateUtil;
import jes.utils.StringUtils;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/** 
 * @ClassName: OwlTaskAddRunController
 * @Description: 任务补跑 
 *
 */
@Controller
public class OwlTaskAddRunController {
	
	private static final Logger logger = Logger.getLogger(OwlTaskAddRunController.class);

    /**
     * The injected beans are mostly not used directly; they are handed to each OwlRuntimeJob so
     * the task can reach data access and cluster services while it runs.
     */
    @Autowired
    private OwlTaskService taskService;
    @Autowired
	private CheckOkFileStatusService checkOkFileStatusService;
    @Autowired
    private OwlFilePathService owlFilePathService;
    @Autowired
	private OwlFilePathMapper owlFilePathMapper;
    @Autowired
    private DependInfoMapper dependInfoMapper;
    @Autowired
    private DependService dependService;
    @Autowired
    private OwlTaskLoggerMapper owlTaskLoggerMapper;
	@Autowired
	private AsynRunner asynRunner;
	@Autowired
	private ClusterService clusterService;
	@Autowired
	private JdbcSupportDAO jdbcSupportDAO;
	@Autowired
	private OwlFtpServerMapper ftpServerMapper;
	@Autowired
	private OwlJobTaskMapper jobTaskMapper;
	@Autowired
	private OwlTaskMapper taskMapper;
	@Autowired
	private OwlJobLoggerMapper loggerMapper;
	@Autowired
	private OnlineLogService onlineLogService;
	@Autowired
	private OwlTaskLoggerService taskLoggerService;

	/**
	 * @Title: forOwlTask @Description: 任务补跑页面 @param map @param preTaskId @return
	 * String 视图名
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "owlTaskAddRun.do", params = "f=*.0110")
	public String forOwlTask(ModelMap map, @RequestParam(value = "preTaskId", required = false, defaultValue = "all") String preTaskId) {
		// preTaskId is stored before checkDependFunction.js is merged, so that template sees it;
		// the main script then sees both values.
		EasyMap easyMap = new EasyMap();
		easyMap.putValue("", "");
		//上游任务ID，默认为all
		easyMap.putValue("preTaskId", preTaskId).putValue("checkDependFunction",
				TextTemplateUtil.mergingByClassPath("/vm/pub/checkDependFunction.js", easyMap));
		map.put("jsContent", TextTemplateUtil.mergingByClassPath("vm/owl/owlTaskAddRun.js", easyMap));
		return "nojsp4js";
	}

	/**
	 * @Title: listTasks
	 * @param map
	 * @param start
	 * @param limit
	 * @return
	 * @Description: 分页查询任务列表
	 */
	@ResponseBody
	@RequestMapping(value = "listTasks.ajax", params = "f=*.0110")
	public HashMap<String, Object> listTasks(@RequestParam Map<String, String> map,	@RequestParam("start") int start, @RequestParam("limit") int limit) {
		// Every request parameter, including f, start and limit, goes into the filter map used by
		// both the page query and the count query.
		List<OwlTask> tasks = taskService.getTaskByPreTaskId(start, limit, map);
		int count = taskService.getCountByPreTaskId(map);
		HashMap<String, Object> result = new HashMap<>();
		result.put("tasks", tasks);
		result.put("total", count);
		return result;
	}
	
	
	/**
	 * @Title: taskAddRun
	 * @Description: 任务补跑方法
	 * @param owlTask
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "taskAddRun.ajax", params = "f=OWL.0110")
	public ResultMsg taskAddRun(@RequestBody OwlTask owlTask,@RequestParam("startDataDate")String startDataDate,@RequestParam("endDataDate")String endDataDate,@RequestParam("freq")String freq,@RequestParam("checkDepend")Boolean checkDepend) {
		try {
			// The job id is "addRun" followed by the current epoch milliseconds, and it is
			// returned to the caller to identify this run.
			String jobId = "addRun" + String.valueOf(System.currentTimeMillis());
			// Expands the start and end dates into every data date of the given frequency; the
			// rest of the method works on this list.
			List<String>dates = Frequence.getAllDataDate(startDataDate, endDataDate, freq);
			// 不存在的任务类型在此即报错, 不删日志也不补跑; 运行时每个日期另建任务对象
			AbstractTaskFactory.createTask(owlTask.getTaskType());
			// One job object serves all dates; its data date is overwritten before each run, so
			// the dates have to run one after another, as the loop below does.
			final OwlRuntimeJob owlRuntimeJob = new OwlRuntimeJob();
			owlRuntimeJob.setOwlJobId(jobId);
			owlRuntimeJob.setJobTaskMapper(jobTaskMapper);
			owlRuntimeJob.setLoggerMapper(loggerMapper);
			owlRuntimeJob.setTaskMapper(taskMapper);
			owlRuntimeJob.setOwlTaskLoggerMapper(owlTaskLoggerMapper);
			owlRuntimeJob.setCheckOkFileStatusService(checkOkFileStatusService);
			owlRuntimeJob.setOwlFilePathMapper(owlFilePathMapper);
			owlRuntimeJob.setDependService(dependService);
			owlRuntimeJob.setOwlTaskLoggerMapper(owlTaskLoggerMapper);
			owlRuntimeJob.setAsynRunner(asynRunner);
			owlRuntimeJob.setClusterService(clusterService);
			owlRuntimeJob.setJdbcSupportDAO(jdbcSupportDAO);
			owlRuntimeJob.setFtpServerMapper(ftpServerMapper);
           // Above 900 dates, every log of the task is deleted instead of listing the dates;
           // otherwise only the logs for the listed dates are deleted, joined with "','", so dates
           // d1 and d2 become d1','d2.
           if (dates.size() > 900) {
        	   //删除同一个任务下所有日志
			owlTaskLoggerMapper.deleteByTaskId(owlTask.getTaskId());
		} else {
			//删除同一个任务，补跑日期范围内的日志
			owlTaskLoggerMapper.deleteByTaskIdAndDataDate(owlTask.getTaskId(), StringUtils.join(dates,"','"));
		}
			// The loop runs on AsynRunner after this method returns; errors thrown there do not
			// reach the catch below.
			asynRunner.run(new Runnable() {
				@Override
				public void run() {
					for (String date : dates) {
						// Dates run in list order, and the loop stops at the first date whose run
						// is not successful, so later dates are skipped.
						owlRuntimeJob.setDataDate(date);
						// 每个日期用新的任务对象, 如同流程运行时
						if (!AbstractTaskFactory.createTask(owlTask.getTaskType()).owlRunTask(owlRuntimeJob, owlTask, checkDepend).isSuccess()) {
							break;
						}
					}					
				}
			});
			//调用任务补跑审核日志方法
			owlAuditLog(owlTask, startDataDate, endDataDate,freq);
			// The audit entry is written once scheduling succeeds, before any date has finished
			// running.
			return new ResultMsg(true,jobId);
		} catch (Throwable e) {
		   // Any Throwable raised before scheduling, such as a bad date range, an unknown task
		   // type or a failed log delete, is logged, and a failure result is returned.
		   logger.error("任务补跑失败！！！",e);
		   return ResultMsg.getFailureOnly();
		}
		
	}
	
	/**
	 * @Title: owlAuditLog
	 * @Description: 任务补跑审核日志方法
	 * @param owlTask
	 * @param startTime
	 * @param endtime
	 * @param freq
	 */
	public void owlAuditLog(OwlTask owlTask, String startTime, String endtime,String freq) {
		AuditLog auditLog = new AuditLog();
		String operType = "任务补跑";
		String operContent = "任务ID:" + owlTask.getTaskId() + "," + "开始时间:" + startTime + "," + "结束时间:"
				+ endtime + "," + "频度:" + freq;
		auditLog.setOperType(operType);
		auditLog.setOperDateTime(DateUtil.getNowTime());
		auditLog.setSsId("OWL");
		auditLog.setOperUser(LoginManager.getUserId());
		auditLog.setOperObject("owlTask");
		auditLog.setOperContent(operContent);
		// The same text is stored as both the content and the object key of the audit entry.
		auditLog.setOperObjectKey(operContent);
		auditLogMapper.insert(auditLog);
	}
	/**
	 * 插入审核日志
	 */
	@Autowired
	private AuditLogMapper auditLogMapper;

	/**
	 * @Title: deleteRunJobByTaskId
	 * @Description: 根据任务ids删除日志
	 * @param taskIds
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "deleteRunJobByTaskId.ajax", params = "f=OWL.0110")
	public boolean deleteRunJobByTaskId(@RequestParam("taskIds") List<String> taskIds) {
		// Deletes run logs for all given task ids in one service call; the service decides the
		// boolean result.
		return taskLoggerService.deleteRunJobByTaskId(taskIds);
	}

}
