package jes.sys.entity.owl;

public class OwlJobTask extends OwlJobTaskKey {
	/**
	 * 任务顺序，0表示并行
	 */
	private Short taskOrder;

	/**
	 * 任务名称(关联owl_task查询)
	 */
	private String taskName;

	public Short getTaskOrder() {
		return taskOrder;
	}

	public void setTaskOrder(Short taskOrder) {
		this.taskOrder = taskOrder;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

}
