/*
 * Pairs a job id with a data date, with an empty constructor and a full one. toString gives the
 * form "OwlLoggerKey [jobId=J1, dataDate=d1]".
 */
package jes.sys.entity.owl;

/**
 * equals and hashCode are inherited from Object, so two keys with equal values count as different
 * objects in a map or set.
 */
public class OwlLoggerKey {
	private String jobId;

	private String dataDate;

	@Override
	public String toString() {
		return "OwlLoggerKey [jobId=" + jobId + ", dataDate=" + dataDate + "]";
	}
	public OwlLoggerKey() {
	}
	public OwlLoggerKey(String jobId, String dataDate) {
		this.jobId = jobId;
		this.dataDate = dataDate;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getDataDate() {
		return dataDate;
	}

	public void setDataDate(String dataDate) {
		this.dataDate = dataDate;
	}

}
