package jes.sys.utils.owl;

/**
 * 任务的执行状态
 * running: 运行中
 * checkFail: 校验失败
 * fail: 运行出错
 * success: 运行成功
 */
public enum TaskStatus {
	/**
	 * Names are lowercase, so valueOf needs these exact spellings.
	 */
	running,
	checkFail,
	fail,
	success,
}
