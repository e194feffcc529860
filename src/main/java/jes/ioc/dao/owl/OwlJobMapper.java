package jes.ioc.dao.owl;

import jes.sys.entity.owl.OwlJob;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface OwlJobMapper extends OwlJobMapperDao{
    @Delete({
        "delete from owl_job",
        "where JOB_ID = #{jobId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(String jobId);

    @Insert({
        "insert into owl_job (JOB_ID, JOB_NAME, JOB_FREQ, ",
        "DAY_OFFSET, TIME_OFFSET, ",
        "AUTO_REG_FLAG, MIDIFY_USER, ",
        "MIDIFY_DT,SERVER_NAME,WORK_DAY_ID)",
        "values (#{jobId,jdbcType=VARCHAR}, #{jobName,jdbcType=VARCHAR}, ",
        "#{jobFreq,jdbcType=VARCHAR}, #{dayOffset,jdbcType=DECIMAL}, #{timeOffset,jdbcType=VARCHAR}, #{autoRegFlag,jdbcType=VARCHAR}, ",
        "#{midifyUser,jdbcType=VARCHAR}, #{midifyDt,jdbcType=VARCHAR}, #{serverName,jdbcType=VARCHAR}, #{workDayId,jdbcType=VARCHAR})"
    })
    int insert(OwlJob record);

    int insertSelective(OwlJob record);

    @ResultMap("BaseResultMap")
    @Select({
        "select",
        "JOB_ID, JOB_NAME, JOB_FREQ, DAY_OFFSET, TIME_OFFSET, AUTO_REG_FLAG, MIDIFY_USER, ",
        "MIDIFY_DT,SERVER_NAME,WORK_DAY_ID",
        "from owl_job",
        "where JOB_ID = #{jobId,jdbcType=VARCHAR}"
    })
    OwlJob selectByPrimaryKey(String jobId);

    int updateByPrimaryKeySelective(OwlJob record);

    @Update({
        "update owl_job set JOB_NAME = #{jobName,jdbcType=VARCHAR},JOB_FREQ = #{jobFreq,jdbcType=VARCHAR},",
          "DAY_OFFSET = #{dayOffset,jdbcType=DECIMAL},TIME_OFFSET = #{timeOffset,jdbcType=VARCHAR},",
          "AUTO_REG_FLAG = #{autoRegFlag,jdbcType=VARCHAR},MIDIFY_USER = #{midifyUser,jdbcType=VARCHAR},",
          "SERVER_NAME = #{serverName,jdbcType=VARCHAR},MIDIFY_DT = #{midifyDt,jdbcType=VARCHAR} ,WORK_DAY_ID = #{workDayId,jdbcType=VARCHAR} where JOB_ID = #{jobId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(OwlJob record);
}
