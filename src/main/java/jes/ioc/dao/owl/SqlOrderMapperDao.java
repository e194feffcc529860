/*
 * Read-only MyBatis queries on owl_order_sql. They page through all statements, count them, and
 * fetch either one group's statements in SN order or a single statement by key.
 */
package jes.ioc.dao.owl;

import java.util.List;

import jes.sys.entity.owl.SqlOrder;
import jes.sys.entity.owl.SqlOrderKey;

import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.RowBounds;

public interface SqlOrderMapperDao {

   
    /**
     * Rows are ordered by GROUP_ID and then SN, so RowBounds pages stay stable; selectCount gives
     * the total for the pager.
     */
    @Select("select GROUP_ID,SN,ACTION_SQL,DESCRIPTION from OWL_ORDER_SQL ORDER BY GROUP_ID,SN")
    @ResultMap("BaseResultMap")
    List<SqlOrder> selectAllSql(RowBounds bounds) ;
    
    @Select("select count(*) from owl_order_sql ")
    int selectCount( ) ;
    
    /**
     * Leaves out DESCRIPTION and orders by SN, so callers get a group's statements in the order
     * they should run.
     */
    @Select("select GROUP_ID, SN, ACTION_SQL from owl_order_sql where GROUP_ID = #{groupId,jdbcType=VARCHAR} order by SN")
    @ResultMap("BaseResultMap")
    List<SqlOrder> selectSqlByGroupId(String groupId);
    /**
     * Matches on both key columns like selectByPrimaryKey, but leaves out DESCRIPTION.
     */
    @Select({
        "select GROUP_ID, SN, ACTION_SQL from owl_order_sql where GROUP_ID = #{groupId,jdbcType=VARCHAR}",
        "and SN = #{sn,jdbcType=DECIMAL}"
    })
    @ResultMap("BaseResultMap")
    SqlOrder selectByKey(SqlOrderKey key);
    
}
