package jes.subsystem.s;

import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import jes.pub.runtime.AbstractScheduledTask;
import jes.pub.runtime.ScheduledTaskResult;
import jes.pub.runtime.SchedulerTaskContainer;
import jes.pub.runtime.TaskStatus;
import jes.tools.frequence.Frequence;
import jes.utils.DateUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 平台调度器: 定时向每个 SchedulerTaskContainer 取任务, 到期且未运行的任务交给线程池运行
 */
@Service
public class SchedulerTaskRunner {
	private static final Logger logger = Logger.getLogger(SchedulerTaskRunner.class);

	@Value("${jes.scheduler.interval:60}")
	private long schedulerInterval;
	@Autowired
	private AsynRunner asynRunner;
	@Autowired
	private ApplicationContext applicationContext;

	/** 运行中的任务: 任务编号|数据日期 */
	private final Set<String> runningTasks = ConcurrentHashMap.newKeySet();

	/**
	 * 上下文启动完成后开始定时检查
	 */
	@PostConstruct
	public void init() {
		long interval = schedulerInterval > 0 ? schedulerInterval : 60;
		asynRunner.runEvery(new Runnable() {
			@Override
			public void run() {
				checkTasks();
			}
		}, "JES-SCHEDULER", interval);
		logger.info("调度器检查间隔(秒)=" + interval);
	}

	private void checkTasks() {
		Map<String, SchedulerTaskContainer> containers = applicationContext.getBeansOfType(SchedulerTaskContainer.class);
		for (Map.Entry<String, SchedulerTaskContainer> entry : containers.entrySet()) {
			List<AbstractScheduledTask> tasks;
			try {
				tasks = entry.getValue().list();
			} catch (Exception e) {
				logger.error("获取调度任务失败: " + entry.getKey(), e);
				continue;
			}
			for (AbstractScheduledTask task : tasks) {
				try {
					checkTask(task);
				} catch (Throwable e) {
					logger.error("调度任务检查失败: " + task.getTaskId(), e);
				}
			}
		}
	}

	/**
	 * 数据日期(今天+偏移天数)是其频度的数据日期, 开始时间已到, 且该数据日期未运行过时运行
	 */
	private void checkTask(final AbstractScheduledTask task) throws Throwable {
		if (task.getFrequenceType() == null || task.getStatus() == TaskStatus.running) {
			return;
		}
		final String dataDate = DateUtil.getOffsetDay(task.getOffsetDay(), DateUtil.getToday());
		if (!dataDate.equals(Frequence.getInstance(dataDate, task.getFrequenceType()).getDataDate())) {
			return;
		}
		if (!isStartTimeCome(task.getStartTime())) {
			return;
		}
		final String key = task.getTaskId() + "|" + dataDate;
		if (runningTasks.contains(key) || task.checkRunned(dataDate)) {
			return;
		}
		runningTasks.add(key);
		logger.info("调度任务开始: " + task.getTaskId() + ", dataDate=" + dataDate);
		task.setStatus(TaskStatus.running);
		try {
			asynRunner.run(new Runnable() {
				@Override
				public void run() {
					ScheduledTaskResult result;
					try {
						result = task.runTask(dataDate);
					} catch (Throwable e) {
						logger.error("调度任务运行失败: " + task.getTaskId() + ", dataDate=" + dataDate, e);
						result = new ScheduledTaskResult().setSuccess(false);
						result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
					}
					try {
						task.wirteLogger(dataDate, result);
					} catch (Throwable e) {
						logger.error("调度任务写日志失败: " + task.getTaskId() + ", dataDate=" + dataDate, e);
					} finally {
						task.setStatus(TaskStatus.waiting);
						runningTasks.remove(key);
						logger.info("调度任务结束: " + task.getTaskId() + ", dataDate=" + dataDate);
					}
				}
			});
		} catch (RuntimeException e) {
			task.setStatus(TaskStatus.waiting);
			runningTasks.remove(key);
			throw e;
		}
	}

	/**
	 * 开始时间 HH:mm 是否已到, 未设置时总是已到
	 */
	private boolean isStartTimeCome(String startTime) {
		if (StringUtil.isBlank(startTime)) {
			return true;
		}
		String[] parts = startTime.trim().split(":");
		try {
			int hour = Integer.parseInt(parts[0].trim());
			int minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
			LocalTime now = LocalTime.now();
			return now.getHour() > hour || (now.getHour() == hour && now.getMinute() >= minute);
		} catch (NumberFormatException e) {
			logger.warn("开始时间格式不正确(应为HH:mm): " + startTime);
			return false;
		}
	}
}
