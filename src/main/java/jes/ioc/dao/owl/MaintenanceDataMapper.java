package jes.ioc.dao.owl;

import jes.sys.entity.owl.MaintenanceData;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface MaintenanceDataMapper extends MaintenanceDataMapperDao{
    @Delete({
        "delete from OWL_MAINTENANCE_DATA",
        "where TABLE_ID = #{tableId,jdbcType=VARCHAR}"
    })
    int deleteByPrimaryKey(String tableId);

    @Insert({
        "insert into OWL_MAINTENANCE_DATA (TABLE_ID, TABLE_NAME, ",
        "DATADATE_FIELD, FIELD_TYPE, ",
        "MAINTENANCE_TYPE, KEEP_FREQUENCY, ",
        "KEEP_KINDS, TRANSIENT_TABLE, ",
        "BLOCK_FIELD, WORK_FLAG, ",
        "RUN_FLAG, DATADATE_LAST, ",
        "TIME_LAST)",
        "values (#{tableId,jdbcType=VARCHAR}, #{tableName,jdbcType=VARCHAR}, ",
        "#{datadateField,jdbcType=VARCHAR}, #{fieldType,jdbcType=VARCHAR}, ",
        "#{maintenanceType,jdbcType=VARCHAR}, #{keepFrequency,jdbcType=VARCHAR}, ",
        "#{keepKinds,jdbcType=VARCHAR}, #{transientTable,jdbcType=VARCHAR}, ",
        "#{blockField,jdbcType=VARCHAR}, #{workFlag,jdbcType=VARCHAR}, ",
        "#{runFlag,jdbcType=VARCHAR}, #{datadateLast,jdbcType=VARCHAR}, ",
        "#{timeLast,jdbcType=VARCHAR})"
    })
    int insert(MaintenanceData record);

    int insertSelective(MaintenanceData record);

    @ResultMap("BaseResultMap")
    @Select({
        "select",
        "TABLE_ID, TABLE_NAME, DATADATE_FIELD, FIELD_TYPE, MAINTENANCE_TYPE, KEEP_FREQUENCY, ",
        "KEEP_KINDS, TRANSIENT_TABLE, BLOCK_FIELD, WORK_FLAG, RUN_FLAG, DATADATE_LAST, ",
        "TIME_LAST",
        "from OWL_MAINTENANCE_DATA",
        "where TABLE_ID = #{tableId,jdbcType=VARCHAR}"
    })
    MaintenanceData selectByPrimaryKey(String tableId);

    int updateByPrimaryKeySelective(MaintenanceData record);

    @Update({
        "update OWL_MAINTENANCE_DATA",
        "set TABLE_NAME = #{tableName,jdbcType=VARCHAR},",
          "DATADATE_FIELD = #{datadateField,jdbcType=VARCHAR},",
          "FIELD_TYPE = #{fieldType,jdbcType=VARCHAR},",
          "MAINTENANCE_TYPE = #{maintenanceType,jdbcType=VARCHAR},",
          "KEEP_FREQUENCY = #{keepFrequency,jdbcType=VARCHAR},",
          "KEEP_KINDS = #{keepKinds,jdbcType=VARCHAR},",
          "TRANSIENT_TABLE = #{transientTable,jdbcType=VARCHAR},",
          "BLOCK_FIELD = #{blockField,jdbcType=VARCHAR},",
          "WORK_FLAG = #{workFlag,jdbcType=VARCHAR},",
          "RUN_FLAG = #{runFlag,jdbcType=VARCHAR},",
          "DATADATE_LAST = #{datadateLast,jdbcType=VARCHAR},",
          "TIME_LAST = #{timeLast,jdbcType=VARCHAR}",
        "where TABLE_ID = #{tableId,jdbcType=VARCHAR}"
    })
    int updateByPrimaryKey(MaintenanceData record);
}
