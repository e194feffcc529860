package jes.subsystem.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 集群服务器注册表 jes_cluster_reg
 */
public interface ClusterRegMapper {

	@Select("select SERVER_NAME as serverName from jes_cluster_reg order by SERVER_NAME")
	List<Map<String, String>> getServerNameList();

	/** 注册本服务器, 已注册时刷新主机名与时间 */
	@Insert({
		"insert into jes_cluster_reg (SERVER_NAME, HOST_NAME, REG_TIME, HEART_TIME)",
		"values (#{serverName,jdbcType=VARCHAR}, #{hostName,jdbcType=VARCHAR}, #{now,jdbcType=VARCHAR}, #{now,jdbcType=VARCHAR})",
		"on duplicate key update HOST_NAME = #{hostName,jdbcType=VARCHAR}, REG_TIME = #{now,jdbcType=VARCHAR}, HEART_TIME = #{now,jdbcType=VARCHAR}"
	})
	int register(@Param("serverName") String serverName, @Param("hostName") String hostName, @Param("now") String now);

	@Update("update jes_cluster_reg set HEART_TIME = #{now,jdbcType=VARCHAR} where SERVER_NAME = #{serverName,jdbcType=VARCHAR}")
	int updateHeartTime(@Param("serverName") String serverName, @Param("now") String now);
}
