package jes.subsystem.dao;

import java.util.List;
import java.util.Map;

import jes.pub.entity.DependInfo;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 业务依赖 jes_depend_info 与依赖类型 jes_depend_type
 */
public interface DependInfoMapper {

	/** 依赖类型列表: dependType, dependName, listSql */
	@Select("select DEPEND_TYPE as dependType, DEPEND_NAME as dependName, LIST_SQL as listSql from jes_depend_type order by DEPEND_TYPE")
	List<Map<String, Object>> getDependTypeList();

	/** 依赖类型的检查SQL */
	@Select("select CHECK_SQL from jes_depend_type where DEPEND_TYPE = #{dependType,jdbcType=VARCHAR}")
	String selectCheckSql(String dependType);

	@Select({
		"select SS_ID as ssId, BUS_ID as busId, BUS_TYPE as busType, DEPEND_TYPE as dependType, DEPEND_ID as dependId",
		"from jes_depend_info",
		"where SS_ID = #{ssId,jdbcType=VARCHAR} and BUS_ID = #{busId,jdbcType=VARCHAR} and BUS_TYPE = #{busType,jdbcType=VARCHAR}",
		"order by DEPEND_TYPE, DEPEND_ID"
	})
	List<DependInfo> selectBy3Key(@Param("ssId") String ssId, @Param("busId") String busId, @Param("busType") String busType);

	@Select({
		"select SS_ID as ssId, BUS_ID as busId, BUS_TYPE as busType, DEPEND_TYPE as dependType, DEPEND_ID as dependId",
		"from jes_depend_info",
		"where SS_ID = #{ssId,jdbcType=VARCHAR} and BUS_ID = #{busId,jdbcType=VARCHAR} and BUS_TYPE = #{busType,jdbcType=VARCHAR}",
		"and DEPEND_TYPE = #{dependType,jdbcType=VARCHAR} and DEPEND_ID = #{dependId,jdbcType=VARCHAR}"
	})
	DependInfo selectByPrimaryKey(DependInfo key);

	@Insert({
		"<script>",
		"insert into jes_depend_info",
		"<trim prefix='(' suffix=')' suffixOverrides=','>",
		"<if test='ssId != null'>SS_ID,</if>",
		"<if test='busId != null'>BUS_ID,</if>",
		"<if test='busType != null'>BUS_TYPE,</if>",
		"<if test='dependType != null'>DEPEND_TYPE,</if>",
		"<if test='dependId != null'>DEPEND_ID,</if>",
		"</trim>",
		"<trim prefix='values (' suffix=')' suffixOverrides=','>",
		"<if test='ssId != null'>#{ssId,jdbcType=VARCHAR},</if>",
		"<if test='busId != null'>#{busId,jdbcType=VARCHAR},</if>",
		"<if test='busType != null'>#{busType,jdbcType=VARCHAR},</if>",
		"<if test='dependType != null'>#{dependType,jdbcType=VARCHAR},</if>",
		"<if test='dependId != null'>#{dependId,jdbcType=VARCHAR},</if>",
		"</trim>",
		"</script>"
	})
	int insertSelective(DependInfo record);

	@Delete({
		"delete from jes_depend_info",
		"where SS_ID = #{ssId,jdbcType=VARCHAR} and BUS_ID = #{busId,jdbcType=VARCHAR} and BUS_TYPE = #{busType,jdbcType=VARCHAR}",
		"and DEPEND_TYPE = #{dependType,jdbcType=VARCHAR} and DEPEND_ID = #{dependId,jdbcType=VARCHAR}"
	})
	int deleteByPrimaryKey(DependInfo key);

	@Delete({
		"delete from jes_depend_info",
		"where SS_ID = #{ssId,jdbcType=VARCHAR} and BUS_ID = #{busId,jdbcType=VARCHAR} and BUS_TYPE = #{busType,jdbcType=VARCHAR}"
	})
	int deleteBy3Key(@Param("ssId") String ssId, @Param("busId") String busId, @Param("busType") String busType);
}
