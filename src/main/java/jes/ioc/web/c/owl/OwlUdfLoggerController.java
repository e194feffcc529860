/*
 * Controller for the UDF log page: it renders the page from a template and answers paged log
 * queries. A query returns the page of rows under "loggers" and the matching count under "total",
 * both built from the same request conditions.
 */
package jes.ioc.web.c.owl;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.s.owl.OwlUdfLoggerService;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class OwlUdfLoggerController {
	@Autowired
	private OwlUdfLoggerService owlUdfLoggerService;

	@RequestMapping(value="owlUdfLogger.do",params="f=OWL.0109")
	public String forOwlUdfLogger(ModelMap modelMap) throws UnsupportedEncodingException {
		
		// An entry with an empty key and empty value goes into the model, and the model itself
		// then serves as the template's parameters.
		modelMap.put("","");
		modelMap.put("content", TextTemplateUtil.mergingByClassPath("vm/owl/owlUdfLogger.js", modelMap));

		return "nojsp";
	}
	
	@ResponseBody
	@RequestMapping(value="queryOwlUdfLogger.ajax", params="f=OWL.0109.queryOwlUdfLogger")
	public Object queryUdfLogger(@RequestParam("start") int start,
			@RequestParam("limit") int limit, @RequestParam Map<String, String> conditionMap) {
		// conditionMap holds every request parameter, start and limit included, and the count uses
		// the same conditions so the total agrees with the filtered rows.
		List typeLog = owlUdfLoggerService.queryOwlUdfLogger(start, limit, conditionMap);
		int totalCount = owlUdfLoggerService.getOwlUdfLoggerCount(conditionMap);
		HashMap resultmap = new HashMap();
		resultmap.put("loggers", typeLog);
		resultmap.put("total", totalCount);
		return resultmap;
	}
	
}
