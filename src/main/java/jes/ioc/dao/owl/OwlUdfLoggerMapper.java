/*
 * MyBatis mapper for owl_udf_logger, with one record per TASK_ID and DATA_DATE holding job id, run
 * status, run time, error count and message. Key-based insert, select, update and delete are
 * declared here, and the paged query and its count are inherited from OwlUdfLoggerMapperDao.
 */
package jes.ioc.dao.owl;

import jes.sys.entity.owl.OwlUdfLogger;
import jes.sys.entity.owl.OwlUdfLoggerKey;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface OwlUdfLoggerMapper extends OwlUdfLoggerMapperDao{
    
    /**
     * Matches on TASK_ID and DATA_DATE only, so JOB_ID plays no part in which row is deleted.
     */
    @Delete({
        "delete from owl_udf_logger",
        "where TASK_ID = #{taskId,jdbcType=VARCHAR}",
          "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(OwlUdfLoggerKey key);

    /**
     * Inserts all seven columns from the record, with unset fields sent as NULL.
     */
    @Insert({
        "insert into owl_udf_logger (TASK_ID, DATA_DATE, ",
        "JOB_ID, RUN_STATUS, ",
        "RUN_TIME, ERROR_NUM, ",
        "ERROR_MSG)",
        "values (#{taskId,jdbcType=VARCHAR}, #{dataDate,jdbcType=VARCHAR}, ",
        "#{jobId,jdbcType=VARCHAR}, #{runStatus,jdbcType=VARCHAR}, ",
        "#{runTime,jdbcType=VARCHAR}, #{errorNum,jdbcType=VARCHAR}, ",
        "#{errorMsg,jdbcType=VARCHAR})"
    })
    int insert(OwlUdfLogger record);

    /**
     * Has no annotation, so its statement must be found in XML mapping under this method's id.
     */
    int insertSelective(OwlUdfLogger record);

    /**
     * Returns null when no row matches both the task and the data date.
     */
    @ResultMap("BaseResultMap")
    @Select({
        "select",
        "TASK_ID, DATA_DATE, JOB_ID, RUN_STATUS, RUN_TIME, ERROR_NUM, ERROR_MSG",
        "from owl_udf_logger",
        "where TASK_ID = #{taskId,jdbcType=VARCHAR}",
          "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    OwlUdfLogger selectByPrimaryKey(OwlUdfLoggerKey key);
    
    int updateByPrimaryKeySelective(OwlUdfLogger record);

    /**
     * Overwrites JOB_ID along with the run fields, so a record carrying another job id moves the
     * row to that job, and null fields become NULL.
     */
    @Update({
        "update owl_udf_logger",
        "set JOB_ID = #{jobId,jdbcType=VARCHAR},",
          "RUN_STATUS = #{runStatus,jdbcType=VARCHAR},",
          "RUN_TIME = #{runTime,jdbcType=VARCHAR},",
          "ERROR_NUM = #{errorNum,jdbcType=VARCHAR},",
          "ERROR_MSG = #{errorMsg,jdbcType=VARCHAR}",
        "where TASK_ID = #{taskId,jdbcType=VARCHAR}",
          "and DATA_DATE = #{dataDate,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(OwlUdfLogger record);
}
