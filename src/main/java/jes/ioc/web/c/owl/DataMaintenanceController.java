/*
 * Serves the data-maintenance screen and its AJAX calls, each mapped only for requests carrying
 * f=OWL.0130. The page handler renders a script template into the model and returns a view name.
 * The AJAX handlers pass request parameters or bound MaintenanceData objects to
 * DataMaintenanceService and return its results as response bodies. List requests return the total
 * and the current page together, and deletion accepts a comma-separated id list that it breaks
 * into single deletes.
 */
package jes.ioc.web.c.owl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.s.owl.DataMaintenanceService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.sys.entity.owl.MaintenanceData;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DataMaintenanceController {
	@Autowired
	private DataMaintenanceService dataMaintenanceService;
	/**
	 * 加载数据维护界面
	 *
	 * @param map
	 * @return
	 */
	@RequestMapping(value = "owlDataMaintenance.do", params = "f=OWL.0130")
	public String gotoPage(ModelMap map) {
		map.put("","");
		// The template is merged with the model itself, so entries put into it above are visible
		// to the template.
		map.put("content", TextTemplateUtil.mergingByClassPath("/vm/owl/dataMaintenance.js",map));
		return "nojspDownload";
	}
	
	
	
	
	/**
	 * 分页查询数据维护信息
	 * @param start
	 * @param limit
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "getDataMaintenanceList.ajax",params = "f=OWL.0130")
	public Map<String, Object> getDataMaintenanceList(@RequestParam  Map<String,String> params,
			@RequestParam("start")int start,@RequestParam("limit")int limit){
		// Because params binds every request parameter, start and limit also appear in the filter
		// map given to the service.
		Map<String, Object> result = new HashMap<>();
		result.put("total", dataMaintenanceService.selectCount(params));
		result.put("dataMaintenanceList", dataMaintenanceService.selectMaintenanceDatas(new RowBounds(start,limit),params));
		return result;
	}
	
	
	/**
	 * 获取后台的信息维护信息
	 *
	 * @return
	 */
	public List<MaintenanceData> getAllDataMaintenance(){
		// No request mapping is declared here, so this is reached only by direct Java calls, not
		// over HTTP.
		return dataMaintenanceService.handleAllMaintenanceDatas();
	}

	
	/**
	 * 添加维护信息
	 *
	 * @param data
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "addMaintenanceData.ajax",params = "f=OWL.0130" )
	public EasyResult4FormSubmit addMaintenanceData(MaintenanceData data){
		return dataMaintenanceService.addMaintenanceData(data);
		
	}
	
	/**
	 * 修改数据维护信息
	 *
	 * @param data
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "updateMaintenance.ajax" ,params = "f=OWL.0130")
	public EasyResult4FormSubmit updateMaintenance(MaintenanceData data){
		return dataMaintenanceService.updateMaintenance(data);
	}

	/**
	 * 删除维护信息，多个id以逗号分隔
	 *
	 * @param tableIds
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "deleteMaintenanceData.ajax",params = "f=OWL.0130")
	public boolean deleteMaintenanceData(@RequestParam("tableId")String tableIds){
		// A list such as 'a,b,c' deletes a, then b, then c and stops at the first false. If b
		// fails, a stays deleted, c is not tried and false is returned. split drops trailing empty
		// parts, so 'a,b,' handles just a and b.
		if(tableIds.contains(",")){
			String[] split = tableIds.split(",");
			List<String> arrayList = new ArrayList<>();
			Boolean flag = true;
			for(int i=0; i<=split.length-1; i++)	{
			    arrayList.add(split[i]);		    
			}
			for(int i=0; i<=arrayList.size()-1; i++){
				String tableId = arrayList.get(i);
				flag = dataMaintenanceService.deleteMaintenanceData(tableId);
				if(flag == false){
					return flag;
				}
			}
			return flag;
		}
		// A value with no comma is treated as a single id.
		return dataMaintenanceService.deleteMaintenanceData(tableIds);
	}
	
	/**
	 * 查询数据表
	 *
	 * @param name
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "searchTables.ajax" ,params = "f=OWL.0130")
	public List<Map<String, Object>> searchTables(@RequestParam("query")String name){
		// Blank queries return null without calling the service.
		if(StringUtil.isBlank(name)){
			return null;
		}
		return dataMaintenanceService.searchTables(name);
	}
	
	
	/**
	 * 查询数据表的列
	 *
	 * @param tableId
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "searchColumns.ajax" ,params = "f=OWL.0130")
	public List<Map<String,Object>> searchColumns(@RequestParam String tableId){
		
		return dataMaintenanceService.searchColumns(tableId);
	}
	
	/**
	 * 修改数据维护信息的工作标志
	 *
	 * @param tableId
	 * @param workFlag
	 * @return
	 */
	@RequestMapping(value = "changWorkFlag.ajax",params = "f=OWL.0130")
	@ResponseBody
	public int changeWorkFlag(@RequestParam("tableId") String tableId, @RequestParam("workFlag") String workFlag) {
		return dataMaintenanceService.changeWorkFlag(tableId, workFlag);
	}
}
