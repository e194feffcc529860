/*
 * Thin service over SqlLoggerMapper for the execution log of SQL order groups, whose rows are
 * keyed by group id, SN and data date. OwlSqlOrderService calls selectFaildLogger and
 * delFaildLogger before it reruns a group.
 */
package jes.ioc.s.owl;

import java.util.List;
import java.util.Map;

import jes.ioc.dao.owl.SqlLoggerMapper;
import jes.sys.entity.owl.SqlLogger;
import jes.sys.entity.owl.SqlLoggerKey;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OwlSqlLoggerService {

    @Autowired
    SqlLoggerMapper sqlLoggerMapper;

    /**
     * 获取日志列表
     * @param rowBounds
     * @param params
     */
    public List<SqlLogger> selectAllLoggers(RowBounds rowBounds, Map<String, String> params){
        // rowBounds goes to the mapper unchanged, so paging is left to the caller; selectCount
        // gives the matching total.
        return sqlLoggerMapper.selectAllLoggers(rowBounds, params);
    }

    /**
     * 插入日志
     * @param groupId
     * @param sn
     * @param dataDate
     * @param message
     * @param sqlResult
     * @param actionDate
     */
    public void insertLogger(String groupId, int sn, String dataDate, String message, String sqlResult, String actionDate) {
        sqlLoggerMapper.insertLogger(groupId, sn, dataDate, message, sqlResult, actionDate);
    }

    /**
     * 删除错误日志
     * @param groupId
     */
    public void delFaildLogger(String groupId) {
        // Takes only a group id, with no data date or SN.
        sqlLoggerMapper.deleteByResult(groupId);
    }
    
    /**
     * 获取执行错误的任务
     * @return
     */
    public List<SqlLogger> selectFaildLogger(String groupId) {
    	return sqlLoggerMapper.selectFaildLogger(groupId);
    }
    
    /**
     * 删除指定日志
     * @param groupId
     * @param sn
     * @param dataDate
     */
    public boolean deleteLogger(String groupId, int sn, String dataDate) {
    	SqlLoggerKey key = new SqlLoggerKey();
    	key.setGroupId(groupId);
    	key.setSn(sn);
    	key.setDatadate(dataDate);
    	// True when at least one row matched the group, SN and data date key.
    	return sqlLoggerMapper.deleteByPrimaryKey(key) > 0;
    }
    
    /**
     * 根据组查询日志
     * @param groupId
     * @return
     */
    public List<SqlLogger> selectLoggers(String groupId) {
    	return sqlLoggerMapper.selectLoggers(groupId);
    }
    
    /**
     * 查询日志总数
     */
    
    public int selectCount(Map<String, String> params){
    	return sqlLoggerMapper.selectCount(params);
    }
}
