/*
 * Mutable description of a scheduled job: its id, name, frequency, day and time offsets, a
 * manual-or-auto flag, the last modifier and modify time, a server name and a work-day id. The
 * Spring @Component annotation means that, if component scanning finds it, the container creates
 * an instance. By default that instance is a singleton, so its fields are shared, mutable state
 * for every place it is injected.
 */
package jes.sys.entity.owl;

import org.springframework.stereotype.Component;

@Component
public class OwlJob {
	private String jobId;

	private String jobName;

	private String jobFreq;

	/**
	 * Held as a nullable Short so that "not set" is kept apart from zero in the field itself.
	 */
	private Short dayOffset;

	/**
	 * The time offset is a plain string, and this class never parses it.
	 */
	private String timeOffset;

	private String autoRegFlag;// 手工还是自动
	private String midifyUser;

	private String midifyDt;
	
	private String serverName;
	
	private String workDayId;
	
	public String getWorkDayId() {
		return workDayId;
	}

	public void setWorkDayId(String workDayId) {
		this.workDayId = workDayId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobFreq() {
		return jobFreq;
	}

	public void setJobFreq(String jobFreq) {
		this.jobFreq = jobFreq;
	}

	public Short getDayOffset() {
		// Never returns null: an unset offset reads as 0. setDayOffset can still store null, so
		// the field and the getter may disagree.
		return (dayOffset==null)?(short)0:dayOffset;
	}

	/**
	 * Accepts null, and the getter then reports 0 rather than null.
	 */
	public void setDayOffset(Short dayOffset) {
		this.dayOffset = dayOffset;
	}

	public String getTimeOffset() {
		return timeOffset;
	}

	public void setTimeOffset(String timeOffset) {
		this.timeOffset = timeOffset;
	}

	public String getAutoRegFlag() {
		return autoRegFlag;
	}

	public void setAutoRegFlag(String autoRegFlag) {
		this.autoRegFlag = autoRegFlag;
	}

	public String getMidifyUser() {
		return midifyUser;
	}

	public void setMidifyUser(String midifyUser) {
		this.midifyUser = midifyUser;
	}

	public String getMidifyDt() {
		return midifyDt;
	}

	public void setMidifyDt(String midifyDt) {
		this.midifyDt = midifyDt;
	}

}
