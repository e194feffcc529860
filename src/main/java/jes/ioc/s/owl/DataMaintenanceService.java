/*
 * Keeps a set of per-table retention rules and applies them: handleAllMaintenanceDatas loads every
 * rule, and for each one whose work flag is Y it marks the rule RUNNING, computes a cutoff string
 * in minDate from the rule's date format and retention period, optionally copies older rows into
 * an archive table that creteTable creates on demand, deletes those rows, then records the cutoff
 * and finish time with endRun. Deletion covers either the whole table or one pass per distinct
 * value of the rule's partition column. The other public methods manage rule rows, toggle the work
 * flag, and list database tables and columns.
 */
package jes.ioc.s.owl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.owl.MaintenanceDataMapper;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.runtime.DBType;
import jes.subsystem.s.JdbcSupportDAO;
import jes.sys.entity.owl.MaintenanceData;
import jes.utils.JdbcUtil;
import jes.utils.StringUtils;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataMaintenanceService {
	private static final Logger logger = Logger.getLogger(DataMaintenanceService.class);
	/**
	 * Used for reading and editing rule rows; the maintenance statements themselves go through the
	 * JdbcTemplate from JdbcSupportDAO instead.
	 */
	@Autowired MaintenanceDataMapper maintenanceDataMapper;
	/**
	 * 查询总数
	 * @param params
	 * @return
	 */
	public Object selectCount(Map<String, String> params) {
		return this.maintenanceDataMapper.selectCount(params);
	}
	
	/**
	 * RowBounds carries the page offset and row limit to MyBatis, while params goes to the mapper
	 * unchanged.
	 */
	public List<MaintenanceData> selectMaintenanceDatas(RowBounds rows, Map<String, String> params) {
		return this.maintenanceDataMapper.selectMaintenanceDatas(rows, params);
	}

	public List<MaintenanceData> handleAllMaintenanceDatas() {
		List<MaintenanceData> maintenanceDatas = this.maintenanceDataMapper.getAllMaintenanceDatas();
		if (maintenanceDatas.size() > 0) {
			for (MaintenanceData maintenanceData : maintenanceDatas) {
				String tableId = maintenanceData.getTableId();
				String workFlag = maintenanceData.getWorkFlag();
				String datadateField = maintenanceData.getDatadateField();
				String blockField = maintenanceData.getBlockField();
				String fieldType = maintenanceData.getFieldType();
				String keepFrequency = maintenanceData.getKeepFrequency();
				String keepKinds = maintenanceData.getKeepKinds();
				String transientTable = maintenanceData.getTransientTable();//转储表
				String maintenanceType=maintenanceData.getMaintenanceType();//维护类型，B：转储+删除
				String maintenanceDatadateField = "";//维护字段值的最小值
				String actionSql = "";//数据的删除\转储sql
				// A rule whose flag is anything else, null included, is skipped entirely and keeps
				// its stored status and last values.
				if ("Y".equals(workFlag)) {//维护工作标志为Y，就可以进行维护操作
					//将维护表数据的工作标志设置为Running
					setRunning(tableId);
					try {
						// Computed once per rule and reused by every archive and delete statement,
						// so a copy and its delete select the same rows.
						maintenanceDatadateField = minDate(fieldType, keepFrequency, keepKinds);
						if(blockField==null){//如果分区字段为null，直接对整张表进行转储或删除
							// For type B the copy runs before the delete; any other maintenance
							// type only deletes.
							if("B".equals(maintenanceType)){//需转储，则创建连接转储，再删除
								//转储数据sql
								creteTable(tableId,transientTable);
								actionSql="INSERT INTO "+ transientTable + " SELECT * FROM "+ tableId +" WHERE "+ datadateField +" <'"+ maintenanceDatadateField +"'";
								try {
									JdbcSupportDAO.getJdbcTemplate().execute(actionSql);
								}catch(Exception e){
									logger.error("executeSql(String) - 维护数据转储 ="+maintenanceData+", actionSql="+actionSql+", e="+e);
									// Rethrowing lands in the outer catch, which skips the delete
									// and records the previous DATADATE_LAST instead of the new
									// cutoff.
									throw e;//转储失败则不删除
								}
							}
							// Only rows strictly older than the cutoff string are removed. A
							// failed delete is only logged, so endRun still records the new
							// cutoff.
							actionSql="DELETE FROM "+ tableId +" WHERE "+ datadateField +" <'"+ maintenanceDatadateField +"'";
							try {
								JdbcSupportDAO.getJdbcTemplate().execute(actionSql);
							}catch(Exception e){
								logger.error("executeSql(String) - 维护数据删除 ="+maintenanceData+", actionSql="+actionSql+", e="+e);
							}
						}else{//如果分区字段不为null,对各分区进行转储或者删除
							// Each distinct value of the partition column, NULL included, becomes
							// one archive-then-delete pass in the loop below.
							actionSql="SELECT DISTINCT("+ blockField +") FROM " + tableId;
							@SuppressWarnings("unchecked")
							List<String> blockFieldList=JdbcSupportDAO.getJdbcTemplate().queryForList(actionSql, String.class);
							if(blockFieldList==null){//如果分区字段值为null,则值为null的分区数据进行维护
								if("B".equals(maintenanceType)){//需转储，则创建连接转储，再删除
									//转储结sql
									creteTable(tableId,transientTable);
									actionSql="INSERT INTO "+ transientTable + " SELECT * FROM "+ tableId +" WHERE "+ datadateField +" <'"+ maintenanceDatadateField +"' AND "+ blockField +" IS NULL";
									try {
										JdbcSupportDAO.getJdbcTemplate().execute(actionSql);
									}catch(Exception e){
										logger.error("executeSql(String) - 维护数据转储 ="+maintenanceData+", actionSql="+actionSql+", e="+e);
										throw e;//转储失败则不删除
									}
								}
								actionSql="DELETE FROM "+ tableId +" WHERE "+ datadateField +" <'"+ maintenanceDatadateField +"' AND "+ blockField+ " IS NULL";
								try {
									JdbcSupportDAO.getJdbcTemplate().execute(actionSql);
								}catch(Exception e){
									logger.error("executeSql(String) - 维护数据删除 ="+maintenanceData+", actionSql="+actionSql+", e="+e);
								}
							}else{//如果分区字段值存在,则值分区进行删除	
								// Blocks are handled in turn; a failed copy rethrows out of the
								// loop, so later blocks are neither copied nor deleted, while a
								// failed delete only logs and moves on to the next block.
								for(String string : blockFieldList){
									if("B".equals(maintenanceType)){//需转储，则创建连接转储，再删除
										//转储结sql
										creteTable(tableId,transientTable);
										// A null block value needs IS NULL, because = NULL matches
										// no row in SQL.
										actionSql="INSERT INTO "+ transientTable + " SELECT * FROM "+ tableId +" WHERE "+ datadateField +" <'"+ maintenanceDatadateField +"' AND "+ blockField +(string==null ? " IS NULL" : "='" + string+"'");
										try {
											JdbcSupportDAO.getJdbcTemplate().execute(actionSql);
										}catch(Exception e){
											logger.error("executeSql(String) - 维护数据转储 ="+maintenanceData+", actionSql="+actionSql+", e="+e);
											throw e;//转储失败则不删除
										}
									}
									actionSql="DELETE FROM "+ tableId +" WHERE "+ datadateField +" <'"+ maintenanceDatadateField +"' AND "+ blockField+ (string==null ? " IS NULL" : "='" + string+"'");
									try {
										JdbcSupportDAO.getJdbcTemplate().execute(actionSql);
									}catch(Exception e){
										logger.error("executeSql(String) - 维护数据删除 ="+maintenanceData+", actionSql="+actionSql+", e="+e);
									}
								}
							}
						}
					} catch (Exception e) {//维护失败不删除未转储的数据, 保留上次维护的值, 继续维护其他表
						// Reached by an unknown retention unit, a non-numeric period, a failed
						// partition query or a rethrown copy error; the loop then continues with
						// the next rule.
						logger.error("handleAllMaintenanceDatas() - 维护数据失败 ="+maintenanceData+", e="+e);
						maintenanceDatadateField = StringUtils.defaultString(maintenanceData.getDatadateLast());
					}
					//将维护表数据的工作标志设置为Waitting
					endRun(tableId, maintenanceDatadateField);
				}
			}
		}
		// The whole list is returned, including skipped rules, with fields as loaded before the
		// run; the RUN_FLAG and DATADATE_LAST values written by endRun are not reflected in these
		// objects.
		return maintenanceDatas;
	}
	/**
	 * 转储表不存在时，按原表结构创建转储表
	 * @param tableId
	 * @param transientTable
	 */
	private void creteTable(String tableId, String transientTable){
		// Existence is probed by selecting from the archive table, and any exception, not only a
		// missing table, leads to the create attempt.
		String actionSql="SELECT * FROM " + transientTable;
		try{
			JdbcSupportDAO.getJdbcTemplate().execute(actionSql);
		}catch(Exception e){
			// WHERE 1=0 copies the source columns without any rows. If creation fails it is only
			// logged; the INSERT that follows then fails and rethrows, which stops that rule's
			// delete.
			actionSql="create table "+transientTable+" as select * from "+tableId+"  where 1=0";
			try {
				JdbcSupportDAO.getJdbcTemplate().execute(actionSql);
			} catch (Exception e1) {
				logger.error("executeSql(String) -创建转储表错误,actionSql="+actionSql+", e="+e1);
			}
		}
	}
	
	/**
	 * 计算符合条件的datadateField的最小值
	 * @param fieldType
	 * @param keepFrequency
	 * @param keepKinds
	 * @return
	 */
	private String minDate(String fieldType,String keepFrequency,String keepKinds){
		// Counts back from the current time by keepFrequency units of keepKinds and formats the
		// result with fieldType as the pattern; for example fieldType yyyyMMdd, keepKinds D and
		// keepFrequency 7 give the date seven days before today as eight digits. A non-numeric
		// keepFrequency throws NumberFormatException.
		Calendar minDate=Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(fieldType);
		if("Y".equals(keepKinds)){
			minDate.add(Calendar.YEAR, -Integer.parseInt(keepFrequency));
			return sdf.format(minDate.getTime());
		}else if("M".equals(keepKinds)){
			minDate.add(Calendar.MONTH, -Integer.parseInt(keepFrequency));
			return sdf.format(minDate.getTime());
		}else if("W".equals(keepKinds)){
			// Adding to WEEK_OF_MONTH steps back whole weeks of seven days each.
			minDate.add(Calendar.WEEK_OF_MONTH, -Integer.parseInt(keepFrequency));
			return sdf.format(minDate.getTime());
		}else if("D".equals(keepKinds)){
			minDate.add(Calendar.DATE, -Integer.parseInt(keepFrequency));
			return sdf.format(minDate.getTime());
		}
		// Any unit other than Y, M, W or D, null included, ends here, and the caller's catch keeps
		// the previous cutoff.
		throw new IllegalArgumentException("保留周期单位应为Y、M、W或D："+keepKinds);
	}
	
	/**
	 * 对指定的表工作状态设置为Running
	 * @param tableId	
	 */
	private void setRunning(String tableId){
		// Failures are logged and not rethrown, so maintenance continues even when the flag could
		// not be set.
		String actionSql="UPDATE  owl_maintenance_data SET RUN_FLAG='RUNNING' WHERE TABLE_ID = '" + tableId + "'";
		try {
			JdbcSupportDAO.getJdbcTemplate().execute(actionSql);
		} catch (Exception e){
			logger.error("executeSql(String) - 修改Running状态, actionSql="+actionSql+", e="+e);
		}
	}
	/**
	 * 设置表的工作状态为Watting,将数据维护的最大值,和完成时间插入到维护数据表中
	 * @param tableId
	 * @param datadateMax
	 */
	private void endRun(String tableId,String datadateMax){
		Date date=new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time=sdf.format(date);
		//修改owl_maintenance_data的记录信息
		String actionSql="UPDATE  owl_maintenance_data SET RUN_FLAG='WAITTING',DATADATE_LAST='"+ datadateMax +"',TIME_LAST='"+ time +"' WHERE TABLE_ID = '" + tableId + "'";
		try {
			JdbcSupportDAO.getJdbcTemplate().execute(actionSql);
		} catch (Exception e){
			logger.error("executeSql(String) - 修改Watting状态, actionSql="+actionSql+", e="+e);
		}
	}
	
	/**
	 * 新增数据
	 * @param maintenanceData
	 * @return 
	 */
	public EasyResult4FormSubmit addMaintenanceData(MaintenanceData maintenanceData) {
		String tableId = maintenanceData.getTableId();

		// A duplicate table id is rejected before inserting; an insert exception becomes a failure
		// result instead of propagating.
		if (this.maintenanceDataMapper.selectByPrimaryKey(tableId)!= null) {
			return new EasyResult4FormSubmit(false,"表"+tableId+"维护信息已存在,新增失败");
		}else {
			try {
				this.maintenanceDataMapper.insert(maintenanceData);
			} catch (Exception e) {
				return new EasyResult4FormSubmit(false,"新增失败！");
			}
		}
		return new EasyResult4FormSubmit(true,"新增成功");
	}
	
	/**
	 * 修改表的数据维护信息
	 * @param maintenanceData
	 * @return
	 */
	public EasyResult4FormSubmit updateMaintenance(MaintenanceData maintenanceData) {
		// Success only when the mapper reports at least one updated row, so a rule whose key does
		// not exist yields failure.
		if (this.maintenanceDataMapper.updateByPrimaryKey(maintenanceData)>0) {
			return new EasyResult4FormSubmit(true,"修改成功");
		}else {
			return new EasyResult4FormSubmit(false,"修改失败");
		}
	}
	
	/**
	 * 删除一条表维护信息
	 * @param tableId
	 * @return
	 */
	public Boolean deleteMaintenanceData(String tableId) {
		// True only when at least one row was deleted.
		if (this.maintenanceDataMapper.deleteByPrimaryKey(tableId) > 0) 
			return true;
		return false;
	}
	
	/**
	 * 根据关键字匹配获取表
	 * @param tableName
	 * @return
	 */
	public List<Map<String, Object>> searchTables(String tableName) {
		DBType dbType = JdbcSupportDAO.getDbType();
		String tableNameLike = "";
		//转义单引号，防止拼接的sql被篡改
		String keyword = tableName.replace("'", "''");
		// Only MySQL, Oracle and DB2 get a name filter; for any other DBType the filter stays
		// empty.
		if (dbType.equals(DBType.mysql) || dbType.equals(DBType.oracle)) {
			tableNameLike = "AND (TABLE_NAME LIKE '%"+keyword.toLowerCase()+"%' OR TABLE_NAME LIKE '%"+keyword.toUpperCase()+"%')";
		}else if (dbType.equals(DBType.db2)) {
			tableNameLike = "AND (TABNAME LIKE '%"+keyword.toLowerCase()+"%' OR TABNAME LIKE '%"+keyword.toUpperCase()+"%')";
		}
		List<Map<String, Object>> tables = new ArrayList<Map<String,Object>>();
		String sql = JdbcUtil.getTablesSql(dbType, JdbcSupportDAO.getDatabaseInfo().getSchema(), tableNameLike);
		// A query failure is logged and the empty list is returned.
		try {
			tables = JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
		} catch (Exception e) {
			logger.error("searchTables(String) - sql="+sql+", e="+e);
		}
		return tables;
	}
	
	//根据表名查找列信息
	public List<Map<String, Object>> searchColumns(String table) {
		DBType dbType = JdbcSupportDAO.getDbType();
		List<Map<String, Object>> columns = new ArrayList<Map<String,Object>>();
		String sql = JdbcUtil.getColumnsSql(dbType,JdbcSupportDAO.getDatabaseInfo().getSchema(),table,"");
		try {
			// As in searchTables, a failed query yields an empty list.
			columns = JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
		} catch (Exception e) {
			logger.error("searchColumns(String) - sql="+sql+", e="+e);
		}
		return columns;
	}
	
	/**
	 * 设置工作标志
	 * @param tableId
	 * @param wrokFlag
	 * @return
	 */
	public int changeWorkFlag(String tableId, String wrokFlag) {
		// Only Y and N change the row; any other value leaves the table as is and returns 0. The
		// result is the number of rows updated.
		int num = 0;
		if ("Y".equals(wrokFlag)) {
			num = JdbcSupportDAO.getJdbcTemplate().update("UPDATE owl_maintenance_data SET WORK_FLAG='Y' WHERE TABLE_ID=?", tableId);
		}
		if ("N".equals(wrokFlag)) {
			num = JdbcSupportDAO.getJdbcTemplate().update("UPDATE owl_maintenance_data SET WORK_FLAG='N' WHERE TABLE_ID=?", tableId);
		}
		return num;
	}
}
