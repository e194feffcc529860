/*
 * MyBatis mapper over the owl_order_logger table, which holds one row per step of a group, keyed
 * by GROUP_ID and SN. It reads a group's rows, adds rows one at a time, and lists or removes the
 * rows marked with the result value 'faild'. It also counts and pages rows using SQL text built by
 * OrderSqlProvider from a parameter map.
 */
package jes.ioc.dao.owl;

import java.util.List;
import java.util.Map;

import jes.sys.entity.owl.SqlLogger;
import jes.sys.utils.owl.OrderSqlProvider;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

public interface SqlLoggerMapperDao {
    
    /**
     * GROUP_ID is fixed by the filter, so the rows come back in SN order; ResultMapWithBLOBs maps
     * the full set of columns, including MESSAGE.
     */
    @Select({
        "select",
        "GROUP_ID, SN, DATADATE, ACTION_DATE, SQL_RESULT, MESSAGE",
        "from owl_order_logger",
        "where GROUP_ID = #{groupId,jdbcType=VARCHAR} order by GROUP_ID,SN"
    })
    @ResultMap("ResultMapWithBLOBs")
    List<SqlLogger> selectLoggers(String groupId);
    
    /**
     * MESSAGE is bound as a CLOB and SN as a DECIMAL; the result is the number of rows inserted.
     */
    @Insert({
        "insert into owl_order_logger (GROUP_ID, SN, ",
        "DATADATE, ACTION_DATE, ",
        "SQL_RESULT, MESSAGE)",
        "values (#{groupId,jdbcType=VARCHAR}, #{sn,jdbcType=DECIMAL}, ",
        "#{datadate,jdbcType=VARCHAR}, #{actionDate,jdbcType=VARCHAR}, ",
        "#{sqlResult,jdbcType=VARCHAR}, #{message,jdbcType=CLOB})"
    })
    int insertLogger(String groupId,int sn,String datadate,String actionDate,String sqlResult,String message);
    
    /**
     * Removes only the rows whose SQL_RESULT equals the literal 'faild' for one group, so rows
     * with any other result stay; the result is the count of rows deleted, 0 when none match.
     */
    @Delete({
        "delete from owl_order_logger",
        "where SQL_RESULT = 'faild'",
        "and GROUP_ID = #{groupId,jdbcType=VARCHAR}"
    })
    int deleteByResult(String groupId);
    
    /**
     * Selects every column and maps it through ResultMapWithBLOBs, the same map selectLoggers
     * uses.
     */
    @Select({
        "select * from owl_order_logger where SQL_RESULT='faild'",
        "and GROUP_ID = #{groupId,jdbcType=VARCHAR}"
    })
    @ResultMap("ResultMapWithBLOBs")
    List<SqlLogger> selectFaildLogger(String groupId);

    
    /**
     * The count query comes from OrderSqlProvider.getLoggerListCount and the same params map, so
     * it can report the total for the pages that selectAllLoggers returns.
     */
    @SelectProvider(type=OrderSqlProvider.class, method="getLoggerListCount")
    int selectCount(Map<String, String> params) ;
    
    /**
     * RowBounds sets the offset and the row limit over the provider's query, and the rows are
     * mapped with BaseResultMap rather than ResultMapWithBLOBs.
     */
    @SelectProvider(type=OrderSqlProvider.class, method="getLoggerList")
    @ResultMap("BaseResultMap")
    List<SqlLogger> selectAllLoggers(RowBounds rowBounds, Map<String, String> params);
}
