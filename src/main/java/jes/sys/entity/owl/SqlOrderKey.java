package jes.sys.entity.owl;

public class SqlOrderKey {
	/**
	 * GROUP_ID
	 */
	private String groupId;

	/**
	 * SN
	 */
	private int sn;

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

}
