/*
 * MyBatis mapper for owl_order_logger, keyed by GROUP_ID, the numeric SN and DATADATE, which
 * stores an action date, a SQL result and a MESSAGE large object. It declares key-based insert,
 * select and delete plus two full updates that differ only in whether MESSAGE is written. It
 * extends SqlLoggerMapperDao.
 */
package jes.ioc.dao.owl;

import jes.sys.entity.owl.SqlLogger;
import jes.sys.entity.owl.SqlLoggerKey;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface SqlLoggerMapper extends SqlLoggerMapperDao{
    
    /**
     * All three key columns must match, with SN bound as DECIMAL; returns the number of rows
     * deleted.
     */
    @Delete({
        "delete from owl_order_logger",
        "where GROUP_ID = #{groupId,jdbcType=VARCHAR}",
          "and SN = #{sn,jdbcType=DECIMAL}",
          "and DATADATE = #{datadate,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(SqlLoggerKey key);

    /**
     * MESSAGE is bound as CLOB, so long text goes in as a large object, while the other five
     * columns are bound as plain values.
     */
    @Insert({
        "insert into owl_order_logger (GROUP_ID, SN, ",
        "DATADATE, ACTION_DATE, ",
        "SQL_RESULT, MESSAGE)",
        "values (#{groupId,jdbcType=VARCHAR}, #{sn,jdbcType=DECIMAL}, ",
        "#{datadate,jdbcType=VARCHAR}, #{actionDate,jdbcType=VARCHAR}, ",
        "#{sqlResult,jdbcType=VARCHAR}, #{message,jdbcType=CLOB})"
    })
    int insert(SqlLogger record);
    
    /**
     * Has no annotation, so MyBatis binds it by method id to a statement in XML mapping.
     */
    int insertSelective(SqlLogger record);

    @ResultMap("ResultMapWithBLOBs")
    @Select({
        "select",
        "GROUP_ID, SN, DATADATE, ACTION_DATE, SQL_RESULT, MESSAGE",
        "from owl_order_logger",
        "where GROUP_ID = #{groupId,jdbcType=VARCHAR}",
          "and SN = #{sn,jdbcType=DECIMAL}",
          "and DATADATE = #{datadate,jdbcType=VARCHAR}"
    })
    SqlLogger selectByPrimaryKey(SqlLoggerKey key);
    
    int updateByPrimaryKeySelective(SqlLogger record);
    
    /**
     * Overwrites ACTION_DATE, SQL_RESULT and MESSAGE, so a record with a null message clears the
     * stored text.
     */
    @Update({
        "update owl_order_logger",
        "set ACTION_DATE = #{actionDate,jdbcType=VARCHAR},",
          "SQL_RESULT = #{sqlResult,jdbcType=VARCHAR},",
          "MESSAGE = #{message,jdbcType=CLOB}",
        "where GROUP_ID = #{groupId,jdbcType=VARCHAR}",
          "and SN = #{sn,jdbcType=DECIMAL}",
          "and DATADATE = #{datadate,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKeyWithBLOBs(SqlLogger record);
    
    /**
     * Leaves MESSAGE unchanged, so a result update need not carry or resend the large message
     * text.
     */
    @Update({
        "update owl_order_logger",
        "set ACTION_DATE = #{actionDate,jdbcType=VARCHAR},",
          "SQL_RESULT = #{sqlResult,jdbcType=VARCHAR}",
        "where GROUP_ID = #{groupId,jdbcType=VARCHAR}",
          "and SN = #{sn,jdbcType=DECIMAL}",
          "and DATADATE = #{datadate,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(SqlLogger record);

}
