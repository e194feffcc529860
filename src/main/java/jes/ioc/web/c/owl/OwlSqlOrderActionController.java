/*
 * Spring MVC controller for SQL configurations and their execution logs, with every mapping
 * requiring the request parameter f=OWL.0120. The page action renders a script template into the
 * model; the ajax actions pass requests to OwlSqlOrderService for configurations and to
 * OwlSqlLoggerService for logs. Paged lists return a map holding the full count under "total" and
 * the current page of rows. Multi-select deletes arrive as comma-separated parallel parameters and
 * are deleted one pair or triple at a time, in request order.
 */
package jes.ioc.web.c.owl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.s.owl.OwlSqlLoggerService;
import jes.ioc.s.owl.OwlSqlOrderService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.sys.entity.owl.SqlOrder;
import jes.utils.TextTemplateUtil;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/** 
 * @ClassName: OwlSqlOrderActionController
 * @Description: SQL配置及执行日志
 *  
 */
@Controller
public class OwlSqlOrderActionController {

	/**
	 * Handles configuration rows: execution, add, update, count, page and delete.
	 */
	@Autowired
	OwlSqlOrderService owlsqlOrderService;
	/**
	 * Handles execution log rows: filtered count, filtered page and delete.
	 */
	@Autowired
	OwlSqlLoggerService owlSqlLoggerService;

	@RequestMapping(value = "owlSQLOrder.do", params = "f=OWL.0120")
	public String forOwlSqlOrder(ModelMap map) {
		map.put("", "");
		// The script template is merged with the same model map and stored under "content" for the
		// "nojspDownload" view to emit.
		map.put("content", TextTemplateUtil.mergingByClassPath("vm/owl/owlSqlOrder.js", map));
		return "nojspDownload";
	}
	
	@ResponseBody
	@RequestMapping(value="executeSql.ajax",params="f=OWL.0120")
	public void executeSql(@RequestParam("groupId") String groupId,@RequestParam("dataDate")String dataDate){
		// Runs the configuration group for the given data date; the method returns void, so the
		// response carries no result.
		owlsqlOrderService.executeSql(groupId,dataDate);	
	}

	/**
	 * @Title: addSqlOrder @Description: 添加sql配置 @param sqlOrder @return
	 * EasyResult4FormSubmit
	 */
	@ResponseBody
	@RequestMapping(value = "addSqlOrder.ajax", params = "f=OWL.0120")
	public EasyResult4FormSubmit addSqlOrder(SqlOrder sqlOrder) {
		return owlsqlOrderService.addSqlOrder(sqlOrder);
	}

	/**
	 * @Title: updateSqlOrder @Description: 修改sql配置 @param sqlOrder @return
	 * EasyResult4FormSubmit
	 */
	@ResponseBody
	@RequestMapping(value = "updateSqlOrder.ajax", params = "f=OWL.0120")
	public EasyResult4FormSubmit updateSqlOrder(SqlOrder sqlOrder) {
		return owlsqlOrderService.updateSqlOrder(sqlOrder);
	}

	/**
	 * @Title: sqlList @Description: 分页查询sql配置 @param start @param limit @return
	 * Map 总数和sql列表
	 */
	@ResponseBody
	@RequestMapping(value = "getActionSqlList.ajax", params = "f=OWL.0120")
	public Map<String, Object> sqlList(@RequestParam("start") int start, @RequestParam("limit")int limit) {
		Map<String, Object> result = new HashMap<String, Object>();
		// The total comes from a separate count call and ignores start and limit, so the client
		// can size its pager while receiving only one page.
		int total = owlsqlOrderService.selectCount();
		List<SqlOrder> sqlList = owlsqlOrderService.selectAllSql(start, limit);
		result.put("total", total);
		result.put("sqlList", sqlList);
		return result;
	}

	/**
	 * @Title: loggerList @Description: 分页查询sql执行日志 @param map @param start @param limit
	 * @return Map 总数和日志列表
	 */
	@ResponseBody
	@RequestMapping(value = "getLoggerList.ajax", params = "f=OWL.0120")
	public Map<String, Object> loggerList(@RequestParam Map<String, String> map,@RequestParam("start")int start,@RequestParam("limit") int limit) {
		Map<String, Object> result = new HashMap<String, Object>();
		// The filter map holds every request parameter, including f, start and limit, so the
		// service receives those keys as well as the real filters.
		int total = owlSqlLoggerService.selectCount(map);
		// RowBounds takes an offset and a row limit: start=20, limit=10 skips 20 rows and returns
		// at most 10.
		List<?> loggers = owlSqlLoggerService.selectAllLoggers(new RowBounds(start,limit),map);
		result.put("total", total);
		result.put("loggerList", loggers);
		return result;
	}

	/**
	 * @Title: deleteSql @Description: 删除sql配置 @param groupId @param sn @return
	 * boolean 是否删除成功
	 */
	@ResponseBody
	@RequestMapping(value = "deleteSql.ajax", params = "f=OWL.0120")
	public boolean deleteSql(@RequestParam("groupId") String groupId, @RequestParam("sn") String sn) {
		// 多选删除
		if (groupId.contains(",")) {
			// groupId and sn must hold the same number of values, matched by position: "g1,g2"
			// with "3,4" deletes (g1,3) and then (g2,4).
			String[] groupIds = groupId.split(",");
			String[] sns = sn.split(",");
			List<String> groupIdList = new ArrayList<String>();
			List<String> snList = new ArrayList<String>();
			Boolean success = true;
			// 遍历数组来构造list列表
			for (int i = 0; i < groupIds.length; i++) {
				groupIdList.add(groupIds[i]);
				snList.add(sns[i]);
			}
			for (int i = 0; i < groupIdList.size(); i++) {
				String currentGroupId = groupIdList.get(i);
				// Each sn must parse as an int, otherwise NumberFormatException ends the request.
				int currentSn = Integer.parseInt(snList.get(i));
				// Deletion stops at the first failure and returns false; rows already deleted
				// earlier in the loop stay deleted.
				success = owlsqlOrderService.deleteSql(currentGroupId, currentSn);
				if (!success) {
					break;
				}
			}
			return success;
		} else {
			// With no comma present, the single pair is deleted directly.
			return owlsqlOrderService.deleteSql(groupId, Integer.parseInt(sn));
		}
	}

	/**
	 * @Title: deleteLogger @Description: 删除sql执行日志 @param groupId @param sn
	 * @param dataDate @return boolean 是否删除成功
	 */
	@ResponseBody
	@RequestMapping(value = "deleteLogger.ajax", params = "f=OWL.0120")
	public boolean deleteLogger(@RequestParam("groupId") String groupId, @RequestParam("sn") String sn,
			@RequestParam("datadate") String dataDate) {
		// 多选删除
		if (groupId.contains(",")) {
			// The three lists line up by position, so entry i of groupId, sn and datadate together
			// identify one log row.
			String[] groupIds = groupId.split(",");
			String[] sns = sn.split(",");
			String[] dataDates = dataDate.split(",");
			List<String> groupIdList = new ArrayList<String>();
			List<String> snList = new ArrayList<String>();
			List<String> dataDateList = new ArrayList<String>();
			Boolean success = true;
			// 遍历数组来构造list列表
			for (int i = 0; i < groupIds.length; i++) {
				groupIdList.add(groupIds[i]);
				snList.add(sns[i]);
				dataDateList.add(dataDates[i]);
			}
			for (int i = 0; i < groupIdList.size(); i++) {
				String currentGroupId = groupIdList.get(i);
				int currentSn = Integer.parseInt(snList.get(i));
				String currentDataDate = dataDateList.get(i);
				// As with configurations, the loop stops at the first failed delete and earlier
				// deletions are kept.
				success = owlSqlLoggerService.deleteLogger(currentGroupId, currentSn, currentDataDate);
				if (!success) {
					break;
				}
			}
			return success;
		} else {
			// Note that the data date arrives under the request name "datadate", which is
			// lower-case.
			return owlSqlLoggerService.deleteLogger(groupId, Integer.parseInt(sn), dataDate);
		}
	}

}
