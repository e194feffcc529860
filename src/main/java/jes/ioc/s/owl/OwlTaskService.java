/*
 * Wraps OwlTaskMapper for single-task lookup, insert, update and delete, and for paged, filtered
 * task lists with matching counts. The pre-task variants differ from the plain page and count
 * calls only in one step before querying. They rewrite the filter value 'all' under the key
 * 'f.task_id:like' to an empty string, and they make that change in the caller's own map.
 */
package jes.ioc.s.owl;

import java.util.List;
import java.util.Map;

import jes.ioc.dao.owl.OwlTaskMapper;
import jes.sys.entity.owl.OwlTask;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OwlTaskService {
    @Autowired
    private OwlTaskMapper taskMapper;

    public OwlTask selectByPrimaryKey(String taskId) {
        return taskMapper.selectByPrimaryKey(taskId);
    }
    public int insert(OwlTask owlTask){
        return taskMapper.insertSelective(owlTask);
    }
    public int update(OwlTask owlTask){
        return taskMapper.updateByPrimaryKeySelective(owlTask);
    }
  
    
    /**
     * 按照父任务ID进行搜索任务
     *
     * @param start
     * @param limit
     * @param params
     * @return
     */
    public List<OwlTask> getTaskByPreTaskId(int start, int limit, Map<String,String> params) {
    	// The map must contain 'f.task_id:like'; a missing key gives null and the equals call
    	// throws NullPointerException. The rewrite stays in the caller's map after return.
    	if(params.get("f.task_id:like").equals("all")){
    		params.put("f.task_id:like", "");
    	}
        return taskMapper.getTaskByPage(new RowBounds(start, limit), params);
    }

    /**
     * 按照父任务ID进行查询count
     *
     * @param params
     * @return
     */
    public int getCountByPreTaskId(Map<String,String> params) {
    	// Same rewrite as the paged query, so a count and a page built from the same map filter
    	// alike.
    	if(params.get("f.task_id:like").equals("all")){
    		params.put("f.task_id:like", "");
    	}
        return taskMapper.getCountTaskByPage(params);
    }
    
    
    /**
     * 分页查询任务
     * 
     * @param start
     * @param limit
     * @param params
     * @return
     */
    public List<OwlTask> getTaskByPage(int start, int limit, Map<String, String> params) {	
        return taskMapper.getTaskByPage(new RowBounds(start, limit), params);
    }

    /**
     * 按条件查询任务数量
     * 
     * @return
     */
    public int getCount(Map<String,String> params) {
        return taskMapper.getCountTaskByPage(params);
    }

    
    /**
     * 删除任务
     * 
     * @param taskId
     * @return
     */
    public int removeTask(String taskId) {
    	return taskMapper.deleteByPrimaryKey(taskId);
    }

}
