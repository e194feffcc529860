/*
 * Reads and maintains OWL job logger rows, one per job and data date, together with their task
 * logger rows. The query methods pass paging and filters straight to the mappers. deleteJob
 * removes a job's logger row and its task rows in one transaction. updateJobBySysRestart runs at
 * startup and updates, for this node only, the jobs and tasks that a restart cut off.
 */
package jes.ioc.s.owl;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import jes.ioc.dao.owl.OwlJobLoggerMapper;
import jes.ioc.dao.owl.OwlTaskLoggerMapper;
import jes.subsystem.s.ClusterService;
import jes.sys.entity.owl.OwlJobLogger;
import jes.sys.entity.owl.OwlLoggerKey;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
public class OwlLoggerService {
	private static final Logger logger = Logger.getLogger(OwlLoggerService.class);
    @Autowired
    private OwlJobLoggerMapper loggerMapper ; 
    @Autowired
    private OwlTaskLoggerMapper owlTaskLoggerMapper;
    @Autowired
    private ClusterService clusterService;
    public List<OwlJobLogger> getTaskByPage(int offset,int limit){
        return loggerMapper.getTaskByPage(new RowBounds(offset,limit)) ; 
    }
    /**
     * Counts with the same filter map as queryJobLoggerbyPage, so the two together drive a paged
     * list.
     */
    public int getCount(Map<String, String> params){
        return loggerMapper.countQueryJobLogger(params) ; 
    }
    public List<OwlJobLogger> queryJobLoggerbyPage(int offset,int limit,Map<String, String> params){
        return loggerMapper.queryJobLoggerbyPage(new RowBounds(offset,limit),params) ; 
    }
    public List<OwlJobLogger> queryJobLogger(Map<String, String> params){
        return loggerMapper.queryJobLogger(params) ; 
    }
    @Transactional
    public int deleteJob(OwlJobLogger l){
        try {
            loggerMapper.deleteByPrimaryKey(l) ; 
            // The key is built from the logger's jobId and dataDate so the task delete hits the
            // same job run.
            OwlLoggerKey key = new OwlLoggerKey();
            key.setJobId(l.getJobId());
            key.setDataDate(l.getDataDate());
            owlTaskLoggerMapper.deleteByJobKey(key);
            return 1 ; 
        } catch (Exception e) {
            logger.error("deleteJob(OwlJobLogger)", e) ; 
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return 0 ; 
        }
    }
    
    public List<OwlJobLogger> listOwlJobLoggerLastest(int offset,int limit,Map<String, String> params){
        return loggerMapper.listOwlJobLoggerLastest(new RowBounds(offset,limit),params);
    }
    
    /**
     * Pairs with listOwlJobLoggerLastest to page the latest logger rows.
     */
    public int countOwlJobLoggerLatest(Map<String, String> params){
        return loggerMapper.countOwlJobLoggerLatest(params);
    }
    /**
     * 系统启动时，更新本服务器上因系统重启而在执行过程中被终止的作业和任务
     */
    @PostConstruct
    public void updateJobBySysRestart(){
        // Skipped when this node cannot identify itself. Errors are only logged as warnings, so
        // startup continues.
        try {
            if(null!=clusterService.whoAmI()){
                loggerMapper.updateSysRestartJob(clusterService.whoAmI().getServerName());
                loggerMapper.updateSysRestartTask(clusterService.whoAmI().getServerName());
            }
        } catch (Exception e) {
            logger.warn("updateJobBySysRestart- 失败" ,e) ; 
        }
    }
}
