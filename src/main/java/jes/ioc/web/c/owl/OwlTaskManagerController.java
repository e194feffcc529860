/*
 * Spring MVC controller behind the task configuration page: it renders the page from a template
 * and answers AJAX calls that list, add, update and remove tasks, manage each task's dependency
 * records, and run a one-off test of a task. Requests go straight to the injected mappers and
 * services, and no state is kept between calls beyond those beans. Add and update replace a key
 * written between two '#' marks in the file name with its DES-encrypted form before saving. The
 * test call builds a runtime job wired with the same beans, keeps a temporary job log row while
 * the task runs, and then deletes it. Most failures come back as a map holding a "success" or
 * "failure" message rather than as HTTP errors.
 */
package jes.ioc.web.c.owl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import jes.ioc.dao.owl.OwlFilePathMapper;
import jes.ioc.dao.owl.OwlFtpServerMapper;
import jes.ioc.dao.owl.OwlJobLoggerMapper;
import jes.ioc.dao.owl.OwlJobTaskMapper;
import jes.ioc.dao.owl.OwlTaskLoggerMapper;
import jes.ioc.dao.owl.OwlTaskMapper;
import jes.ioc.s.owl.CheckOkFileStatusService;
import jes.ioc.s.owl.OwlFilePathService;
import jes.ioc.s.owl.OwlJobService;
import jes.ioc.s.owl.OwlTaskService;
import jes.pub.entity.DependInfo;
import jes.pub.model.ResultMsg;
import jes.pub.runtime.JesConfig;
import jes.subsystem.dao.DependInfoMapper;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.ClusterService;
import jes.subsystem.s.DependService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.PluginService;
import jes.sys.commons.owl.AbstractTask;
import jes.sys.commons.owl.AbstractTaskFactory;
import jes.sys.entity.owl.AfterTaskRun;
import jes.sys.entity.owl.OwlJobLogger;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.sys.entity.owl.OwlTask;
import jes.tools.EasyMap;
import jes.utils.DateUtil;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;
import jes.utils.third.DESEncrypter;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @Description:发送接收文件，导入数据，导出数据任务配置页面
 */

@Controller
public class OwlTaskManagerController
{
	private static final Logger logger = Logger.getLogger(OwlTaskManagerController.class);
	@Autowired
	private OwlTaskService taskService;
	@Autowired
	private OwlJobService jobService;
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
	private PluginService pluginService;	

	/**
	 * Runs once after injection, so AfterTaskRun is registered with the plugin service when this
	 * controller is created.
	 */
	@PostConstruct
	public void registerPlugin()
	{
		this.pluginService.register(AfterTaskRun.class);
	}

	@RequestMapping(value = "owlTask.do", params = "f=OWL.0104")
	public String forOwlTask(ModelMap modelMap)
	{
		EasyMap param = new EasyMap();
		// The template gets "true" or "false" as text, and the registered dependency types for its
		// choice list.
		param.putValue("devEnv", String.valueOf(JesConfig.isDevEnv()));
		param.putValue("dependList", dependInfoMapper.getDependTypeList());
		
		modelMap.put("content", TextTemplateUtil.mergingByClassPath("vm/owl/owlTask.vm", param));
		// The rendered page travels in the model under "content", and the fixed view name "nojsp"
		// is returned with it.
		return "nojsp";
	}

	@ResponseBody
	@RequestMapping(value = "getDependInfoList.ajax", params = "f=OWL.0104.getDependInfoList")
	public List<DependInfo> getDependInfoList(@RequestParam("taskId") String taskId)
	{
		// Dependencies are keyed by the triple system "OWL", task id and type "TASK"; removeTask
		// deletes by the same triple.
		return dependInfoMapper.selectBy3Key("OWL", taskId, "TASK");
	}

	@ResponseBody
	@RequestMapping(value = "flagIdList.ajax", params = "f=OWL.0104")
	public List<Map<String, Object>> getFlagIdList(@RequestParam("sql") String sql)
	{
		// 只执行依赖类型中登记的列表SQL
		for (Map<String, Object> dependType : dependInfoMapper.getDependTypeList())
		{
			// The match is exact string equality against each type's listSql, so text that differs
			// even by whitespace is not run and the empty list below is returned.
			if (sql.equals(dependType.get("listSql")))
			{
				return this.dependService.getFlagIdList(sql);
			}
		}
		return new LinkedList<Map<String, Object>>();
	}

	@ResponseBody
	@RequestMapping(value = "addDepend.ajax", params = "f=OWL.0104.addDepend")
	public Object addDepend(DependInfo dependInfo)
	{
		Map map = new HashMap<>();
		String taskId = dependInfo.getBusId();
		// busId carries the task id, and the task row must already exist before a dependency can
		// point at it.
		if (this.taskService.selectByPrimaryKey(taskId) == null)
		{
			map.put("failure", "请先保存任务再添加依赖");
			return map;
		}

		// The primary-key lookup rejects a duplicate before the insert is tried.
		if (this.dependInfoMapper.selectByPrimaryKey(dependInfo) != null)
		{
			map.put("failure", "该依赖已经添加");
			return map;
		}

		try
		{
			// Only a count of exactly one inserted row counts as success.
			if (this.dependInfoMapper.insertSelective(dependInfo) == 1)
			{
				map.put("success", "此依赖保存成功");
			} else
			{
				map.put("failure", "此依赖保存失败");
			}
			return map;
		} catch (Exception e)
		{
			logger.error("保存依赖信息失败", e);
			// The cause is preferred when present, so a wrapped database error shows its
			// underlying message.
			map.put("failure", (e.getCause() != null ? e.getCause() : e).toString());
		}
		return map;
	}

	@ResponseBody
	@RequestMapping(value = "removeDepend.ajax", params = "f=OWL.0104.removeDepend")
	public String removeDepend(@RequestBody DependInfo dep)
	{
		try
		{
			// Unlike addDepend, this one binds a JSON request body, and it answers with a plain
			// message string.
			if (this.dependInfoMapper.deleteByPrimaryKey(dep) == 1)
			{
				return "此依赖删除成功";
			}
			return "此依赖删除失败";
		} catch (Exception e)
		{
			logger.error("删除依赖信息失败", e);
			return (e.getCause() != null ? e.getCause() : e).toString();
		}
	}

	@ResponseBody
	@RequestMapping(value = "hasTaskId.ajax", params = "f=OWL.0104.hasTaskId")
	public int hasTaskId(@RequestParam("taskId") String taskId)
	{
		// Returns 1 when the lookup for this id comes back empty, meaning the id is free, and 0
		// when a task already has it.
		if (StringUtil.isEmpty(this.taskService.selectByPrimaryKey(taskId)))
		{
			return 1;
		}
		return 0;
	}

	@ResponseBody
	@RequestMapping(value = "listTasks.ajax", params = "f=OWL.0104.list")
	public HashMap<String, Object> listTasks(@RequestParam("start") int start, @RequestParam("limit") int limit, @RequestParam Map<String, String> map)
	{
		// The map holds every request parameter, start and limit included, and the same map goes
		// to the count so that total matches the filtered page.
		List list = this.taskService.getTaskByPage(start, limit, map);
		int taskCount = this.taskService.getCount(map);
		HashMap tempMap = new HashMap();
		tempMap.put("tasks", list);
		tempMap.put("total", taskCount);

		return tempMap;
	}

	@ResponseBody
	@RequestMapping(value = "addTask.ajax", params = "f=OWL.0104.add")
	public Object addtask(OwlTask task)
	{
		Map map = new HashMap();

		String taskId = task.getTaskId();
		if (this.taskService.selectByPrimaryKey(taskId) != null)
		{
			map.put("failure", "此任务已经存在");
			return map;
		}

		try
		{
			String fileName = task.getFileName();
			String key = "";
			// 如果含有#密钥加密标志位
			if (fileName.contains("#"))
			{
				// 获取前面含有#的标志字符串
				key = fileName.substring(fileName.indexOf("#") + 1,
						fileName.indexOf("#", fileName.indexOf("#") + 1));
				if (null != DESEncrypter.encrypt(key))
				{
					// replace swaps every occurrence of "#"+key, e.g. "data#abc#.txt" becomes
					// "data#" + encrypted "abc" + "#.txt"; encrypt is called a second time here
					// for the value.
					fileName = fileName.replace("#" + key,
							"#" + DESEncrypter.encrypt(key));
				}
			}
			task.setFileName(fileName);
			if (this.taskService.insert(task) == 1)
			{
				map.put("success", "此任务保存成功");
			} else
			{
				map.put("failure", "此任务保存失败");
			}
			return map;
		} catch (Exception e)
		{
			logger.error("保存任务信息失败", e);
			map.put("failure", (e.getCause() != null ? e.getCause() : e).toString());
		}
		return map;
	}

	@ResponseBody
	@RequestMapping(value = "updateTask.ajax", params = "f=OWL.0104.update")
	public Object updatetask(OwlTask task)
	{
		Map map = new HashMap();
		try
		{
			String fileNameNew = task.getFileName();// 密码为新输入的密码
			// If no task has this id, the lookup result is dereferenced here and the exception is
			// reported through the catch below.
			String fileNameOld = this.taskService
					.selectByPrimaryKey(task.getTaskId()).getFileName();// 密码为原密码
			// 如果含有#密钥加密标志位
			if (fileNameNew.contains("#"))
			{
				// 获取前面含有#的标志字符串
				// 得到原来的密钥，然后与新密码加密后的密码进行比较，如果不一样则更新，一样则保留原密码不需要更新
				String keyOld = fileNameOld == null || !fileNameOld.contains("#") ? null : fileNameOld.substring(fileNameOld.indexOf("#") + 1,
						fileNameOld.indexOf("#", fileNameOld.indexOf("#") + 1));
				// keyOld is null when the stored name has no '#'. The new text is compared with
				// the stored text, which already holds the encrypted key, so resubmitting the
				// stored value leaves it as is and any other text is encrypted as a new key.
				String keyNew = fileNameNew.substring(fileNameNew.indexOf("#") + 1,
						fileNameNew.indexOf("#", fileNameNew.indexOf("#") + 1));
				if (!keyNew.equals(keyOld))
				{
					if (null != DESEncrypter.encrypt(keyNew))
					{
						task.setFileName(fileNameNew.replace("#" + keyNew,
							"#" + DESEncrypter.encrypt(keyNew)));
					}
				}
				
			}
			
			// When the keys match, the task is saved with the file name exactly as it was
			// submitted.
			if (this.taskService.update(task) == 1)
			{
				map.put("success", "此任务修改成功");
			} else
			{
				map.put("failure", "此任务修改失败");
			}
			return map;
		} catch (Exception e)
		{
			logger.error("修改任务信息失败", e);
			map.put("failure", (e.getCause() != null ? e.getCause() : e).toString());
		}
		return map;
	}
	
	@ResponseBody
	@RequestMapping(value = "removeTask.ajax", params = "f=OWL.0104.remove")
	public Object removeTask(@RequestParam("taskIds") String taskIds)
	{
		try
		{
			int resultDepForTask = 0;
			int resultTask = 0;
			// Ids are comma-separated, e.g. "t1,t2" handles t1 and then t2. For each id the
			// dependencies, the task and its job links are removed, and the task result is checked
			// only after the links are gone. An id that fails stops the loop while earlier ids
			// stay removed.
			for (String taskId : taskIds.split(","))
			{
				this.dependInfoMapper.deleteBy3Key("OWL", taskId, "TASK");
				resultTask = this.taskService.removeTask(taskId);
				resultDepForTask = this.jobService.removeJobTaskRelationByTask(taskId);

				if (resultDepForTask < 0)
				{
					return "删除流程的任务信息失败";
				}
				if (resultTask < 0)
				{
					return "删除任务信息失败";
				}
			}
			return "删除任务信息成功";
		} catch (Exception e)
		{
			logger.error("删除任务信息失败", e);
			return (e.getCause() != null ? e.getCause() : e).toString();
		}
	}

	// 获取任务依赖数据源可选项
	@ResponseBody
	@RequestMapping(value = "getOwlDataSource.ajax", params = "f=OWL.0104.dataSource")
	public List<Map<String, String>> getOwlDataSource()
	{
		List<Map<String, String>> datasources = this.jobService.getOwlDataSource();
		List<Map<String, String>> list = new LinkedList<Map<String, String>>();
		for (Map<String, String> datasource : datasources)
		{
			Map<String, String> map = new HashMap<String, String>();
			// Only the display name is kept, made of the name plus the SS_ID in brackets, e.g.
			// "ods(01)".
			map.put("DS_NAME", datasource.get("DS_NAME") + "(" + datasource.get("SS_ID") + ")");
			list.add(map);
		}
		return list;
	}

	@ResponseBody
	@RequestMapping(value = "testTask.ajax", params = "f=OWL.0104.testTask")
	public Object testTask(OwlTask task)
	{
		Map result = new HashMap();
		// Within this method this name hides the static log4j logger; here it is the job log row
		// for the test run.
		OwlJobLogger logger = null;
		try
		{
			OwlRuntimeJob owlRuntimeJob = new OwlRuntimeJob();
			// The id is "testTask" followed by the current milliseconds, so each test run gets its
			// own job id.
			String testTaskId = "testTask"
					+ String.valueOf(System.currentTimeMillis());
			String dataDate = DateUtil.getToday();
			
			logger = new OwlJobLogger(testTaskId, dataDate);
			logger.setBeginTime(DateUtil.getNowTime());//设置开始时间

			// The log row exists only while the test runs and is deleted after the result at the
			// end of the try, or in the catch.
			loggerMapper.insertSelective(logger);
			AbstractTask owlTask = AbstractTaskFactory.createTask(task.getTaskType());
			owlRuntimeJob.setOwlJobId(testTaskId);
			owlRuntimeJob.setDataDate(dataDate);
			owlRuntimeJob.setJobTaskMapper(this.jobTaskMapper);
			owlRuntimeJob.setTaskMapper(this.taskMapper);
			owlRuntimeJob.setLoggerMapper(this.loggerMapper);
			owlRuntimeJob.setOwlTaskLoggerMapper(this.owlTaskLoggerMapper);
			owlRuntimeJob.setCheckOkFileStatusService(this.checkOkFileStatusService);
			owlRuntimeJob.setOwlFilePathMapper(this.owlFilePathMapper);
			owlRuntimeJob.setDependService(this.dependService);
			owlRuntimeJob.setOwlTaskLoggerMapper(this.owlTaskLoggerMapper);
			owlRuntimeJob.setAsynRunner(this.asynRunner);
			owlRuntimeJob.setClusterService(this.clusterService);
			owlRuntimeJob.setJdbcSupportDAO(this.jdbcSupportDAO);
			owlRuntimeJob.setFtpServerMapper(this.ftpServerMapper);

			// Removes task log rows whose job id matches "%testTask%", which clears what earlier
			// test runs left before this one starts.
			this.owlTaskLoggerMapper.deleteByAddTaskJobId("%testTask%");
			//结果标记为一次性测试
			ResultMsg status = owlTask.owlRunTask(owlRuntimeJob, task, true);
			if (status.isSuccess())
			{
				// Any status message is appended after an HTML "<BR>" so the page shows it on a
				// new line.
				result.put(
						"success",
						"功能测试成功."
								+ (status.getMessage() != null ? "<BR>"
										+ status.getMessage() : ""));
			} else
			{
				result.put("failure", "功能测试出现异常:" + status.getMessage());
			}
			this.loggerMapper.deleteByPrimaryKey(logger);
		} catch (Throwable e)
		{
			result.put("failure", "功能测试出现异常:" + e.getMessage());
			// 删除测试用的流程日志
			if (logger != null)
			{
				this.loggerMapper.deleteByPrimaryKey(logger);
			}
		}
		return result;
	}

}
