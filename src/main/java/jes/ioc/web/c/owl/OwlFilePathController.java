/*
 * Serves the file-path screen and its AJAX calls under f=OWL.0109 and its sub-codes. Listing
 * returns one page plus the total count. Add first looks the id up and refuses duplicates. Remove
 * walks a comma-separated id list and stops at the first id that deletes nothing, while update
 * reports success for any positive row count. Service exceptions in add, remove and update are
 * logged and turned into the text of the exception's cause, or of the exception itself when there
 * is no cause.
 */
package jes.ioc.web.c.owl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.s.owl.OwlFilePathService;
import jes.sys.entity.owl.OwlFilePath;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class OwlFilePathController {
    private static final Logger logger = Logger.getLogger(OwlFtpServerController.class);

    @Autowired
    private OwlFilePathService owlFilePathService;

    /**
     * 加载文件路径界面
     * 
     * @return
     */
    @RequestMapping(value = "owlFilePath.do", params = "f=OWL.0109")
    public String forOwlFilePath(ModelMap map) {
        map.put("","");
        map.put("content", TextTemplateUtil.mergingByClassPath("vm/owl/owlFilePath.js",map));
        return "nojsp";
    }

    /**
     * 分页查询文件路径，并返回带分页结果 Description: <br>
     * 
     * @param start
     * @param limit
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "getFilePathList.ajax", params = "f=OWL.0109")
    public HashMap<String, Object> getFilePathList(@RequestParam("start") int start,
            @RequestParam("limit") int limit) {
        // Page and total come from two separate service calls; getCount takes no arguments, so the
        // total is not limited by start and limit.
        List<OwlFilePath> owlFilePathList = owlFilePathService.selectFilePath(start, limit);
        int total = owlFilePathService.getCount();
        HashMap<String, Object> queryResult = new HashMap<String, Object>();
        queryResult.put("FilePathList", owlFilePathList);
        queryResult.put("FilePathCount", total);

        return queryResult;
    }

    /**
     * 添加文件路径
     * 
     * @param owlFilePath
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "addFilePath.ajax", params = "f=OWL.0109.add")
    public Object addFilePath(OwlFilePath owlFilePath) {
        // The reply map carries one key, 'success' or 'failure', holding the message text.
        Map<String, String> resultMap = new HashMap<>();
        String pathId = owlFilePath.getFilePathId();
        String resultMessage = "";
        OwlFilePath filePath = owlFilePathService.selectByPrimaryKey(pathId);
        // A non-empty lookup result means the id is already in use, so the method answers with a
        // failure entry and does not insert.
        if (!StringUtil.isEmpty(filePath)) {
            resultMap.put("failure", "此文件路径已经存在");
            return resultMap;
        }

        try {
            int insert = owlFilePathService.insert(owlFilePath);
            // Only exactly one inserted row counts as success; any other count is reported as a
            // failure.
            if (insert == 1) {
                resultMessage = "文件路径保存成功";
                resultMap.put("success", resultMessage);
            } else {
                resultMessage = "文件路径保存失败";
                resultMap.put("failure", resultMessage);
            }
        } catch (Exception e) {
            resultMessage = (e.getCause() != null ? e.getCause() : e).toString();
            logger.error("保存本地路径失败", e);
            resultMap.put("failure", resultMessage);
        }
        return resultMap;
    }

    /**
     * 删除本地路径，多个id以逗号分隔
     * 
     * @param filePathId
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "removeFilePath.ajax", params = "f=OWL.0109.romove")
    public Object removeFilePath(@RequestParam("filePathId") String filePathId) {
        try {
            // For 'p1,p2', if p1 deletes one row and p2 deletes none, the reply is the failure
            // text and p1 stays removed; earlier deletions are not undone here.
            String[] ids = filePathId.split(",");
            int count = 0;
            for (String filePathIds : ids) {
                count = owlFilePathService.removeFilePath(filePathIds);
                if (count < 1) {
                    return "删除失败";
                }
            }
            return "删除成功";
        } catch (Exception e) {
            logger.error("删除失败", e);
            return (e.getCause() != null ? e.getCause() : e).toString();
        }
    }

    /**
     * 更新本地路径 Description: 更新本地路径的所有信息 <br>
     * 
     * @param filePath
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "updateFilePath.ajax", params = "f=OWL.0109.update")
    public Object updateFilePath(OwlFilePath filePath) {
        Map<String, String> resultMap = new HashMap<>();
        try {
            int record = owlFilePathService.updteFilePath(filePath);
            // Unlike add, any positive count is success here, so an update touching several rows
            // still reports success.
            if (record > 0) {
                String resultMessage = "文件路径修改成功";
                resultMap.put("success", resultMessage);
            } else {
                String resultMessage = "文件路径修改失败";
                resultMap.put("failure", resultMessage);
            }
        } catch (Exception e) {
            String resultMessage = (e.getCause() != null ? e.getCause() : e).toString();
            logger.error("修改本地路径失败", e);
            resultMap.put("failure", resultMessage);
        }
        return resultMap;
    }

}
