package jes.pub.runtime;

/**
 * 下发的 djob 实例, 对应表 jes_djob_instance
 */
public class Djob {
	private String ssId;
	private String djobId;
	private String dataDate;
	private String runningParams;
	private String planServer;
	private String planStart;

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public String getDjobId() {
		return djobId;
	}

	public void setDjobId(String djobId) {
		this.djobId = djobId;
	}

	public String getDataDate() {
		return dataDate;
	}

	public void setDataDate(String dataDate) {
		this.dataDate = dataDate;
	}

	public String getRunningParams() {
		return runningParams;
	}

	public void setRunningParams(String runningParams) {
		this.runningParams = runningParams;
	}

	public String getPlanServer() {
		return planServer;
	}

	public void setPlanServer(String planServer) {
		this.planServer = planServer;
	}

	public String getPlanStart() {
		return planStart;
	}

	public void setPlanStart(String planStart) {
		this.planStart = planStart;
	}
}
