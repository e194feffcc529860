package jes.pub.runtime;

/**
 * 调度任务的状态
 * running: 运行中
 * waiting: 等待下次运行
 */
public enum TaskStatus {
	running,
	waiting,
}
