package jes.ioc.dao.owl;

import java.util.Map;

import jes.utils.JdbcUtil;

public class DataMaintenanceProvider {
    
	public String getMaintenanceDatas(Map<String, String> map) {
    	String dataSql ="select TABLE_ID,TABLE_NAME,DATADATE_FIELD,FIELD_TYPE,MAINTENANCE_TYPE,KEEP_FREQUENCY "
    				+",KEEP_KINDS,TRANSIENT_TABLE,BLOCK_FIELD,WORK_FLAG "
    				+",RUN_FLAG ,DATADATE_LAST ,TIME_LAST "
                + "from owl_maintenance_data where (1=1) ${condition} order by TABLE_ID";

        return JdbcUtil.makeSqlCondition(map,dataSql);
    }
	
	public String getMaintenanceDatasCount(Map<String, String> map) {
		String dataSql ="select count(*) from owl_maintenance_data where (1=1) ${condition}";
        return JdbcUtil.makeSqlCondition(map,dataSql);
    }
}
