package jes.ioc.dao.owl;

import java.util.List;
import java.util.Map;

import jes.sys.entity.owl.MaintenanceData;

import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

public interface MaintenanceDataMapperDao {
	@Select("SELECT * FROM owl_maintenance_data")
    @ResultMap("BaseResultMap")
    List<MaintenanceData> getAllMaintenanceDatas();
	
	@SelectProvider(type = DataMaintenanceProvider.class, method = "getMaintenanceDatas")
	@ResultMap("BaseResultMap")
	List<MaintenanceData> selectMaintenanceDatas(RowBounds rb,Map<String, String> map);
	
	@SelectProvider(type = DataMaintenanceProvider.class, method = "getMaintenanceDatasCount")
	int selectCount(Map<String, String> map);
}
