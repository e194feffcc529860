package jes.tools;

/**
 * FTP/SFTP/FTPS 的共同操作; 每个操作自行连接、登录, 完成后断开
 */
public interface IFtpTools {

	/**
	 * 远程文件是否存在
	 */
	boolean isExist(String remotePath) throws Exception;

	/**
	 * 下载远程文件到本地文件, 本地上级目录不存在时创建; 失败时抛出异常
	 */
	void downloadFile(String remotePath, String localPath) throws Exception;

	/**
	 * 下载远程目录(含子目录)下的全部文件到本地目录; 失败时抛出异常
	 */
	void downloadDir(String remoteDir, String localDir) throws Exception;
}
