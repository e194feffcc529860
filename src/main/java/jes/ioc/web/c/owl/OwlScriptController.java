/*
 * Serves the script sample page and a lookup that returns the OWL sample scripts, each as RES_ID
 * and SCRIPT_CONTENT from jes_script. The lookup can filter by a substring of RES_ID.
 */
package jes.ioc.web.c.owl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.TextTemplateUtil;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 脚本示例
 */
@Controller
public class OwlScriptController {

    @RequestMapping(params = "f=OWL.0110", value = "owlScriptSample.do")
    public String owlScriptSample(ModelMap mmap) {

        mmap.put("", "");
        // The ModelMap itself is the template context.
        mmap.put("content", TextTemplateUtil.mergingByClassPath("vm/owl/owlScriptSample.js", mmap));
        return "nojsp";
    }


    @ResponseBody
    @RequestMapping(params = "f=OWL.0110", value = "getScriptSample.ajax")
    public Map<String, Object> getScriptSample(@RequestParam("selectname") String selectname) {
        Map<String, Object> rmap = new HashMap<>();

        String sql = "SELECT RES_ID,SCRIPT_CONTENT FROM jes_script WHERE SS_ID='OWL' AND FOR_WHAT='OWL_SAMPLE_SCRIPT' ";
        List<Object> args = new ArrayList<>();
        // A null or empty name lists every sample. Otherwise the trimmed name is wrapped in
        // wildcards and bound, e.g. " abc " becomes "%abc%". A blank name becomes "%%".
        if (null != selectname && !"".equals(selectname)) {
            sql = sql + "AND RES_ID like ?";
            args.add("%" + selectname.trim() + "%");
        }
        rmap.put("scriptList", JdbcSupportDAO.getJdbcTemplate().queryForList(sql, args.toArray()));
        return rmap;

    }

}
