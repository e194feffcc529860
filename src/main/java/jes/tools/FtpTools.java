package jes.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

/**
 * FTP 工具(commons-net): 每个操作自行连接、登录, 完成后断开
 */
public class FtpTools implements IFtpTools {
	private static final Logger logger = Logger.getLogger(FtpTools.class);

	/** 连接超时(毫秒) */
	private static final int CONNECT_TIMEOUT = 30000;
	/** 数据传输超时 */
	private static final Duration DATA_TIMEOUT = Duration.ofMinutes(5);
	/** 连接失败后重试前等待的毫秒数 */
	private static final long RETRY_WAIT = 2000;

	/** 数据连接模式: 被动(PASV)或主动(PORT) */
	public enum FtpMode {
		PASV_ON, PASV_OFF
	}

	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private final boolean passive;
	private final int connectTimes;
	private final String encoding;

	/**
	 * @param host
	 *            主机
	 * @param port
	 *            端口
	 * @param user
	 *            用户
	 * @param password
	 *            密码(明文)
	 * @param mode
	 *            数据连接模式
	 * @param connectTimes
	 *            连接尝试次数(至少1次)
	 * @param encoding
	 *            控制连接(文件名)的编码
	 */
	public FtpTools(String host, int port, String user, String password, FtpMode mode, int connectTimes, String encoding) {
		this(host, port, user, password, mode == FtpMode.PASV_ON, connectTimes, encoding);
	}

	protected FtpTools(String host, int port, String user, String password, boolean passive, int connectTimes, String encoding) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.passive = passive;
		this.connectTimes = Math.max(1, connectTimes);
		this.encoding = encoding;
	}

	/**
	 * 新建客户端(FTPS 时为 FTPSClient)
	 */
	protected FTPClient createClient() {
		return new FTPClient();
	}

	/**
	 * 连接并登录, 设置数据连接模式和二进制传输; 失败时按次数重试
	 */
	protected FTPClient connect() throws IOException {
		IOException last = null;
		for (int i = 1; i <= connectTimes; i++) {
			FTPClient client = createClient();
			try {
				connectOnce(client);
				return client;
			} catch (IOException e) {
				last = e;
				close(client);
				logger.warn("连接FTP " + host + ":" + port + " 第" + i + "次失败:" + e.getMessage());
				if (i < connectTimes) {
					try {
						Thread.sleep(RETRY_WAIT);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}
		throw last;
	}

	private void connectOnce(FTPClient client) throws IOException {
		if (encoding != null) {
			client.setControlEncoding(encoding);
		}
		client.setConnectTimeout(CONNECT_TIMEOUT);
		client.setDataTimeout(DATA_TIMEOUT);
		client.connect(host, port);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			throw new IOException("FTP服务器拒绝连接:" + client.getReplyString().trim());
		}
		if (!client.login(user, password)) {
			throw new IOException("FTP登录失败, 用户:" + user + ", " + client.getReplyString().trim());
		}
		if (passive) {
			client.enterLocalPassiveMode();
		} else {
			client.enterLocalActiveMode();
		}
		if (!client.setFileType(FTP.BINARY_FILE_TYPE)) {
			throw new IOException("FTP设置二进制传输失败:" + client.getReplyString().trim());
		}
	}

	/**
	 * 登出并断开, 出错只记日志
	 */
	private void close(FTPClient client) {
		if (client.isConnected()) {
			try {
				client.logout();
			} catch (IOException e) {
				logger.debug("FTP登出失败", e);
			}
			try {
				client.disconnect();
			} catch (IOException e) {
				logger.warn("FTP断开失败", e);
			}
		}
	}

	@Override
	public boolean isExist(String remotePath) throws Exception {
		FTPClient client = connect();
		try {
			String name = remotePath.substring(remotePath.lastIndexOf('/') + 1);
			FTPFile[] files = client.listFiles(remotePath);
			for (FTPFile f : files) {
				if (f != null && (name.equals(f.getName()) || f.getName().endsWith("/" + name))) {
					return true;
				}
			}
			return false;
		} finally {
			close(client);
		}
	}

	@Override
	public void downloadFile(String remotePath, String localPath) throws Exception {
		FTPClient client = connect();
		try {
			retrieve(client, remotePath, new File(localPath));
		} finally {
			close(client);
		}
	}

	@Override
	public void downloadDir(String remoteDir, String localDir) throws Exception {
		FTPClient client = connect();
		try {
			retrieveDir(client, remoteDir, new File(localDir));
		} finally {
			close(client);
		}
	}

	private void retrieveDir(FTPClient client, String remoteDir, File localDir) throws IOException {
		Files.createDirectories(localDir.toPath());
		if (!client.changeWorkingDirectory(remoteDir)) {
			throw new IOException("FTP目录不存在:" + remoteDir + ", " + client.getReplyString().trim());
		}
		String dir = client.printWorkingDirectory();
		if (dir == null) {
			throw new IOException("不能取得FTP当前目录:" + client.getReplyString().trim());
		}
		for (FTPFile f : client.listFiles()) {
			if (f == null || ".".equals(f.getName()) || "..".equals(f.getName())) {
				continue;
			}
			String remote = (dir.endsWith("/") ? dir : dir + "/") + f.getName();
			if (f.isDirectory()) {
				retrieveDir(client, remote, new File(localDir, f.getName()));
			} else if (f.isFile()) {
				retrieve(client, remote, new File(localDir, f.getName()));
			}
		}
	}

	private void retrieve(FTPClient client, String remotePath, File localFile) throws IOException {
		Files.createDirectories(localFile.getAbsoluteFile().getParentFile().toPath());
		boolean ok;
		try (OutputStream out = new FileOutputStream(localFile)) {
			ok = client.retrieveFile(remotePath, out);
		}
		if (!ok) {
			localFile.delete();
			throw new IOException("FTP下载文件失败:" + remotePath + ", " + client.getReplyString().trim());
		}
		logger.info("FTP下载文件 " + remotePath + " -> " + localFile.getPath());
	}
}
