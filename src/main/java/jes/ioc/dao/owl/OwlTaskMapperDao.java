/*
 * Read-only queries over owl_task: prefix-filtered and provider-built pages with their counts, the
 * full task list ordered by id, and the tasks of one job in their owl_job_task order.
 */
package jes.ioc.dao.owl;

import java.util.List;
import java.util.Map;

import jes.sys.entity.owl.OwlTask;
import jes.sys.utils.owl.OwlSqlProvider;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

public interface OwlTaskMapperDao {
	/**
	 * preTaskId is used as a LIKE pattern exactly as given, so a prefix match needs a trailing %;
	 * passing the same value to getcountByPreTaskId gives the total behind the page.
	 */
	@ResultMap("ResultMapWithBLOBs")
    @Select("select * from owl_task where task_id like #{preTaskId,jdbcType=VARCHAR} order by task_id")
    List<OwlTask> getTaskByPreTaskId(RowBounds row,@Param("preTaskId") String preTaskId);
	
	@Select("select count(*) from owl_task where task_id like #{preTaskId,jdbcType=VARCHAR}")
    int getcountByPreTaskId(String preTaskId);
	
	@ResultMap("ResultMapWithBLOBs")
    @Select("select * from owl_task order by task_id")
    List<OwlTask> getAllTask();
	
	@SelectProvider(type = OwlSqlProvider.class, method = "getTaskByPage")
	@ResultMap("ResultMapWithBLOBs")
    List<OwlTask> getTaskByPage(RowBounds rowBounds,Map<String, String> param);
	
	@SelectProvider(type = OwlSqlProvider.class, method = "getCountTaskByPage")
	int getCountTaskByPage(Map<String, String> param);

    /**
     * The job filter sits in the ON clause and the task match in WHERE, and together they act as
     * an inner join on both; the rows come back in the job's TASK_ORDER.
     */
    @Select("select  jt.TASK_ORDER,t.* from owl_task t inner join owl_job_task jt on jt.JOB_ID=#{jobId,jdbcType=VARCHAR} where t.TASK_ID=jt.TASK_ID order by jt.TASK_ORDER")
    @ResultMap("ResultMapWithBLOBs")
    List<OwlTask> selectByJob(String jobId);
    

}
