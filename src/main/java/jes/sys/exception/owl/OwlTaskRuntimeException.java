/*
 * Unchecked exception that carries the failing task's id and data date next to the message, so a
 * handler can report which task and date failed without parsing the text.
 */
package jes.sys.exception.owl;

public class OwlTaskRuntimeException extends RuntimeException {

	private String taskId;
	private String dataDate;

	public OwlTaskRuntimeException(String taskId, String dataDate,
			String message) {
		super(message);
		this.taskId = taskId;
		this.dataDate = dataDate;
	}

	private static final long serialVersionUID = -6494319911823113960L;

	public String getTaskId() {
		return taskId;
	}

	public String getDataDate() {
		return dataDate;
	}

}
