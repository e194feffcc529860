/*
 * Turns configured OWL jobs into runnable OwlRuntimeJob instances, both for the scheduler through
 * list and for direct runs by DJOB, by a parent job's task or by hand. Each runtime job gets the
 * same injected mappers and services this bean holds, then is filled from its OwlJob row. list
 * passes jobs through registerJob, which lets a job through only if it has a known frequency and
 * autoRegFlag Y, and, when it has a calendar, only if today is a work day. The four run entry
 * points all go through runIt, which resets the job's logger rows for the data date before running
 * the job now or through asynRunner.
 */
package jes.ioc.s.owl;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;

import jes.ioc.dao.owl.OwlFilePathMapper;
import jes.ioc.dao.owl.OwlFtpServerMapper;
import jes.ioc.dao.owl.OwlJobLoggerMapper;
import jes.ioc.dao.owl.OwlJobMapper;
import jes.ioc.dao.owl.OwlJobTaskMapper;
import jes.ioc.dao.owl.OwlTaskLoggerMapper;
import jes.ioc.dao.owl.OwlTaskMapper;
import jes.pub.runtime.AbstractScheduledTask;
import jes.pub.runtime.SchedulerTaskContainer;
import jes.pub.runtime.TaskStatus;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.ClusterService;
import jes.subsystem.s.DependService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.SchedulerTaskRunner;
import jes.sys.entity.owl.OwlJob;
import jes.sys.entity.owl.OwlJobLogger;
import jes.sys.entity.owl.OwlLoggerKey;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

@Service
public class OwlJobFactoryService implements SchedulerTaskContainer {
	private static final Logger logger = Logger.getLogger(OwlJobFactoryService.class);
    @Autowired
    private OwlJobMapper jobMapper ; 
    @Autowired
    private SchedulerTaskRunner schedulerTaskRunner;
    @Autowired
    private OwlJobTaskMapper jobTaskMapper ; 
    @Autowired
    private OwlTaskMapper taskMapper ; 
    @Autowired
    private OwlJobLoggerMapper  loggerMapper;
    @Autowired
    private JdbcSupportDAO jdbcSupportDAO;
    @Autowired
    private CheckOkFileStatusService checkOkFileStatusService ; 
    @Autowired
    private OwlFtpServerMapper ftpServerMapper;
    @Autowired
    private OwlTaskLoggerMapper owlTaskLoggerMapper;
    @Autowired
    private OwlFilePathMapper owlFilePathMapper;
    @Autowired
    private DependService dependService;
    @Autowired  
    private AsynRunner asynRunner;   
    @Autowired  
    private ClusterService clusterService;   
    /**
     * Runs once after injection. It makes sure jes_djob_reg holds an issue_owl_job row naming this
     * class and retryJob4Djob. The row is inserted only when none exists and this node can
     * identify itself through clusterService.whoAmI().
     */
    @PostConstruct
    public void init(){
        try {
            int cnt=JdbcSupportDAO.getJdbcTemplate().queryForObject("select count(1) from jes_djob_reg where DJOB_ID=?", Integer.class,new Object[]{"issue_owl_job"});
            if(0==cnt && null!=clusterService.whoAmI()){
                JdbcSupportDAO.getJdbcTemplate().update("insert into jes_djob_reg (DJOB_ID, CLASS_NAME,DJOB_PARAMS,SS_ID,SERVER_NAME ) values (?,?,?,?,?)"
                        , new Object[]{"issue_owl_job","jes.ioc.s.owl.OwlJobFactoryService","retryJob4Djob","OWL",clusterService.whoAmI().getServerName()});
            }
        } catch (DataAccessException e) {
            // A database failure is logged and swallowed, so the bean still starts without the
            // registration row.
            logger.error("init() - 注册 djob issue_owl_job 失败", e);
        }
    }
    /**
     * Builds a scheduler-ready runtime job for one OwlJob, or returns null when the job must not
     * be scheduled: unknown frequency, autoRegFlag other than Y, or a calendar that does not mark
     * today as a work day.
     */
    private OwlRuntimeJob registerJob(OwlJob job){
        OwlRuntimeJob runtimeJob = new OwlRuntimeJob();
        runtimeJob.setJobTaskMapper(jobTaskMapper);
        runtimeJob.setTaskMapper(taskMapper);
        runtimeJob.setLoggerMapper(loggerMapper);
        runtimeJob.setJdbcSupportDAO(jdbcSupportDAO);
        runtimeJob.setCheckOkFileStatusService(checkOkFileStatusService);
        runtimeJob.setFtpServerMapper(ftpServerMapper);
        runtimeJob.setOwlTaskLoggerMapper(owlTaskLoggerMapper);
        runtimeJob.setOwlFilePathMapper(owlFilePathMapper);
        runtimeJob.setDependService(dependService);
        runtimeJob.setAsynRunner(asynRunner);
        runtimeJob.setClusterService(clusterService);
        // The OWL-JOB: prefix keeps scheduled ids apart from the OWL-MunualRunJob: ids set in
        // runIt.
        runtimeJob.setTaskId("OWL-JOB:"+job.getJobId());
        runtimeJob.setOwlJobId(job.getJobId());
        runtimeJob.setOffsetDay(job.getDayOffset());
        runtimeJob.setStartTime(job.getTimeOffset());
        runtimeJob.setServerName(job.getServerName());
        runtimeJob.setFrequenceType(FrequenceType.getTypeByString(job.getJobFreq()));
        /**
         * 依据选择工作日还是自然日去做过滤判断
         */
        if(null != FrequenceType.getTypeByString(job.getJobFreq())){
            if("Y".equals(job.getAutoRegFlag())){
                String workDayId = job.getWorkDayId() ; //SS_ID_CALENDERid
                if(!StringUtil.isBlank(workDayId) && !"NULL".equals(workDayId)){
                    String isWorkDay = null;
                    try {
                        // workDayId is split on underscores: the first part is the SS_ID and the
                        // second the CALENDAR_ID, so OWL_C1 looks up SS_ID OWL and calendar C1 for
                        // today. A value without an underscore throws inside this try and leaves
                        // isWorkDay null.
                        List<String> workDays = JdbcSupportDAO.getJdbcTemplate().queryForList("select IS_WORK_DAY from jes_work_days where  SS_ID = ? and CALENDAR_ID = ? and DATE_VALUE = ?", String.class, workDayId.split("_")[0], workDayId.split("_")[1], DateUtil.getToday());
                        // No row for today gives null, and so does a failed query; either way the
                        // job is not registered.
                        isWorkDay = workDays.isEmpty() ? null : workDays.get(0);
                    } catch (Exception e) {
                        logger.error("获取工作日失败",e);
                    }
                    /**
                     * 是否注册取决于当前时间是不是工作日
                     */
                    if(!StringUtil.isBlank(isWorkDay) && "Y".equals(isWorkDay)){
                        return runtimeJob;
                    }else{
                        return null;
                    }
                }else{
                    // With no calendar, meaning a blank value or the literal NULL, the job is
                    // registered every day.
                    return runtimeJob;
                }
            }else{
                /**
                 * 对于非自动注册 Job 总是不会自动提交的
                 */
                return null;
            }
        }else{
            // list already skips jobs whose frequency is unknown, so list never reaches this
            // branch.
            return null;
        }
    }
    /**
     * 在DJOB环境下调用的运行作业的方法
     * @param dataDate
     * @param jobId
     */
    public void runJob4Djob(String dataDate,String jobId){
        // clearAll true clears every task logger row for the job and date, then the job runs on
        // the calling thread.
        runIt(jobId,true, dataDate,true);
    }
    public void retryJob4Djob(String dataDate,String jobId){
        // Same as runJob4Djob except that clearAll is false, so runIt calls
        // deleteNotSuccessByJobKey instead of clearing all task logger rows.
        runIt(jobId,false, dataDate,true);
    }
    /**
     * 在OWLJOB 中运行其子任务时的方法
     * @param jobId
     * @param clearAll
     * @param dataDate
     */
    public void runJob4OwlTask(String jobId,boolean clearAll,String dataDate){
        runIt(jobId, clearAll,dataDate,true);
    }
    /**
     * 在手动提交的时候使用该方法
     * @param jobId
     * @param clearAll
     * @param dataDate
     */
    public void munualRunJob(String jobId,boolean clearAll,String dataDate){
        // The only entry point with runNow false: the run is handed to asynRunner, and this method
        // returns once the logger rows are reset.
        runIt(jobId, clearAll, dataDate,false);
    }
    public boolean isSuccess(String jobId,String dataDate){
        OwlJobLogger logger = loggerMapper.selectByPrimaryKey(new OwlLoggerKey(jobId, dataDate));
        // True only when a logger row exists for jobId and dataDate and its status is exactly
        // success; the waitting row written by runIt counts as not successful.
        return logger!=null && "success".equals(logger.getRunStatus());
    }
    /**
     * This is the shared run path. It writes a fresh job logger row in waitting state, clears task
     * logger rows, then calls rtJob.runTask for dataDate. rtJob and dataDate are final because the
     * anonymous Runnable below captures them.
     */
    private void runIt(String jobId,boolean clearAll,final String dataDate,boolean runNow){
        final OwlRuntimeJob rtJob = new OwlRuntimeJob();
        rtJob.setJobTaskMapper(jobTaskMapper);
        rtJob.setTaskMapper(taskMapper);
        rtJob.setLoggerMapper(loggerMapper);
        rtJob.setJdbcSupportDAO(jdbcSupportDAO);
        rtJob.setCheckOkFileStatusService(checkOkFileStatusService);
        rtJob.setFtpServerMapper(ftpServerMapper);
        rtJob.setOwlTaskLoggerMapper(owlTaskLoggerMapper);
        rtJob.setOwlFilePathMapper(owlFilePathMapper);
        rtJob.setDependService(dependService);
        rtJob.setAsynRunner(asynRunner);
        rtJob.setClusterService(clusterService);
        
        // If the mapper returns null for an unknown jobId, the next line throws
        // NullPointerException before any logger row is touched.
        OwlJob job = jobMapper.selectByPrimaryKey(jobId) ; 
        rtJob.setTaskId("OWL-MunualRunJob:"+job.getJobId());
        rtJob.setOwlJobId(job.getJobId());
        rtJob.setAutoRegFlag(job.getAutoRegFlag());
        rtJob.setOffsetDay(job.getDayOffset());
        rtJob.setStartTime(job.getTimeOffset());
        // An empty server name on the job falls back to this node's name from clusterService. The
        // logger row records the same name.
        rtJob.setServerName(StringUtil.isEmpty(job.getServerName())?clusterService.whoAmI().getServerName():job.getServerName());
        rtJob.setFrequenceType(FrequenceType.getTypeByString(job.getJobFreq()));
        // Used only in log messages; job J1 with dataDate D gives [OWL-MunualRunJob:J1][D].
        final String taskKey = "["+ rtJob.getTaskId()+"]["+dataDate+"]" ;
            
        OwlJobLogger jobLogger = new OwlJobLogger(jobId, dataDate);
        jobLogger.setRunStatus("waitting");
        jobLogger.setTaskId("任务准备中 ");
        jobLogger.setServerName(rtJob.getServerName());
        jobLogger.setHeartTime(DateUtil.getNowTime());
        jobLogger.setBeginTime(DateUtil.getNowTime());
        
        // Deleting before inserting replaces any earlier logger row for the same jobId and
        // dataDate, so a rerun starts from a waitting row with new begin and heart times.
        loggerMapper.deleteByPrimaryKey(jobLogger);
        loggerMapper.insertSelective(jobLogger);
        if(clearAll){//自运行
            owlTaskLoggerMapper.deleteByJobKey(jobLogger);
        }else{//重置
            owlTaskLoggerMapper.deleteNotSuccessByJobKey(jobLogger);
        }
        
        
        // Catching Throwable means a failing runTask is only logged and the status still goes back
        // to waiting, so the job is not left marked running.
        Runnable handle = new Runnable(){
            public void run(){
                logger.info("开始运行子任务" + taskKey);
                rtJob.setStatus(TaskStatus.running);
                try {
                    rtJob.runTask(dataDate);
                } catch (Throwable e) {
                    logger.error("rtJob.runTask(dataDate) - 子任务运行失败" + taskKey, e);
                }
                logger.info("子任务结束运行" + taskKey);
                rtJob.setStatus(TaskStatus.waiting);
            }
        };
        if(runNow){
            // Runs synchronously, so the caller blocks until runTask finishes.
            handle.run();
        }else{
            asynRunner.run(handle);
        }
        
    }

    @Override
    public List<AbstractScheduledTask> list() {
        List<AbstractScheduledTask> tasks = new LinkedList<AbstractScheduledTask>();
        // Only jobs with a recognised frequency reach registerJob. Its null results are dropped,
        // so the list holds only the jobs registerJob accepted.
        for(OwlJob job:jobMapper.getAllJob()){
            if(null != FrequenceType.getTypeByString(job.getJobFreq())){
                OwlRuntimeJob runtimeJob = registerJob(job) ; 
                if(null != runtimeJob){
                    tasks.add(runtimeJob) ; 
                }
            }
        }
        return tasks;
    }

}
