/*
 * Manages SQL order groups, which are numbered statements stored per group id and run for a data
 * date. executeSql loads a group, fills date placeholders through changeVar, and executes each
 * statement not yet logged for that data date, writing a success or faild row into
 * owl_order_logger. It stops at the first failure; because the group's failed rows are cleared
 * first on the next call and logged SNs are skipped, a later call resumes where the last one
 * stopped. The other methods add, edit, delete and page the stored statements through
 * SqlOrderMapper.
 */
package jes.ioc.s.owl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.owl.SqlOrderMapper;
import jes.pub.model.EasyResult4FormSubmit;
import jes.subsystem.s.JdbcSupportDAO;
import jes.sys.entity.owl.SqlOrder;
import jes.sys.entity.owl.SqlOrderKey;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.StringUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OwlSqlOrderService {

	private static final Logger logger = Logger.getLogger(OwlSqlOrderService.class);
    @Autowired
    SqlOrderMapper sqlOrderMapper;

    @Autowired
    OwlSqlLoggerService owlSqlLoggerService;
    
    /**
     * 查询全部sql
     * @param offset
     * @param limit
     */
    public List<SqlOrder> selectAllSql(int offset,int limit){
        return sqlOrderMapper.selectAllSql(new RowBounds(offset,limit));
    }
    
    /**
     * 查询sql条数
     */
    public int selectCount(){
    	return sqlOrderMapper.selectCount();
    }

    /**
     * 根据组id查询
     * @param groupId
     * @return
     */
    public List<SqlOrder> selectSqlByGroupId(String groupId) {
        return sqlOrderMapper.selectSqlByGroupId(groupId);
    }

    /**
     * 变量替换
     * @param szSrc
     * @param dataDate
     * @return
     */
    public String changeVar(String szSrc, String dataDate) {
    	// Builds the placeholder map for StringUtil.makeTruthString. The date key holds the data
    	// date itself, the d_s_ keys hold the previous-period dates that Frequence gives for Y, Q
    	// and M, and d_b_bn holds the H-period date of the data date.
    	Map<String, String> param = new HashMap<String, String>();
        
    	param.put("date", dataDate);
    	param.put("d_s_nm", Frequence.getInstance(dataDate, FrequenceType.getTypeByString("Y")).prev().getDataDate()); // PREV_YEAR_END_DATE
        param.put("d_s_jm", Frequence.getInstance(dataDate, FrequenceType.getTypeByString("Q")).prev().getDataDate()); // PREV_QUARTER_END_DATE
        param.put("d_s_ym", Frequence.getInstance(dataDate, FrequenceType.getTypeByString("M")).prev().getDataDate()); // PREV_MONTH_END_DATE
        param.put("d_b_bn", Frequence.getInstance(dataDate, FrequenceType.getTypeByString("H")).getDataDate());
    	return StringUtil.makeTruthString(szSrc, param);
    }
    
    /**
     * 执行sql组
     * @param groupId
     * @return
     */
    public Map<String, Object> executeSql(String groupId, String dataDate) {
        Map<String, Object> result = new HashMap<String, Object>();

        // Rejected before any query or log change; the result carries success false.
        if (!isDataDate(dataDate)) {
        	logger.error("executeSql(String) - invalid dataDate=" + dataDate);
        	result.put("success", "false");
        	return result;
        }

        // 根据组id查询
        List<SqlOrder> sqlTemps = this.selectSqlByGroupId(groupId);
    	
    	// 查询该组已记录的执行日志
        String sqlTemp = "select SN,GROUP_ID from owl_order_logger where GROUP_ID=? and DATADATE=?";
        String sql = "insert into owl_order_logger (GROUP_ID,SN,ACTION_DATE,MESSAGE,SQL_RESULT,DATADATE) values(?,?,?,?,?,?)"; // 语句模板
        
        // 根据groupId查询出失败日志, 如果失败日志大于0
        if (owlSqlLoggerService.selectFaildLogger(groupId).size()!=0) { // 首先清除group里失败的日志
        	owlSqlLoggerService.delFaildLogger(groupId);
        }
        
        // Holds the SNs already logged for this group and data date. It is read after the failed
        // rows are deleted, so only the rows that remain can cause a skip.
        Map<String, String> executd = JdbcSupportDAO.queryForValueMapBy2Column(sqlTemp, new Object[]{groupId, dataDate}); // 已执行的sn
        
        for (SqlOrder tmp : sqlTemps) {
        	String actionSql = tmp.getActionSql();
        	// Placeholders are replaced per statement just before it runs, in the order
        	// selectSqlByGroupId returns.
        	actionSql = changeVar(actionSql, dataDate);
        	String sn = tmp.getSn() + "";
        	// An SN missing from the map or mapped to an empty value runs. Together with the
        	// failed-row cleanup, this lets a rerun pick up at the statement that failed.
        	if (StringUtil.isEmpty(executd.get(sn))) { // 如果该sn已经执行过则跳过
        		try {
        			JdbcSupportDAO.getJdbcTemplate().execute(actionSql); // 执行
        			String actionDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        			// Each statement is logged on its own right after it runs, with an empty
        			// message and result success.
        			JdbcSupportDAO.getJdbcTemplate().update(sql, groupId, sn, actionDate, "", "success", dataDate); // 保存本条执行结果
				} catch (Exception e) {
					String actionDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
					// StringUtil.safeCut cuts the error message to 300 characters before it is
					// stored. The method then returns at once, so later SNs wait for the next
					// call.
					JdbcSupportDAO.getJdbcTemplate().update(sql, groupId, sn, actionDate, StringUtil.safeCut(e.getMessage(), 300), "faild", dataDate); // 保存本条执行结果
		        	logger.error("executeSql(String) - sqltemp="+tmp+", actionSql="+actionSql+", e="+e);
					result.put("success", "false");
					return result;
					
				}
        	}
		}
        result.put("success", "true");
        return result;
    }

    /**
     * Accepts only non-empty strings made of digits, - and /, so 12-34/56 passes and 12a fails.
     * The layout of the date is not checked.
     */
    private static boolean isDataDate(String dataDate) {
        if (StringUtil.isEmpty(dataDate)) {
            return false;
        }
        for (int i = 0; i < dataDate.length(); i++) {
            char c = dataDate.charAt(i);
            if (!(c >= '0' && c <= '9') && c != '-' && c != '/') {
                return false;
            }
        }
        return true;
    }

    /**
     * 删除sql
     * @param groupId 
     * @param sn
     */
    public Boolean deleteSql(String groupId, int sn) {
    	SqlOrder sqlOrder = new SqlOrder();
    	sqlOrder.setGroupId(groupId);
    	sqlOrder.setSn(sn);
        // True when a row with this group id and SN was deleted.
        return sqlOrderMapper.deleteByPrimaryKey(sqlOrder)>0;
    }

    /**
     * 添加新的sql
     * @param sqlOrder
     */
	public EasyResult4FormSubmit addSqlOrder(SqlOrder sqlOrder) {
		String id = sqlOrder.getGroupId();
		int sn = sqlOrder.getSn();
		SqlOrderKey key = new SqlOrderKey();
		key.setGroupId(id);
		key.setSn(sn);
		// An existing row with the same group id and SN blocks the insert instead of being
		// overwritten.
		if(this.selectByKey(key) != null){
			return new EasyResult4FormSubmit(false, "添加失败");
		}else{
			sqlOrderMapper.insert(sqlOrder);
			return new EasyResult4FormSubmit(true, "添加成功");
		}
	}

	/**
	 * 根据联合主键查找sql
	 * @param key
	 */
	public SqlOrder selectByKey(SqlOrderKey key){
		return sqlOrderMapper.selectByKey(key);
		
	}

	/**
	 * 编辑sql语句
	 * @param sqlOrder
	 */
	public EasyResult4FormSubmit updateSqlOrder(SqlOrder sqlOrder) {
		// Reports success only when the update touched at least one row, so an unknown key gets
		// the failure result.
		if(sqlOrderMapper.updateByPrimaryKey(sqlOrder)>0){
			return new EasyResult4FormSubmit(true, "修改成功");
		}else{
			return new EasyResult4FormSubmit(false, "修改失败");
		}
	}
}
