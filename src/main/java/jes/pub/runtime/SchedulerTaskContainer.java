package jes.pub.runtime;

import java.util.List;

/**
 * 调度任务的容器: 平台调度器定时向每个容器取当前应调度的任务
 */
public interface SchedulerTaskContainer {
	List<AbstractScheduledTask> list();
}
