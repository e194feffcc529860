/*
 * Spring MVC controller for the task run log screen. It renders the log page template, flagged
 * with whether the environment counts as development or test. It serves paged and unpaged log
 * queries, deletes single log entries, and purges logs by an age in days, which the service first
 * counts.
 */
package jes.ioc.web.c.owl;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.s.owl.OwlTaskLoggerService;
import jes.pub.runtime.JesConfig;
import jes.sys.entity.owl.OwlTaskLogger;
import jes.tools.EasyMap;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 
 * <p>
 * 文件名称:OwlTaskLoggerController.java
 * </p>
 * 
 */
@Controller
public class OwlTaskLoggerController {
	
	@Autowired
	private OwlTaskLoggerService taskLoggerService;

	/**
	 * @MethodName: forOwlTaskLogger
	 * @Description: 传值到OwlTaskLogger视图文件里显示
	 * @param map
	 * @param jobId
	 * @param taskId
	 * @param dataDate
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	@RequestMapping(value = "owlTaskLogger.do", params = "f=OWL.0106")
	public String forOwlTaskLogger(ModelMap map, @RequestParam(value = "jobId", defaultValue = "") String jobId,
			@RequestParam(value = "taskId", defaultValue = "") String taskId,
			@RequestParam(value = "dataDate", defaultValue = "") String dataDate) throws UnsupportedEncodingException {
		EasyMap easyMap = new EasyMap();
		// envType holds the JSON form of isShowDet(): true unless JES_ENV_TYPE is DEV or TEST.
		easyMap.putValue("envType",StringUtil.jsonFromObject(isShowDet()));
		// jobId and dataDate are stored before checkDependFunction.js is merged, so that template
		// can use them; the page template then receives everything.
		easyMap.putValue("jobId", jobId).putValue("dataDate", dataDate).putValue("checkDependFunction",
				TextTemplateUtil.mergingByClassPath("/vm/pub/checkDependFunction.js", easyMap));
		map.put("content", TextTemplateUtil.mergingByClassPath("vm/owl/owlTaskLogger.vm", easyMap));
		return "nojsp";
	}
	
	/**
	 * @MethodName: queryTaskLogger
	 * @Description: 查询日志详情方法，前台用来显示
	 * @param start
	 * @param limit
	 * @param map
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "queryOwlTaskLogger.ajax", params = "f=OWL.0106.query")
	public Object queryTaskLogger(@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam Map<String, String> map) {
		// The page and the total use the same filter map, which also holds f, start and limit.
		List<OwlTaskLogger> owlTaskLoggers = taskLoggerService.queryOwlTaskLogger(start, limit, map);
		int owlTaskLoggerCount = taskLoggerService.getOwlTaskLoggerCount(map);
		HashMap<String, Object> result = new HashMap<>();
		result.put("owlLoggers", owlTaskLoggers);
		result.put("total", owlTaskLoggerCount);
		return result;
	}


	/**
	 * @MethodName: deleteTaskJob
	 * @Description: 任务日志详情中，删除对应的日志
	 * @param logger
	 * @return
	 */
	@RequestMapping(value = "deleteTaskJob.ajax", params = "f=OWL.0106.deleteTaskJob")
	@ResponseBody
	public int deleteTaskJob(@RequestBody OwlTaskLogger logger) {
		// Returns the service's int result for removing the log entry given in the JSON body.
		return taskLoggerService.deleteTaskJob(logger);
	}

	/**
	 * @Title: isShowDet
	 * @Description:判断是开发环境还是生产环境
	 */
	private boolean isShowDet() {
		// 获取环境类型
		String jesEnvType = JesConfig.getConfigValue("JES_ENV_TYPE");
		// The match is exact and case-sensitive; any other value, including "dev", counts as
		// production and returns true.
		if (jesEnvType.equals("DEV") || jesEnvType.equals("TEST")) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * @Title: deleteOwlJobLogger
	 * @Description: 根据相差天数删除对应的日志
	 * @param days
	 * @return
	 */
	@RequestMapping(value ="deleteOwlJobLogger.ajax",params="f=OWL.0106.deleteOwlJobLogger")
	@ResponseBody
	public String deleteOwlJobLogger(@RequestParam("days")int days){
		//判断要删除数据是否为空
		if (taskLoggerService.selectOwlJobLogger(days) == 0) {
			//无要删除的数据
			return String.valueOf(-1);
		}
		// Reached only when the count for this day threshold is non-zero; when it is zero, "-1" is
		// returned and nothing is deleted.
		return taskLoggerService.deleteOwlJobLogger(days);
	}
	
	@ResponseBody
	@RequestMapping(value="queryOwlTaskLoggerList.ajax",params="f=OWL.0106")
	public List<OwlTaskLogger> queryOwlTaskLoggerList(@RequestParam Map<String, String>map){
		// Unlike queryOwlTaskLogger, this returns every matching row with no paging and no total.
		return taskLoggerService.queryOwlTaskLoggerList(map);
	}
}
