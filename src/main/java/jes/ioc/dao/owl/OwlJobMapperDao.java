package jes.ioc.dao.owl;

import java.util.List;
import java.util.Map;

import jes.sys.entity.owl.OwlJob;
import jes.sys.utils.owl.OwlSqlProvider;

import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

public interface OwlJobMapperDao {
	
	@SelectProvider(type = OwlSqlProvider.class, method = "getJobByPage")
	@ResultMap("BaseResultMap")
	List<OwlJob> getJobByPage(RowBounds rb,Map<String, String> con);
	
	@SelectProvider(type = OwlSqlProvider.class, method = "getCountJobByPage")
	int getCountJobByPage(Map<String, String> con);
	
	@Select("select DS_NAME,SS_ID from jes_datasource where enable ='Y'")
	List<Map<String, String>> getOwlDataSource();
	
	@Select("select * from owl_job")
	@ResultMap("BaseResultMap")
	List<OwlJob> getAllJob();
	
	@Select("select JOB_ID from owl_job")
	List<String> getAlljobIds();
	
	@SelectProvider(type = OwlSqlProvider.class, method = "queryJobByConditon")
	@ResultMap("BaseResultMap")
	List<OwlJob> queryJobByConditon(RowBounds rb,Map<String, String> con);
	
}
