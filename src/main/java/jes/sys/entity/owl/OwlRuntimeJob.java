/*
 * Drives one scheduled run of a task flow for a job id and data date, and records its progress in
 * a job log row and in one log row per task. runTask first claims the run by inserting the job log
 * row. It then either hands the run to another cluster server as a djob or runs the job's tasks on
 * this node. Order-0 tasks are queued on asynRunner and polled until each has a success or fail
 * row; other tasks run one by one through runOwlTaskOrder, which retries dependency-check failures
 * until the job is cancelled. A JVM-wide set of task and date keys keeps a task that still waits
 * for a thread from being queued twice.
 */
package jes.sys.entity.owl;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import jes.ioc.dao.owl.OwlFilePathMapper;
import jes.ioc.dao.owl.OwlFtpServerMapper;
import jes.ioc.dao.owl.OwlJobLoggerMapper;
import jes.ioc.dao.owl.OwlJobTaskMapper;
import jes.ioc.dao.owl.OwlTaskLoggerMapper;
import jes.ioc.dao.owl.OwlTaskMapper;
import jes.ioc.s.owl.CheckOkFileStatusService;
import jes.pub.model.ResultMsg;
import jes.pub.runtime.AbstractScheduledTask;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.ScheduledTaskResult;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.ClusterService;
import jes.subsystem.s.DependService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.sys.commons.owl.AbstractTask;
import jes.sys.commons.owl.AbstractTaskFactory;
import jes.sys.utils.owl.TaskStatus;
import jes.tools.EasyMap;
import jes.utils.DateUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;

public class OwlRuntimeJob extends AbstractScheduledTask {

    /**
     * DJob的唯一任务KEY
     */
    public static final String ISSUE_OWL_JOB = "issue_owl_job";

    /**
     * Keys built by StringUtil.safeJoin from task id and data date, for tasks queued on asynRunner
     * that have not started yet. The set is static, so every instance in the JVM shares it, and it
     * is concurrent because worker threads remove keys while the scheduling thread adds and reads
     * them.
     */
    private static final Set<String> WAITTING_THREAD_TASK_SET = new ConcurrentSkipListSet<String>();

    /**
     * Begin time written into the placeholder task log row while a queued task waits for a worker
     * thread.
     */
    private static final String WAITTING_THREAD_BY_BEGIN_TIME = "0000-00-00 00:00:00";

    private static final Logger logger = Logger.getLogger(OwlRuntimeJob.class);

    /**
     * Job id that, together with the data date, keys the job log row and each task log row.
     */
    private String owlJobId;

    /**
     * Set by runTask before any task starts; task code and the queued runnables read it through
     * this instance.
     */
    public String dataDate; // 数据日期

    /**
     * Time the tasks began on this node, set only after the run has been claimed and not handed to
     * another server.
     */
    public String jobrealStartTime;

    private String autoRegFlag; // 是否自动注册流程

    private OwlJobTaskMapper jobTaskMapper;

    private OwlTaskMapper taskMapper;

    private OwlJobLoggerMapper loggerMapper;

    private JdbcSupportDAO jdbcSupportDAO;

    private CheckOkFileStatusService checkOkFileStatusService;

    private OwlFtpServerMapper ftpServerMapper;

    private OwlTaskLoggerMapper owlTaskLoggerMapper;

    private OwlFilePathMapper owlFilePathMapper;

    private DependService dependService;

    private AsynRunner asynRunner;

    private ClusterService clusterService;

    public String getDataDate() {
        return dataDate;
    }

    public void setDataDate(String dataDate) {
        this.dataDate = dataDate;
    }

    public String getAutoRegFlag() {
        return autoRegFlag;
    }

    public void setAutoRegFlag(String autoRegFlag) {
        this.autoRegFlag = autoRegFlag;
    }

    public ClusterService getClusterService() {
        return clusterService;
    }

    public void setClusterService(ClusterService clusterService) {
        this.clusterService = clusterService;
    }

    public AsynRunner getAsynRunner() {
        return asynRunner;
    }

    public void setAsynRunner(AsynRunner asynRunner) {
        this.asynRunner = asynRunner;
    }

    public DependService getDependService() {
        return dependService;
    }

    public void setDependService(DependService dependService) {
        this.dependService = dependService;
    }

    public OwlFilePathMapper getOwlFilePathMapper() {
        return owlFilePathMapper;
    }

    public void setOwlFilePathMapper(OwlFilePathMapper owlFilePathMapper) {
        this.owlFilePathMapper = owlFilePathMapper;
    }

    public OwlTaskLoggerMapper getOwlTaskLoggerMapper() {
        return owlTaskLoggerMapper;
    }

    public void setOwlTaskLoggerMapper(OwlTaskLoggerMapper owlTaskLoggerMapper) {
        this.owlTaskLoggerMapper = owlTaskLoggerMapper;
    }

    public OwlFtpServerMapper getFtpServerMapper() {
        return ftpServerMapper;
    }

    public void setFtpServerMapper(OwlFtpServerMapper ftpServerMapper) {
        this.ftpServerMapper = ftpServerMapper;
    }

    public CheckOkFileStatusService getCheckOkFileStatusService() {
        return checkOkFileStatusService;
    }

    public void setCheckOkFileStatusService(CheckOkFileStatusService checkOkFileStatusService) {
        this.checkOkFileStatusService = checkOkFileStatusService;
    }

    public JdbcSupportDAO getJdbcSupportDAO() {
        return jdbcSupportDAO;
    }

    public void setJdbcSupportDAO(JdbcSupportDAO jdbcSupportDAO) {
        this.jdbcSupportDAO = jdbcSupportDAO;
    }

    public OwlJobTaskMapper getJobTaskMapper() {
        return jobTaskMapper;
    }

    public OwlTaskMapper getTaskMapper() {
        return taskMapper;
    }

    public OwlJobLoggerMapper getLoggerMapper() {
        return loggerMapper;
    }

    public void setOwlJobId(String owlJobId) {
        this.owlJobId = owlJobId;
    }

    public String getOwlJobId() {
        return owlJobId;
    }

    public void setJobTaskMapper(OwlJobTaskMapper jobTaskMapper) {
        this.jobTaskMapper = jobTaskMapper;
    }

    public void setTaskMapper(OwlTaskMapper taskMapper) {
        this.taskMapper = taskMapper;
    }

    public void setLoggerMapper(OwlJobLoggerMapper loggerMapper) {
        this.loggerMapper = loggerMapper;
    }

    /**
     * Returns true when a job log row for this job and date already exists; any error is logged
     * and counted as not run.
     */
    public boolean checkRunned(String dataDate) throws Throwable {
        try {
            OwlLoggerKey key = new OwlLoggerKey(getOwlJobId(), dataDate);
            return loggerMapper.selectByPrimaryKey(key) != null;
        } catch (Throwable e) {
            logger.error("checkRunned(String)", e);
            return false;
        }
    }

    /**
     * Always returns null, so the outcome lives only in the job log row. That row ends as success
     * or fail, or stays running when the hand-off to another server is refused.
     */
    public ScheduledTaskResult runTask(String dataDate) throws Throwable {
        String owlJobId = getOwlJobId();

        OwlJobLogger logger = new OwlJobLogger(owlJobId, dataDate);
        // 获取此刻运行的服务器
        String serverName = null;
        try {
            serverName = clusterService.whoAmI().getServerName();
        } catch (Exception e1) {
        }
        logger.setRunStatus("running");
        logger.setTaskId("任务进行中");
        // The row records the configured target server when getServerName() is set, otherwise the
        // node running this code.
        logger.setServerName(StringUtil.isEmpty(getServerName()) ? serverName : getServerName());
        logger.setHeartTime(DateUtil.getNowTime());
        logger.setBeginTime(DateUtil.getNowTime());
        try {
            // Inserting the row claims this job and date for one runner.
            loggerMapper.insertSelective(logger);
        } catch (Exception e) {
            OwlRuntimeJob.logger.debug("不要重复调用OWL流程---owlJobId:" + owlJobId + ",dataDate:" + dataDate);
            // A failed insert means the row is taken to exist already. The run goes on only if
            // updateRunStatusOfWatting changes exactly one row; otherwise this call backs off.
            if (loggerMapper.updateRunStatusOfWatting(logger) != 1) {
                OwlRuntimeJob.logger.warn("不要重复调用OWL流程---owlJobId:" + owlJobId + ",dataDate:" + dataDate);
                return null;
            }
        }
        // A configured server name that differs from this node's hands the run to that server as a
        // djob under ISSUE_OWL_JOB and stops here. When canDoDjob refuses, nothing is issued and
        // the row keeps the values written above.
        if (StringUtil.isNotEmpty(getServerName()) && !getServerName().equals(serverName)) {
            String djobId = OwlRuntimeJob.ISSUE_OWL_JOB;
            if (!clusterService.canDoDjob(djobId, dataDate, "OWL", owlJobId)) {
                OwlRuntimeJob.logger.debug("当前下发任务已存在于Djob实例表且正在进行中,不能下发,请稍候再试! djobId:" + djobId + ";dataDate:" + dataDate
                        + ";owlJobId:" + owlJobId + ";myServerName" + serverName);
            } else {
                if (clusterService.issuedDjob(djobId, dataDate, owlJobId, getServerName())) {
                    logger.setTaskId("djob发布成功");
                    loggerMapper.updateByPrimaryKeySelective(logger);
                    OwlRuntimeJob.logger.debug("在服务器[" + getServerName() + "]发布任务成功---owlJobId:" + owlJobId + ",dataDate:"
                            + dataDate);
                } else {
                    logger.setRunStatus("fail");
                    logger.setTaskId("djob发布失败");
                    logger.setHeartTime(DateUtil.getNowTime());
                    logger.setEndTime(DateUtil.getNowTime());
                    loggerMapper.updateByPrimaryKeySelective(logger);
                    OwlRuntimeJob.logger.debug("在服务器[" + getServerName() + "]发布任务失败---owlJobId:" + owlJobId + ",dataDate:"
                            + dataDate);
                }

            }
            return null;
        }

        OwlRuntimeJob.logger.debug("开始运行OWL流程---owlJobId:" + owlJobId + ",dataDate:" + dataDate);
        // Both fields are set only for runs executed on this node, and before any task reads them.
        jobrealStartTime = DateUtil.getNowTime();
        this.dataDate = dataDate;

        try {

            // list is loaded once and never changes, so the while loop ends only through a break.
            // An empty list skips the loop and is recorded as success below.
            List<OwlTask> list = taskMapper.selectByJob(owlJobId);
            while (list.size() > 0) {
                int runningCount = 0;
                int successCount = 0;
                int failCount = 0;
                // The first task's order decides how the whole pass ends. A 0 means polling until
                // every task has a finished row; any other value means the job finishes after this
                // single pass.
                int taskOrder = list.get(0).getTaskOrder();
                // Cancellation is read once per pass and again before each sequential task, so a
                // job set to cancelling starts no new work.
                boolean cancelStatus = getCancelStatus(logger);
                for (OwlTask owlTask : list) {

                    OwlTaskLogger taskLogger = owlTaskLoggerMapper.selectByPrimaryKey(new OwlTaskLoggerKey(owlJobId,
                            owlTask.getTaskId(), dataDate));

                    // Tasks with no log row, or with a checkFail row, are started; running,
                    // success and fail rows are only counted.
                    if (null == taskLogger || "checkFail".equals(taskLogger.getRunStatus())) {
                        if (!cancelStatus) {
                            // Order-0 tasks are queued without waiting and counted as running.
                            // Other tasks run in this thread, and the first failure ends the pass
                            // and leaves the later tasks unrun.
                            if (owlTask.getTaskOrder() == 0) {
                                runOwlTask(owlTask, taskLogger);
                                runningCount++;
                            } else {
                                cancelStatus = getCancelStatus(logger);
                                if (cancelStatus) {
                                    break;
                                }
                                if (!runOwlTaskOrder(owlTask, logger).isSuccess()) {
                                    failCount++;
                                    break;
                                }
                            }

                        }
                    } else {
                        if ("running".equals(taskLogger.getRunStatus())) {
                            runningCount++;
                        } else if ("success".equals(taskLogger.getRunStatus())) {
                            successCount++;
                        } else if ("fail".equals(taskLogger.getRunStatus())) {
                            failCount++;
                        }
                    }

                }
                // A cancelled pass fails the job unless every task already succeeded; for order 0
                // it first waits until no task is counted as running. Example: 3 order-0 tasks, 2
                // success and 1 running while cancelled gives runningCount 1, so the condition is
                // false and polling goes on.
                if (cancelStatus && successCount != list.size() && ((taskOrder == 0 && runningCount == 0) || taskOrder != 0)) {
                    logger.setRunStatus("fail");
                    logger.setTaskId("流程被手工取消");
                    logger.setHeartTime(DateUtil.getNowTime());
                    logger.setEndTime(DateUtil.getNowTime());
                    loggerMapper.updateByPrimaryKeySelective(logger);
                    break;
                }
                // Example with 3 order-0 tasks: the first pass starts all three and success plus
                // fail is 0, so the job sleeps. A later pass that sees 2 success and 1 fail
                // reaches 3, and the job is marked fail. With a non-zero first order the job ends
                // after one pass.
                if ((taskOrder == 0 && (successCount + failCount) == list.size()) || taskOrder != 0) {
                    if (failCount > 0) {
                        logger.setRunStatus("fail");
                        logger.setTaskId("任务出错");
                        logger.setHeartTime(DateUtil.getNowTime());
                        logger.setEndTime(DateUtil.getNowTime());
                        loggerMapper.updateByPrimaryKeySelective(logger);
                        break;
                    } else {
                        logger.setRunStatus("success");
                        logger.setTaskId("任务全部成功");
                        logger.setHeartTime(DateUtil.getNowTime());
                        logger.setEndTime(DateUtil.getNowTime());
                        loggerMapper.updateByPrimaryKeySelective(logger);
                        break;
                    }
                } else {
                    logger.setHeartTime(DateUtil.getNowTime());
                    loggerMapper.updateByPrimaryKeySelective(logger);
                    // OWL.OWL_CHECK_TMIE is read in minutes: the default 10 gives 600000 ms, and a
                    // value of 0 or less falls back to 10 seconds.
                    long millis = JesConfig.getConfigValue("OWL.OWL_CHECK_TMIE", 10L) * 60 * 1000;
                    if (millis <= 0) {
                        millis = 10 * 1000;
                    }
                    Thread.sleep(millis);
                }

            }
            if (list.size() == 0) {
                logger.setRunStatus("success");
                logger.setTaskId("任务全部成功");
                logger.setHeartTime(DateUtil.getNowTime());
                logger.setEndTime(DateUtil.getNowTime());
                loggerMapper.updateByPrimaryKeySelective(logger);
            }
        } catch (Throwable e) {
            // Any error, including an interrupted sleep, marks the job fail.
            OwlRuntimeJob.logger.error("runTask(String)", e);
            logger.setRunStatus("fail");
            logger.setTaskId("流程异常");
            logger.setHeartTime(DateUtil.getNowTime());
            logger.setEndTime(DateUtil.getNowTime());
            loggerMapper.updateByPrimaryKeySelective(logger);
        }
        OwlRuntimeJob.logger.debug("运行OWL流程完成---owlJobId:" + owlJobId + ",dataDate:" + dataDate);
        return null;
    }

    /**
     * The job logger itself is passed as the key. A missing job row counts as cancelled, and so
     * does the status cancelling.
     */
    private boolean getCancelStatus(OwlLoggerKey key) {
        OwlJobLogger jobLogger = loggerMapper.selectByPrimaryKey(key);
        if (jobLogger == null) {
            logger.warn("找不到日志信息 - jobLogKey=" + key, new NullPointerException("getCancelStatus:" + key));
            return true;
        } else if ("cancelling".equals(jobLogger.getRunStatus())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs one task in the calling thread. While the task fails with a message starting with
     * checkFail, it waits the configured interval and retries, checking for cancellation before
     * and after each wait. Any other failure, or a cancellation, returns the last unsuccessful
     * result, and runTask counts that result as a failure.
     */
    private ResultMsg runOwlTaskOrder(OwlTask owlTask, OwlJobLogger logger) {

        OwlRuntimeJob.logger.debug("开始[同步]运行OWL任务---owlTaskId:" + owlTask.getTaskId() + ",dataDate:" + getDataDate());
        ResultMsg resultMsg = null;

        // Errors from the heartbeat update are ignored so that they never keep the task from
        // running.
        try {
            logger.setHeartTime(DateUtil.getNowTime());
            loggerMapper.updateHeartTime(logger);

        } catch (Exception e) {
        }
        // Each attempt creates a new task instance from the factory.
        resultMsg = AbstractTaskFactory.createTask(owlTask.getTaskType()).owlRunTask(this, owlTask, true);
        while (!resultMsg.isSuccess()) {
            if ((resultMsg.getMessage() != null && ((String) resultMsg.getMessage()).startsWith(TaskStatus.checkFail.toString()))) {

                OwlRuntimeJob.logger.info("依赖检查不成功,5分钟后重试,owlTaskId:" + owlTask.getTaskId() + ",dataDate:" + getDataDate());
                boolean cancelStatus = getCancelStatus(logger);
                if (cancelStatus) {
                    OwlRuntimeJob.logger.info("依赖检查不成功,同时Job被取消Task也被取消,owlTaskId:" + owlTask.getTaskId() + ",dataDate:" + getDataDate());
                    break;
                }
                try {
                    long millis = JesConfig.getConfigValue("OWL.OWL_CHECK_TMIE", 10L) * 60 * 1000;
                    if (millis <= 0) {
                        millis = 10 * 1000;
                    }
                    // If the sleep is interrupted, the heartbeat update is skipped and the loop
                    // goes straight to the cancel check and the retry.
                    Thread.sleep(millis);
                    logger.setHeartTime(DateUtil.getNowTime());
                    loggerMapper.updateHeartTime(logger);
                } catch (InterruptedException ex) {
                    // 暂时没有任何解决方案
                }
                cancelStatus = getCancelStatus(logger);
                if (cancelStatus) {
                    OwlRuntimeJob.logger.info("依赖检查不成功,同时Job被取消Task也被取消,owlTaskId:" + owlTask.getTaskId() + ",dataDate:" + getDataDate());
                    break;
                }

                resultMsg = AbstractTaskFactory.createTask(owlTask.getTaskType()).owlRunTask(this, owlTask, true);
            } else {
                break;
            }
        }

        OwlRuntimeJob.logger.debug("运行OWL任务完成----owlTaskId:" + owlTask.getTaskId() + ",dataDate:" + getDataDate());
        return resultMsg;
    }

    /**
     * Queues one task on asynRunner without waiting for it. A task with no log row first gets a
     * placeholder checkFail row and a key in WAITTING_THREAD_TASK_SET. If that row cannot be
     * inserted, another runner got there first and nothing is queued. A task whose checkFail row
     * already exists is skipped while its key is still in the set.
     */
    private void runOwlTask(final OwlTask owlTask, OwlTaskLogger taskLogger) {
        OwlRuntimeJob.logger.debug("开始调度[异步执行]OWL任务---owlTaskId:" + owlTask.getTaskId() + ",dataDate:" + getDataDate());

        final AbstractTask owlTaskInstance = AbstractTaskFactory.createTask(owlTask.getTaskType());
        final OwlRuntimeJob runtimeJob = this;
        if (null == taskLogger) {
            // 占位
            taskLogger = new OwlTaskLogger(owlJobId, owlTask.getTaskId(), dataDate);
            // checkFail makes later polling passes offer this task again; the set key is what
            // keeps those passes from queuing it twice.
            taskLogger.setRunStatus(TaskStatus.checkFail.toString());
            taskLogger.setBeginTime(WAITTING_THREAD_BY_BEGIN_TIME);
            // added is false when the key was already present, and in that case a failed insert
            // leaves the key in place.
            boolean added = WAITTING_THREAD_TASK_SET.add(StringUtil.safeJoin(owlTask.getTaskId(), getDataDate()));
            taskLogger.setErrorMsg("正在等待线程资源");
            try {
                owlTaskLoggerMapper.insertSelective(taskLogger);
            } catch (Exception e) {
                OwlRuntimeJob.logger.debug("停止调度[异步执行]OWL任务，任务已启动---owlTaskId:" + owlTask.getTaskId() + ",dataDate:"
                        + getDataDate());
                if (added) {
                    WAITTING_THREAD_TASK_SET.remove(StringUtil.safeJoin(owlTask.getTaskId(), getDataDate()));
                }
                return;
            }
        } else {
            if (WAITTING_THREAD_TASK_SET.contains(StringUtil.safeJoin(owlTask.getTaskId(), getDataDate()))) {
                OwlRuntimeJob.logger.debug("停止调度[异步执行]OWL任务，任务已启动---owlTaskId:" + owlTask.getTaskId() + ",dataDate:"
                        + getDataDate());
                return;
            }
        }
        asynRunner.runOwl(new Runnable() {

            @Override
            public void run() {
                OwlRuntimeJob.logger.debug("[异步]运行OWL任务开始---owlTaskId:" + owlTask.getTaskId() + ",dataDate:" + runtimeJob.getDataDate());
                // Removing the key once the task starts lets a later pass restart it if its row is
                // still checkFail.
                WAITTING_THREAD_TASK_SET.remove(StringUtil.safeJoin(owlTask.getTaskId(), runtimeJob.dataDate));
                owlTaskInstance.owlRunTask(runtimeJob, owlTask, true);
                OwlRuntimeJob.logger.debug("[异步]运行OWL任务完成---owlTaskId:" + owlTask.getTaskId() + ",dataDate:" + runtimeJob.getDataDate());
            }
        }, "OWL-TASK [owlTaskId:" + owlTask.getTaskId() + ",dataDate:" + getDataDate() + "]");

        OwlRuntimeJob.logger.debug("完成调度[异步执行]OWL任务---owlTaskId:" + owlTask.getTaskId() + ",dataDate:" + getDataDate());
    }

    public void wirteLogger(String dataDate, ScheduledTaskResult result) throws Throwable {

    }

    @Override
    public EasyMap<String, String> checkErrorInfo(String dataDate) throws Throwable {

        return null;
    }

}
