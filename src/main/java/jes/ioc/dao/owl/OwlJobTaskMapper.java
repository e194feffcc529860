/*
 * MyBatis mapper for owl_job_task, the link table that places a task inside a job at a TASK_ORDER
 * position, with JOB_ID plus TASK_ID as the composite key. Single-row methods address one link
 * through both columns. The two bulk deletes clear every link of one job or of one task, so they
 * need no key object.
 */
package jes.ioc.dao.owl;

import java.util.List;

import jes.sys.entity.owl.OwlJobTask;
import jes.sys.entity.owl.OwlJobTaskKey;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface OwlJobTaskMapper {
	
	/**
	 * Both key columns must match, so at most the one link for that pair is removed; returns the
	 * number of rows deleted, 0 when the pair is absent.
	 */
	@Delete({
        "delete from owl_job_task",
        "where JOB_ID = #{jobId,jdbcType=VARCHAR}",
          "and TASK_ID = #{taskId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(OwlJobTaskKey key);

    @Insert({
        "insert into owl_job_task (JOB_ID, TASK_ID, ",
        "TASK_ORDER)",
        "values (#{jobId,jdbcType=VARCHAR}, #{taskId,jdbcType=VARCHAR}, ",
        "#{taskOrder,jdbcType=DECIMAL})"
    })
    int insert(OwlJobTask record);

    /**
     * Has no SQL annotation, so MyBatis must find a statement bound to this method's id in XML
     * mapping, or the call fails with a binding error.
     */
    int insertSelective(OwlJobTask record);

	/**
	 * 查询job对应的任务(不含任务详细信息)
	 * 
	 * @param jobId
	 * @return
	 */
	@ResultMap("MapWithName")
	@Select({
			"select jt.*,t.task_name from owl_job_task jt",
			" left join owl_task t on t.TASK_ID = jt.TASK_ID",
			" where jt.JOB_ID = #{jobId,jdbcType=VARCHAR}", "order by TASK_ORDER" })
	List<OwlJobTask> selectByJobId(String jobId);

    /**
     * Returns null when no row matches both JOB_ID and TASK_ID.
     */
    @ResultMap("BaseResultMap")
    @Select({
        "select",
        "JOB_ID, TASK_ID, TASK_ORDER",
        "from owl_job_task",
        "where JOB_ID = #{jobId,jdbcType=VARCHAR}",
          "and TASK_ID = #{taskId,jdbcType=VARCHAR}"
    })
    OwlJobTask selectByPrimaryKey(OwlJobTaskKey key);
    
    int updateByPrimaryKeySelective(OwlJobTask record);

    /**
     * Only TASK_ORDER is rewritten; the key columns form the WHERE clause, so moving a task to
     * another job takes a delete and an insert instead.
     */
    @Update({
        "update owl_job_task",
        "set TASK_ORDER = #{taskOrder,jdbcType=DECIMAL}",
        "where JOB_ID = #{jobId,jdbcType=VARCHAR}",
          "and TASK_ID = #{taskId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(OwlJobTask record);

	/**
	 * 批量删除job与任务间的关联
	 * 
	 * @param jobId
	 *            String
	 * @return int
	 */
	@Delete({ "delete from owl_job_task", "where JOB_ID = #{jobId,jdbcType=VARCHAR}" })
	int removeJobTaskRelations(String jobId);

	/**
	 * 删除单个任务对应的job关联
	 * 
	 * @param taskId
	 *            String
	 * @return int
	 */
	@Delete({"delete from owl_job_task", "where TASK_ID = #{taskId,jdbcType=VARCHAR}"})
	int removeJobTaskRelationByTask(String taskId);

    
}
