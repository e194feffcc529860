package jes.ioc.dao.owl;

import java.util.List;
import java.util.Map;

import jes.sys.entity.owl.OwlJobLogger;
import jes.sys.entity.owl.OwlLoggerKey;
import jes.sys.utils.owl.OwlSqlProvider;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.RowBounds;

public interface OwlJobLoggerMapper {
	@SelectProvider(type = OwlSqlProvider.class, method = "queryJobLogger")
	@ResultMap("BaseResultMap")
	List<OwlJobLogger> queryJobLoggerbyPage(RowBounds rb,Map<String, String> con);
	
	@SelectProvider(type = OwlSqlProvider.class, method = "queryJobLogger")
	@ResultMap("BaseResultMap")
	List<OwlJobLogger> queryJobLogger(Map<String, String> con);
	
    @Delete({
        "delete from owl_logger",
        "where JOB_ID = #{jobId,jdbcType=VARCHAR}",
          "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(OwlLoggerKey key);

    @Insert({
        "insert into owl_logger (JOB_ID, DATA_DATE, ",
        "RUN_STATUS, BEGIN_TIME, END_TIME, ",
        "HEART_TIME, TASK_ID, ",
        "THREAD_NAME,SERVER_NAME)",
        "values (#{jobId,jdbcType=VARCHAR}, #{dataDate,jdbcType=VARCHAR}, ",
        "#{runStatus,jdbcType=VARCHAR}, #{beginTime,jdbcType=VARCHAR}, ",
        "#{endTime,jdbcType=VARCHAR}, #{heartTime,jdbcType=VARCHAR}, ",
        "#{taskId,jdbcType=VARCHAR}, #{threadName,jdbcType=VARCHAR}, #{serverName,jdbcType=VARCHAR})"
    })
    int insert(OwlJobLogger record);

    int insertSelective(OwlJobLogger record);

    @ResultMap("BaseResultMap")
    @Select({
        "select",
        "JOB_ID, DATA_DATE, RUN_STATUS, BEGIN_TIME, END_TIME, HEART_TIME, TASK_ID, ",
        "THREAD_NAME,SERVER_NAME",
        "from owl_logger",
        "where JOB_ID = #{jobId,jdbcType=VARCHAR}",
          "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    OwlJobLogger selectByPrimaryKey(OwlLoggerKey key);

    int updateByPrimaryKeySelective(OwlJobLogger record);

    @Update({
         "update owl_logger",
        "set RUN_STATUS = #{runStatus,jdbcType=VARCHAR},",
          "BEGIN_TIME = #{beginTime,jdbcType=VARCHAR},",
          "END_TIME = #{endTime,jdbcType=VARCHAR},",
          "HEART_TIME = #{heartTime,jdbcType=VARCHAR},",
          "TASK_ID = #{taskId,jdbcType=VARCHAR},",
          "SERVER_NAME = #{serverName,jdbcType=VARCHAR},",
          "THREAD_NAME = #{threadName,jdbcType=VARCHAR} where JOB_ID = #{jobId,jdbcType=VARCHAR}",
        "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(OwlJobLogger record);
    
    @Update({
        "update owl_logger",
        "set HEART_TIME = #{heartTime,jdbcType=VARCHAR} where JOB_ID = #{jobId,jdbcType=VARCHAR}",
          "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    int updateHeartTime(OwlJobLogger record);
    
    @Update({
        "update owl_logger set RUN_STATUS = 'running',TASK_ID = '任务进行中' where RUN_STATUS='waitting' and JOB_ID = #{jobId,jdbcType=VARCHAR}",
          "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    int updateRunStatusOfWatting(OwlJobLogger record);

    @Update({
        "update owl_logger",
        "set RUN_STATUS = 'cancelling',TASK_ID = '流程正在被取消中' where RUN_STATUS='running' and JOB_ID = #{jobId,jdbcType=VARCHAR}",
          "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    int updateRunStatus4Cancelling(OwlJobLogger record);
    
    @ResultMap("BaseResultMap")
    @Select("select * from owl_logger order by data_date")
    List<OwlJobLogger> getTaskByPage(RowBounds rb);
   
    @SelectProvider(type = OwlSqlProvider.class, method = "countQueryJobLogger")
	int countQueryJobLogger(Map<String, String> con);
    
   
    @Delete({
        "delete from owl_task_logger",
        "where JOB_ID = #{jobId,jdbcType=VARCHAR}",
          "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    void deleteMyTaskLog(OwlLoggerKey key);
    
    
    @SelectProvider(type = OwlSqlProvider.class, method = "listOwlJobLoggerLastest")
	@ResultMap("BaseResultMap")
	List<OwlJobLogger> listOwlJobLoggerLastest(RowBounds rb,Map<String, String> con);
    
    @SelectProvider(type = OwlSqlProvider.class, method = "countOwlJobLoggerLatest")
	int countOwlJobLoggerLatest(Map<String, String> con);
    
    @Update({
    	"update owl_logger set RUN_STATUS = 'fail',TASK_ID='服务重启，任务未能正确执行' where SERVER_NAME= #{serverName,jdbcType=VARCHAR} AND RUN_STATUS in ('running','waitting','cancelling')"
    })
    int updateSysRestartJob(String serverName);
    
    @Update({
    	"update owl_task_logger set RUN_STATUS = 'fail',ERROR_MSG='服务重启，任务未能正确执行' where SERVER_NAME= #{serverName,jdbcType=VARCHAR} AND RUN_STATUS in ('running','checkFail','cancelling')"
    })
    int updateSysRestartTask(String serverName);
    
}
