package jes.sys.entity.owl;

public class OwlFtpServer {
	private String ftpServerId;

	private String ftpServerDesc;

	private String hostIp;

	private String hostPort;

	/**
	 * ftp/sftp/ftps
	 */
	private String ftpType;

	private String ftpDir;

	private String ftpUser;

	/**
	 * DES加密后的密码
	 */
	private String ftpPwd;

	public String getFtpServerId() {
		return ftpServerId;
	}

	public void setFtpServerId(String ftpServerId) {
		this.ftpServerId = ftpServerId;
	}

	public String getFtpServerDesc() {
		return ftpServerDesc;
	}

	public void setFtpServerDesc(String ftpServerDesc) {
		this.ftpServerDesc = ftpServerDesc;
	}

	public String getHostIp() {
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public String getHostPort() {
		return hostPort;
	}

	public void setHostPort(String hostPort) {
		this.hostPort = hostPort;
	}

	public String getFtpType() {
		return ftpType;
	}

	public void setFtpType(String ftpType) {
		this.ftpType = ftpType;
	}

	public String getFtpDir() {
		return ftpDir;
	}

	public void setFtpDir(String ftpDir) {
		this.ftpDir = ftpDir;
	}

	public String getFtpUser() {
		return ftpUser;
	}

	public void setFtpUser(String ftpUser) {
		this.ftpUser = ftpUser;
	}

	public String getFtpPwd() {
		return ftpPwd;
	}

	public void setFtpPwd(String ftpPwd) {
		this.ftpPwd = ftpPwd;
	}

}
