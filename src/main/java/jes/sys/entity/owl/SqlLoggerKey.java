package jes.sys.entity.owl;

public class SqlLoggerKey {
	/**
	 * GROUP_ID
	 */
	private String groupId;

	/**
	 * SN
	 */
	private int sn;

	/**
	 * DATADATE
	 */
	private String datadate;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public int getSn() {
		return sn;
	}

	public void setSn(int sn) {
		this.sn = sn;
	}

	public String getDatadate() {
		return datadate;
	}

	public void setDatadate(String datadate) {
		this.datadate = datadate;
	}

}
