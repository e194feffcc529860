/*
 * MyBatis mapper for owl_task_logger, which holds one run record per job, task and DATA_DATE, with
 * status, begin and end times, failure count, error text and server name. Key-based insert,
 * select, update and delete work on single records, while the job-level deletes and selects take
 * an OwlLoggerKey and cover every task of a job for one data date. The paged queries take
 * RowBounds and SQL that OwlSqlProvider builds from a string map. Date-cut deletes and a count
 * purge old rows, including rows of owl_logger, and rows whose JOB_ID starts with addRun are
 * removed by task through separate methods.
 */
package jes.ioc.dao.owl;

import java.util.List;
import java.util.Map;

import jes.sys.entity.owl.OwlLoggerKey;
import jes.sys.entity.owl.OwlTaskLogger;
import jes.sys.entity.owl.OwlTaskLoggerKey;
import jes.sys.utils.owl.OwlSqlProvider;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.RowBounds;

public interface OwlTaskLoggerMapper {
	
	/**
	 * Uses LIKE, so the caller's jobId acts as a pattern: a value containing % deletes the records
	 * of every matching job, and one without wildcards matches only that exact id. Returns the
	 * number of rows deleted.
	 */
	@Delete("delete from owl_task_logger where JOB_ID like #{jobId,jdbcType=VARCHAR}")
	int deleteByAddTaskJobId(String jobId);
    
    @Delete({
        "delete from owl_task_logger",
        "where JOB_ID = #{jobId,jdbcType=VARCHAR}",
        "and TASK_ID = #{taskId,jdbcType=VARCHAR}",
        "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(OwlTaskLoggerKey key);

    /**
     * 按jobId+dataDate删除TaskLogger
     * @param key OwlLoggerKey
     * @return int
     */
    @Delete({
            "delete from owl_task_logger",
            "where JOB_ID = #{jobId,jdbcType=VARCHAR}",
            "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    int deleteByJobKey(OwlLoggerKey key);

    /**
     * Deletes the job's records for the data date unless RUN_STATUS is 'success'; rows whose
     * RUN_STATUS is null also stay, since != against null yields unknown in SQL.
     */
    @Delete({
            "delete from owl_task_logger",
            "where RUN_STATUS!='success' and JOB_ID = #{jobId,jdbcType=VARCHAR}",
            "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    int deleteNotSuccessByJobKey(OwlLoggerKey key);
    
    /**
     * 插入TaskLogger
     * @param record OwlTaskLogger
     * @return int
     */
    @Insert({
	        "insert into owl_task_logger (JOB_ID, TASK_ID, DATA_DATE, RUN_STATUS, BEGIN_TIME, END_TIME,FAIL_TIMES, ",
	        "ERROR_MSG,SERVER_NAME) values (#{jobId,jdbcType=VARCHAR}, #{taskId,jdbcType=VARCHAR}, ",
	        "#{dataDate,jdbcType=VARCHAR}, #{runStatus,jdbcType=VARCHAR}, ",
	        "#{beginTime,jdbcType=VARCHAR}, #{endTime,jdbcType=VARCHAR},#{failTimes,jdbcType=DECIMAL}, ",
	        "#{errorMsg,jdbcType=VARCHAR},#{serverName,jdbcType=VARCHAR})"
    })
    int insert(OwlTaskLogger record);
    
    /**
     * 插入TaskLogger 含有可选择性
     * @param record OwlTaskLogger
     * @return int
     */
    int insertSelective(OwlTaskLogger record);

    /**
     * 按主键选择TaskLogger
     * @param key OwlTaskLoggerKey
     * @return OwlTaskLogger
     */
    @Select({
            "select",
            "JOB_ID, TASK_ID, DATA_DATE, RUN_STATUS, BEGIN_TIME, END_TIME, ERROR_MSG,FAIL_TIMES,SERVER_NAME",
            "from owl_task_logger",
            "where JOB_ID = #{jobId,jdbcType=VARCHAR}",
            "and TASK_ID = #{taskId,jdbcType=VARCHAR}",
            "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    @ResultMap("BaseResultMap")
    OwlTaskLogger selectByPrimaryKey(OwlTaskLoggerKey key);

    /**
     * max gives null when no row matches, and coalesce turns that into 0, so the int result needs
     * no null handling; a stored FAIL_TIMES of 3 returns 3.
     */
    @Select({
            "select coalesce(max(FAIL_TIMES), 0) from owl_task_logger where JOB_ID = #{jobId,jdbcType=VARCHAR}",
            "and TASK_ID = #{taskId,jdbcType=VARCHAR}",
            "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    int getTaskFailCount(OwlTaskLoggerKey key);
    
    /**
     * Has no annotation, so its statement must come from XML mapping under this method's id.
     */
    int updateByPrimaryKeySelective(OwlTaskLogger record);

    /**
     * 按主键更新TaskLogger
     * @param record OwlTaskLogger
     * @return int
     */
    @Update({
            "update owl_task_logger",
            "set RUN_STATUS = #{runStatus,jdbcType=VARCHAR},",
            "BEGIN_TIME = #{beginTime,jdbcType=VARCHAR},",
            "END_TIME = #{endTime,jdbcType=VARCHAR},",
            "ERROR_MSG = #{errorMsg,jdbcType=VARCHAR},",
            "FAIL_TIMES = #{failTimes,jdbcType=VARCHAR},",
            "SERVER_NAME = #{serverName,jdbcType=VARCHAR}",
            "where JOB_ID = #{jobId,jdbcType=VARCHAR}",
            "and TASK_ID = #{taskId,jdbcType=VARCHAR}",
            "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(OwlTaskLogger record);
    
    /**
     * 状态为checkFail时，更新运行状态与开始时间，并清空结束时间和错误信息
     * @param record OwlTaskLogger
     * @return int
     */
    @Update({
            "update owl_task_logger set RUN_STATUS = #{runStatus,jdbcType=VARCHAR},",
            "BEGIN_TIME = #{beginTime,jdbcType=VARCHAR},",
            "END_TIME = NULL,",
            "ERROR_MSG = NULL",
            "where JOB_ID = #{jobId,jdbcType=VARCHAR}",
            "and TASK_ID = #{taskId,jdbcType=VARCHAR}",
            "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}",
            "and RUN_STATUS = 'checkFail'"
    })
    int updateWhenCheckFail(OwlTaskLogger record);
    
    /**
     * The SQL has no limit of its own; the page comes only from the offset and limit in rowBounds,
     * applied to rows ordered by data_date.
     */
    @ResultMap("BaseResultMap")
    @Select("select * from owl_task_logger order by data_date")
    List<OwlTaskLogger> getTaskByPage(RowBounds rowBounds);

    /**
     * OwlSqlProvider.queryOwlTaskLogger produces the SQL at call time from the param map, and
     * rowBounds then picks the page out of that result.
     */
    @SelectProvider(type = OwlSqlProvider.class, method = "queryOwlTaskLogger")
    @ResultMap("BaseResultMap")
    List<OwlTaskLogger> queryOwlTaskLogger(RowBounds rowBounds,Map<String, String> param);
    
    /**
     * Takes no RowBounds, so the count that OwlSqlProvider.getOwlTaskLoggerCount builds from the
     * map covers all matches rather than one page.
     */
    @SelectProvider(type = OwlSqlProvider.class, method = "getOwlTaskLoggerCount")
    int getOwlTaskLoggerCount(Map<String, String> param);

    /**
     * 按job查询所有TaskLogger
     * @param key OwlLoggerKey
     * @return List<OwlTaskLogger>
     */
    @Select("select * from owl_task_logger where job_id=#{jobId,jdbcType=VARCHAR} and data_date=#{dataDate,jdbcType=VARCHAR}")
    @ResultMap("BaseResultMap")
    List<OwlTaskLogger> selectByJob(OwlLoggerKey key);


    /**
     * The cutoff is bound as a string and compared with <, so it only splits old from new rows
     * correctly when it uses the same format as the stored BEGIN_TIME values.
     */
    @Delete("DELETE FROM owl_task_logger WHERE BEGIN_TIME < #{date}")
    int deleteOwlTaskLogger(@Param("date")String date);

    /**
     * Acts on owl_logger, the job-level table, not on owl_task_logger, and applies the same
     * BEGIN_TIME cutoff rule.
     */
    @Delete("DELETE FROM owl_logger WHERE BEGIN_TIME < #{date}")
    int deleteOwlJobLogger(@Param("date")String date);
    
    /**
     * For the same date, this gives the number of rows deleteOwlJobLogger would remove, as long as
     * the table does not change between the two calls.
     */
    @Select("SELECT COUNT(*) FROM owl_logger WHERE BEGIN_TIME < #{date}")
    int selectOwlJobLogger(@Param("date")String date);
    
    // 右连接owl_job_task：尚无日志的任务也会列出，按任务顺序排列
	@ResultMap("BaseResultMap")
	@Select("SELECT jt.JOB_ID,jt.TASK_ID ,tl.DATA_DATE,tl.RUN_STATUS,tl.BEGIN_TIME,tl.END_TIME,tl.ERROR_MSG FROM("
    	+"SELECT * FROM owl_task_logger  WHERE JOB_ID= #{jobId} AND DATA_DATE =#{dataDate} ) tl "+
    	"RIGHT JOIN owl_job_task jt ON tl.TASK_ID=jt.TASK_ID AND tl.JOB_ID=jt.JOB_ID WHERE  jt.JOB_ID= #{jobId} ORDER BY jt.TASK_ORDER")
	List<OwlTaskLogger> queryOwlTaskLoggerList(Map<String, String> params);
	
	/**
	 * Only records whose job id starts with addRun are matched, so the task's records under
	 * regular jobs are kept; returns the number of rows deleted.
	 */
	@Delete("delete from owl_task_logger where JOB_ID like 'addRun%' and TASK_ID = #{taskId,jdbcType=VARCHAR}")
	int deleteByTaskId(String taskId);
	
	/**
	 * dataDates is one string holding dates joined by a quote, comma, quote separator, such as
	 * d1','d2; the bind splits it on that separator into d1 and d2, and foreach binds each item as
	 * its own parameter inside the IN list, so a value with no separator gives a one-item list.
	 */
	@Delete({"<script>",
		"<bind name=\"dataDateList\" value=\"dataDates.split(&quot;','&quot;)\"/>",
		"delete from owl_task_logger where JOB_ID like 'addRun%' and TASK_ID = #{taskId} and DATA_DATE in",
		"<foreach collection=\"dataDateList\" item=\"dataDateItem\" open=\"(\" separator=\",\" close=\")\">#{dataDateItem}</foreach>",
		"</script>"})
	int deleteByTaskIdAndDataDate(@Param("taskId")String taskId ,@Param("dataDates")String dataDates);
	
}
