/*
 * Handles the job run log page. It renders the page template, returns paged log queries and paged
 * latest-run queries with their totals, and cancels or deletes a single run record. Listing and
 * deleting go through the logger service, while cancelling calls the mapper directly to update the
 * run status.
 */
package jes.ioc.web.c.owl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.owl.OwlJobLoggerMapper;
import jes.ioc.s.owl.OwlLoggerService;
import jes.pub.runtime.JesConfig;
import jes.sys.entity.owl.OwlJobLogger;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 作业实例化记录控制器类
 */
@Controller
public class OwlJobLoggerController {
	
	@Autowired
	private OwlLoggerService loggerService;
	
	@Autowired
	private OwlJobLoggerMapper loggerMapper ;

	/**
	 * 作业实例化记录页面初始化
	 * @param model
	 * @param params 参数
	 * @return 视图名
	 */
	@RequestMapping(value = "owlJobLogger.do", params = { "f=OWL.0105" })
	public String forOwlJobLogger(ModelMap model,@RequestParam Map<String, String> params) {
		Map<String, Object> content = new HashMap<>();
		// envType carries the isShowDet flag, true outside DEV and TEST, not the environment name
		// itself.
		content.put("envType", isShowDet());
		// The optional jobId request parameter is passed through to the template and is null when
		// absent.
		content.put("jobId", params.get("jobId"));
		// The dependency-check script is merged with the same model first and embedded in the page
		// content.
		content.put("checkDependFunction", TextTemplateUtil.mergingByClassPath("/vm/pub/checkDependFunction.js", model));
		model.put("content", TextTemplateUtil.mergingByClassPath("vm/owl/owlJobLogger.vm", content));
		return "nojsp";
	}
	
	/**
	 * 根据条件查询作业实例化信息
	 * @param start 分页查询初始位置
	 * @param limit 分页查询每页显示的记录数
	 * @param params 参数
	 * @return 查询结果
	 */
	@ResponseBody
	@RequestMapping(value = "queryOwlJobLogger.ajax", params = { "f=OWL.0105.query" })
	public Object queryJobLogger(@RequestParam("start") int start,
			@RequestParam("limit") int limit,
			@RequestParam Map<String,String> params){
		// params holds every request parameter, including start, limit and f. The page and the
		// total come from two separate service calls with the same params, so total counts all
		// matches, not only this page.
		List<OwlJobLogger> list = loggerService.queryJobLoggerbyPage(start, limit, params);
		int total = loggerService.getCount(params);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loggers", list);
		map.put("total", total);
		return map;
	}
	
	/**
	 * 查询作业最新实例化记录
	 * @param start 分页查询初始位置
	 * @param limit 分页查询每页显示的记录数
	 * @param params 查询参数
	 * @return 查询结果
	 */
	@ResponseBody
	@RequestMapping(value = "listOwlJobLoggerLastest.ajax", params = { "f=OWL.0105" })
	public Object listOwlJobLoggerLastest(@RequestParam("start") int start,
										  @RequestParam("limit") int limit,
										  @RequestParam Map<String,String> params){
		// Returns the same loggers-plus-total shape as queryJobLogger, so the client can page both
		// lists the same way.
		List<OwlJobLogger> list = loggerService.listOwlJobLoggerLastest(start, limit, params);
		int total = loggerService.countOwlJobLoggerLatest(params);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loggers", list);
		map.put("total", total);
		return map;
	}
	
	
	/**
	 * 作业-实例停止
	 * @param jobLogger 作业实例化信息vo
	 */
	@ResponseBody
	@RequestMapping(value = "cancelJob.ajax",params = "f=OWL.0105.cancelJob")
	public void cancelJob(@RequestBody OwlJobLogger jobLogger){
		// Only updates the record's run status through the mapper; the response body is empty.
		loggerMapper.updateRunStatus4Cancelling(jobLogger);
	}
	
	/**
	 * 删除作业实例化记录
	 * @param jobLogger 作业实例化信息vo
	 * @return 删除结果
	 */
	@RequestMapping(value = "deleteJob.ajax", params = "f=OWL.0105.deleteJob")
	@ResponseBody
	public int deleteJob(@RequestBody OwlJobLogger jobLogger) {
		return loggerService.deleteJob(jobLogger);
	}
	
	/**
	 * 是否为生产环境
	 * @return 是否为生产环境
	 */
	private boolean isShowDet(){
		String jesEnvType = JesConfig.getConfigValue("JES_ENV_TYPE");
		// The comparison is case-sensitive, so any other value, including lower-case dev or test,
		// counts as production and yields true.
		if (jesEnvType.equals("DEV") || jesEnvType.equals("TEST")) {
			return false;
		} else {
			return true;
		}
	}
}
