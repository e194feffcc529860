package jes.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Vector;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import org.apache.log4j.Logger;

/**
 * SFTP 工具(jsch): 每个操作自行连接、登录, 完成后断开;
 * 服务器的主机密钥须已登记在 known_hosts 文件中(-Djes.sftp.knownHosts=..., 默认 ~/.ssh/known_hosts)
 */
public class SftpTools implements IFtpTools {
	private static final Logger logger = Logger.getLogger(SftpTools.class);

	/** 连接超时(毫秒) */
	private static final int CONNECT_TIMEOUT = 30000;

	/**
	 * 在已连接的 SFTP 通道上执行的操作
	 */
	public interface SftpJob<T> {
		T run(ChannelSftp sftp) throws Exception;
	}

	private final String host;
	private final int port;
	private final String user;
	private final String password;

	/**
	 * @param host
	 *            主机
	 * @param port
	 *            端口
	 * @param user
	 *            用户
	 * @param password
	 *            密码(明文)
	 */
	public SftpTools(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/**
	 * 连接 SFTP 并执行 job, 完成后断开。不能连接时返回 null; job 出错时抛出 IllegalStateException
	 */
	public <T> T runJob(SftpJob<T> job) {
		Session session = null;
		ChannelSftp channel = null;
		try {
			JSch jsch = new JSch();
			jsch.setKnownHosts(System.getProperty("jes.sftp.knownHosts", System.getProperty("user.home") + "/.ssh/known_hosts"));
			session = jsch.getSession(user, host, port);
			session.setPassword(password);
			// 校验主机密钥: 未登记或不符时不连接
			session.setConfig("StrictHostKeyChecking", "yes");
			session.connect(CONNECT_TIMEOUT);
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(CONNECT_TIMEOUT);
		} catch (JSchException e) {
			logger.error("连接SFTP " + user + "@" + host + ":" + port + " 失败", e);
			disconnect(session, channel);
			return null;
		}
		try {
			return job.run(channel);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("SFTP操作失败:" + e.getMessage(), e);
		} finally {
			disconnect(session, channel);
		}
	}

	private void disconnect(Session session, ChannelSftp channel) {
		if (channel != null) {
			channel.disconnect();
		}
		if (session != null) {
			session.disconnect();
		}
	}

	/**
	 * 连接不上时抛出异常
	 */
	private <T> T runJobOrFail(SftpJob<T> job) throws IOException {
		T result = runJob(job);
		if (result == null) {
			throw new IOException("不能连接SFTP服务器 " + user + "@" + host + ":" + port);
		}
		return result;
	}

	@Override
	public boolean isExist(final String remotePath) throws Exception {
		return runJobOrFail(new SftpJob<Boolean>() {
			@Override
			public Boolean run(ChannelSftp sftp) throws Exception {
				try {
					sftp.stat(remotePath);
					return Boolean.TRUE;
				} catch (SftpException e) {
					if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
						return Boolean.FALSE;
					}
					throw e;
				}
			}
		});
	}

	@Override
	public void downloadFile(final String remotePath, final String localPath) throws Exception {
		runJobOrFail(new SftpJob<Boolean>() {
			@Override
			public Boolean run(ChannelSftp sftp) throws Exception {
				retrieve(sftp, remotePath, new File(localPath));
				return Boolean.TRUE;
			}
		});
	}

	@Override
	public void downloadDir(final String remoteDir, final String localDir) throws Exception {
		runJobOrFail(new SftpJob<Boolean>() {
			@Override
			public Boolean run(ChannelSftp sftp) throws Exception {
				retrieveDir(sftp, remoteDir, new File(localDir));
				return Boolean.TRUE;
			}
		});
	}

	private void retrieveDir(ChannelSftp sftp, String remoteDir, File localDir) throws SftpException, IOException {
		Files.createDirectories(localDir.toPath());
		String dir = remoteDir.endsWith("/") ? remoteDir : remoteDir + "/";
		Vector<ChannelSftp.LsEntry> entries = sftp.ls(remoteDir);
		for (ChannelSftp.LsEntry entry : entries) {
			String name = entry.getFilename();
			if (".".equals(name) || "..".equals(name)) {
				continue;
			}
			SftpATTRS attrs = entry.getAttrs();
			if (attrs.isDir()) {
				retrieveDir(sftp, dir + name, new File(localDir, name));
			} else if (attrs.isReg()) {
				retrieve(sftp, dir + name, new File(localDir, name));
			}
		}
	}

	private void retrieve(ChannelSftp sftp, String remotePath, File localFile) throws SftpException, IOException {
		Files.createDirectories(localFile.getAbsoluteFile().getParentFile().toPath());
		boolean ok = false;
		try (OutputStream out = new FileOutputStream(localFile)) {
			sftp.get(remotePath, out);
			ok = true;
		} finally {
			if (!ok) {
				localFile.delete();
			}
		}
		logger.info("SFTP下载文件 " + remotePath + " -> " + localFile.getPath());
	}
}
