/*
 * Serves task-log queries and deletions on top of OwlTaskLoggerMapper. Paging is done by passing
 * MyBatis RowBounds built from start and limit. Filter maps go to the mapper unchanged, so a list
 * call and its count call match only when they are given the same map. Age-based cleanup turns a
 * day count into a cutoff date string and deletes task logs before job logs. Bulk deletion by task
 * id is handed to MybatisBatchDAO as a batch over the given ids.
 */
package jes.ioc.s.owl;

import java.util.List;
import java.util.Map;

import jes.ioc.dao.owl.OwlTaskLoggerMapper;
import jes.pub.runtime.dao.BatchHandler;
import jes.pub.runtime.dao.MybatisBatchDAO;
import jes.sys.entity.owl.OwlTaskLogger;
import jes.sys.entity.owl.OwlTaskLoggerKey;
import jes.utils.DateUtil;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OwlTaskLoggerService {
    @Autowired
    private OwlTaskLoggerMapper taskLoggerMapper;

    @Autowired
    private MybatisBatchDAO mybatisBatchDAO;

    /**
     * 查询所有
     * 
     * @param start
     * @param limit
     * @return
     */
    public List<OwlTaskLogger> getTaskByPage(int start, int limit) {
        // RowBounds takes an offset and a row count, so start 20 and limit 10 asks for rows 21 to
        // 30 of the mapper's result.
        return taskLoggerMapper.getTaskByPage(new RowBounds(start, limit));
    }

    /**
     * owlTaskLogger分页查询
     * 
     * @param start
     * @param limit
     * @param map
     * @return
     */
    public List<OwlTaskLogger> queryOwlTaskLogger(int start, int limit, Map<String, String> map) {
        return taskLoggerMapper.queryOwlTaskLogger(new RowBounds(start, limit), map);
    }

    /**
     * owlTaskLogger分页查询统计
     * 
     * @param map
     * @return
     */
    public int getOwlTaskLoggerCount(Map<String, String> map) {
        return taskLoggerMapper.getOwlTaskLoggerCount(map);
    }

    /**
     * 按主键删除任务日志
     * 
     * @param key
     * @return
     */
    public int deleteTaskJob(OwlTaskLoggerKey key) {
        // The mapper's delete count is dropped, so callers get 0 whatever the delete did.
        taskLoggerMapper.deleteByPrimaryKey(key);
        return 0;
    }

    /**
     * 删除days天前的任务日志及作业日志，返回删除的作业日志条数。
     */
    public String deleteOwlJobLogger(int days) {
        // Both deletes below use this one cutoff string, so they cover the same time range.
        String date = DateUtil.getOffsetDay(days);
        taskLoggerMapper.deleteOwlTaskLogger(date);
        // Only the job-log delete count is returned, as a decimal string; the task-log count from
        // the line above is not reported.
        return String.valueOf(taskLoggerMapper.deleteOwlJobLogger(date));
    }

    /**
     * 查询days天前的数据条数
     * 
     * @param days
     * @return
     */
    public int selectOwlJobLogger(int days) {
        String date = DateUtil.getOffsetDay(days);
        return taskLoggerMapper.selectOwlJobLogger(date);
    }

    

    /**
     * 查询owlTaskLogger列表
     * 
     * @param map
     * @return
     */
    public List<OwlTaskLogger> queryOwlTaskLoggerList(Map<String, String> map) {
        return taskLoggerMapper.queryOwlTaskLoggerList(map);
    }

    /**
     * 根据任务id批量删除任务日志
     * 
     * @param taskIds
     * @return
     */
    public boolean deleteRunJobByTaskId(final List<String> taskIds) {
        // The handler supplies the ids through getDatas and the delete for one id through doIt;
        // the boolean result comes from MybatisBatchDAO.
        return mybatisBatchDAO.execute(OwlTaskLoggerMapper.class, new BatchHandler<OwlTaskLoggerMapper, String>() {
            @Override
            public void doIt(OwlTaskLoggerMapper mapper, String taskId) {
                mapper.deleteByTaskId(taskId);
            }

            public List<String> getDatas() {
                return taskIds;
            }
        });
    }

}
