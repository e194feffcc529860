/*
 * MyBatis mapper for owl_task, with one row per task definition keyed by TASK_ID. Each row holds
 * the type, flag-check settings, FTP and database source ids, SQL texts, target table, timeout,
 * retry count, server name and the CONFIG_INFO large object. Because it extends OwlTaskMapperDao,
 * one mapper offers both these key-based operations and the paged, prefix and per-job queries
 * declared there. There are two full updates: one writes CONFIG_INFO and the other leaves that
 * column as stored.
 */
package jes.ioc.dao.owl;

import jes.sys.entity.owl.OwlTask;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface OwlTaskMapper extends OwlTaskMapperDao{
	/**
	 * Deletes by TASK_ID alone and returns the number of rows removed, 0 when no task has that id.
	 */
	@Delete({
        "delete from owl_task",
        "where TASK_ID = #{taskId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(String taskId);

    /**
     * Writes all seventeen columns from the record, unset fields included as NULL; CONFIG_INFO is
     * bound as CLOB so long configuration text goes in as a large object, and RETRY_TIMES is bound
     * as DECIMAL.
     */
    @Insert({
        "insert into owl_task (TASK_ID, TASK_NAME, TASK_TYPE, CHECK_FLAG_TYPE, FTP_SERVER_ID, LOCAL_DIR, ",
        "FILE_FLAG_NAME, DB_SOURCE_ID, DB_FLAG_SQL, FILE_NAME, DB_SQL, CLEAR_DATA_SQL, TARGET_TABLE, TIME_OUT, ",
        "CONFIG_INFO,RETRY_TIMES,SERVER_NAME) values (#{taskId,jdbcType=VARCHAR}, #{taskName,jdbcType=VARCHAR}, ",
        "#{taskType,jdbcType=VARCHAR}, #{checkFlagType,jdbcType=VARCHAR}, #{ftpServerId,jdbcType=VARCHAR}, #{localDir,jdbcType=VARCHAR}, ",
        "#{fileFlagName,jdbcType=VARCHAR}, #{dbSourceId,jdbcType=VARCHAR}, #{dbFlagSql,jdbcType=VARCHAR}, #{fileName,jdbcType=VARCHAR}, ",
        "#{dbSql,jdbcType=VARCHAR}, #{clearDataSql,jdbcType=VARCHAR}, #{targetTable,jdbcType=VARCHAR}, #{timeOut,jdbcType=VARCHAR}, ",
        "#{configInfo,jdbcType=CLOB},#{retryTimes,jdbcType=DECIMAL},#{serverName,jdbcType=VARCHAR})"
    })
    int insert(OwlTask record);

    /**
     * Has no annotation, so MyBatis must bind it by method id to a statement in XML mapping.
     */
    int insertSelective(OwlTask record);

    /**
     * CONFIG_INFO is among the selected columns, read through the ResultMapWithBLOBs map; returns
     * null when no row has this id.
     */
    @ResultMap("ResultMapWithBLOBs")
    @Select({
        "select",
        "TASK_ID, TASK_NAME, TASK_TYPE, CHECK_FLAG_TYPE, FTP_SERVER_ID, LOCAL_DIR, FILE_FLAG_NAME, ",
        "DB_SOURCE_ID, DB_FLAG_SQL, FILE_NAME, DB_SQL, CLEAR_DATA_SQL, TARGET_TABLE,TIME_OUT, CONFIG_INFO,RETRY_TIMES,SERVER_NAME",
        "from owl_task",
        "where TASK_ID = #{taskId,jdbcType=VARCHAR}"
    })
    OwlTask selectByPrimaryKey(String taskId);
    
    int updateByPrimaryKeySelective(OwlTask record);

    /**
     * Every column except TASK_ID is overwritten from the record, CONFIG_INFO included, so a field
     * left null in the record becomes NULL in the table.
     */
    @Update({
        "update owl_task",
        "set TASK_NAME = #{taskName,jdbcType=VARCHAR},",
          "TASK_TYPE = #{taskType,jdbcType=VARCHAR},",
          "CHECK_FLAG_TYPE = #{checkFlagType,jdbcType=VARCHAR},",
          "FTP_SERVER_ID = #{ftpServerId,jdbcType=VARCHAR},",
          "LOCAL_DIR = #{localDir,jdbcType=VARCHAR},",
          "FILE_FLAG_NAME = #{fileFlagName,jdbcType=VARCHAR},",
          "DB_SOURCE_ID = #{dbSourceId,jdbcType=VARCHAR},",
          "DB_FLAG_SQL = #{dbFlagSql,jdbcType=VARCHAR},",
          "FILE_NAME = #{fileName,jdbcType=VARCHAR},",
          "DB_SQL = #{dbSql,jdbcType=VARCHAR},",
          "CLEAR_DATA_SQL = #{clearDataSql,jdbcType=VARCHAR},",
          "TARGET_TABLE = #{targetTable,jdbcType=VARCHAR},",
          "TIME_OUT = #{timeOut,jdbcType=VARCHAR},",
          "CONFIG_INFO = #{configInfo,jdbcType=CLOB},",
          "RETRY_TIMES = #{retryTimes,jdbcType=DECIMAL},",
          "SERVER_NAME = #{serverName,jdbcType=VARCHAR}",
        "where TASK_ID = #{taskId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKeyWithBLOBs(OwlTask record);
    
    /**
     * Matches updateByPrimaryKeyWithBLOBs except that CONFIG_INFO is missing from the SET list, so
     * the stored configuration stays as it is even when the record's configInfo is null.
     */
    @Update({
        "update owl_task",
        "set TASK_NAME = #{taskName,jdbcType=VARCHAR},",
          "TASK_TYPE = #{taskType,jdbcType=VARCHAR},",
          "CHECK_FLAG_TYPE = #{checkFlagType,jdbcType=VARCHAR},",
          "FTP_SERVER_ID = #{ftpServerId,jdbcType=VARCHAR},",
          "LOCAL_DIR = #{localDir,jdbcType=VARCHAR},",
          "FILE_FLAG_NAME = #{fileFlagName,jdbcType=VARCHAR},",
          "DB_SOURCE_ID = #{dbSourceId,jdbcType=VARCHAR},",
          "DB_FLAG_SQL = #{dbFlagSql,jdbcType=VARCHAR},",
          "FILE_NAME = #{fileName,jdbcType=VARCHAR},",
          "DB_SQL = #{dbSql,jdbcType=VARCHAR},",
          "CLEAR_DATA_SQL = #{clearDataSql,jdbcType=VARCHAR},",
          "TARGET_TABLE = #{targetTable,jdbcType=VARCHAR},",
          "RETRY_TIMES = #{retryTimes,jdbcType=DECIMAL},",
          "SERVER_NAME = #{serverName,jdbcType=VARCHAR},",
          "TIME_OUT = #{timeOut,jdbcType=VARCHAR}",
        "where TASK_ID = #{taskId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(OwlTask record);

    
}
