/*
 * MyBatis mapper for owl_order_sql rows keyed by GROUP_ID and SN. It adds single-row read, insert,
 * update and delete by that key to the listing queries inherited from SqlOrderMapperDao.
 */
package jes.ioc.dao.owl;

import jes.sys.entity.owl.SqlOrder;
import jes.sys.entity.owl.SqlOrderKey;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface SqlOrderMapper extends SqlOrderMapperDao{

   
    /**
     * Both key columns must match, so at most one row is expected; MyBatis returns null when no
     * row matches.
     */
    @Select({
        "select",
        "GROUP_ID, SN, ACTION_SQL, DESCRIPTION",
        "from owl_order_sql",
        "where GROUP_ID = #{groupId,jdbcType=VARCHAR}",
        "and SN = #{sn,jdbcType=DECIMAL}"
    })
    @ResultMap("BaseResultMap")
    SqlOrder selectByPrimaryKey(SqlOrderKey key);
   
    /**
     * Returns the number of rows deleted, which is 0 when the key is absent.
     */
    @Delete({
        "delete from owl_order_sql",
        "where GROUP_ID = #{groupId,jdbcType=VARCHAR}",
          "and SN = #{sn,jdbcType=DECIMAL}"
    })
    int deleteByPrimaryKey(SqlOrderKey key);
    
    /**
     * Writes all four columns as given, so a null actionSql or description is stored as NULL.
     */
    @Insert({
        "insert into owl_order_sql (GROUP_ID, SN, ",
          "ACTION_SQL, DESCRIPTION)",
        "values (#{groupId,jdbcType=VARCHAR}, #{sn,jdbcType=DECIMAL}, ",
          "#{actionSql,jdbcType=VARCHAR}, #{description,jdbcType=VARCHAR})"
    })
    int insert(SqlOrder record);

    /**
     * Has no annotation, so MyBatis must find a mapped statement with this id elsewhere in its
     * configuration; without one, a call fails with a binding error.
     */
    int insertSelective(SqlOrder record);

    int updateByPrimaryKeySelective(SqlOrder record);

   
    /**
     * Sets both ACTION_SQL and DESCRIPTION on every call, so a null field in the record clears its
     * column.
     */
    @Update({
        "update owl_order_sql",
        "set ACTION_SQL = #{actionSql,jdbcType=VARCHAR},",
          "DESCRIPTION = #{description,jdbcType=VARCHAR}",
        "where GROUP_ID = #{groupId,jdbcType=VARCHAR}",
          "and SN = #{sn,jdbcType=DECIMAL}"
    })
    int updateByPrimaryKey(SqlOrder record);
}
