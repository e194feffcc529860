/*
 * Wraps one Apache Commons Net FTPClient for a configured server. The constructor opens the
 * socket, then login must succeed before isExistFile, download or fileNameList, because login is
 * where binary mode and passive mode are set; disConnect logs out and closes. The stored password
 * stays DES-encrypted until login decrypts it. File names are turned into GBK bytes held as
 * ISO-8859-1 characters, so names with Chinese characters pass unchanged through the client's
 * single-byte control encoding. fileNameList switches the shared client to GBK for every later
 * command.
 */
package jes.sys.utils.owl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import jes.sys.entity.owl.OwlFtpServer;
import jes.sys.exception.owl.UDLRuntimeException;
import jes.utils.StringUtil;
import jes.utils.third.DESEncrypter;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamException;
import org.apache.log4j.Logger;

public class FtpConnection {
	private static final Logger logger = Logger.getLogger(FtpConnection.class);

	/**
	 * Created with the object and replaced only through setFtpclient; every method works on
	 * whichever client is current.
	 */
	private FTPClient ftpclient = new FTPClient();
	private String ftpUserName;
	/**
	 * Kept in the encrypted form read from OwlFtpServer.
	 */
	private String ftpPassWord;
	private String ftpIp;
	/**
	 * Stored with '/' separators; isExistFile changes to it before listing.
	 */
	private String ftpDir;

	/**
	 * 
	 * @param owlFtpServer
	 * @throws SocketException
	 * @throws IOException
	 */
	public FtpConnection(OwlFtpServer owlFtpServer) throws NumberFormatException, SocketException, IOException {
		logger.info("开始连接ftp....");
		// The port text must parse as an integer; otherwise NumberFormatException propagates
		// before any field is set.
		this.ftpclient.connect(owlFtpServer.getHostIp(), Integer
				.parseInt(owlFtpServer.getHostPort()));
		logger.info("连接ftp成功....");
		this.ftpUserName = owlFtpServer.getFtpUser();
		this.ftpPassWord = owlFtpServer.getFtpPwd();
		this.ftpIp = owlFtpServer.getHostIp();
		this.ftpDir = DirectoryTool
				.changeSeparator(owlFtpServer.getFtpDir());
		logger.info("初始化FTP密码成功");

	}

	/**
	 * 登陆FTP
	 * 
	 * @return false：登陆失败 Ture：登陆成功
	 * @throws IOException
	 */
	public boolean login() throws IOException {
		logger.info("开始登陆FTP: >>> ");
		boolean result = 
				this.ftpclient.login(
						this.getFtpUserName(), DESEncrypter
								.decrypt(this.getFtpPassWord()));
		// ftp reply code:
		// 230: login succeeded
		// 530: login failed
		int replyCode = this.ftpclient.getReplyCode();
		// A non-positive reply disconnects the client, so this object cannot log in again and must
		// be rebuilt.
		if (!FTPReply.isPositiveCompletion(replyCode)) {
			this.ftpclient.disconnect();
			return false;
		}
		logger.info("登陆FTP: >>> " + result);
		// Binary type and local passive mode are set only after a successful login, so transfers
		// copy bytes unchanged and the client opens the data connections.
		if (result) {
			this.ftpclient.setFileType(FTPClient.BINARY_FILE_TYPE);
			this.ftpclient.enterLocalPassiveMode();

		}
		return result;
	}

	/**
	 * 是否存在该文件
	 * 
	 * @Param filename
	 * @throws IOException
	 */
	public boolean isExistFile(String filename) throws IOException {

		FTPFile[] files = null;
		try {
			logger.info("准备第一次连接");
			// Only this first try changes into ftpDir; the retries list in whatever directory the
			// client is in.
			ftpclient.changeWorkingDirectory(ftpDir);
			files = ftpclient.listFiles(filename);
		} catch (Throwable e) {
			logger.warn("从FTP读取文件，发生网络通讯异常,系统会尝试2秒后，重新读.", e);
			boolean read = false;
			// Up to 10 retries, each after a 2-second sleep, stopping at the first success, so the
			// worst case waits about 20 seconds before the last try.
			for (int i = 0; i < 10; i++) {
				logger.info("准备第" + (i + 1) + "次连接");
				try {
					Thread.sleep(2000);
					files = ftpclient.listFiles(filename);
					read = true;
					break;
				} catch (Throwable t) {
					logger.warn("从FTP读取文件，发生网络通讯异常,系统会尝试2秒后，重新读.", t);
					continue;
				}
			}
			// One last attempt after the loop; its failure becomes an unchecked
			// UDLRuntimeException, so callers get neither an IOException nor false.
			if (!read) {
				try {
					files = ftpclient.listFiles(filename);
				} catch (Throwable e1) {

					String msg = "从FTP读取文件，发生网络通讯异常,系统已尝试连续间隔每2秒重复读10次，仍然发生异常，请检查应用服务器到FTP服务器的网络通讯.";
					logger.warn(msg, e1);
					throw new UDLRuntimeException(msg + e1.getMessage());
				}

			}
		}
		// Any returned entry counts as a match, including a directory with that name.
		boolean isExist = (files.length != 0);
		logger.info("isExistFile(String) - File exist: "
				+ new String(filename.getBytes("iso-8859-1"), "gbk") + ">>>"
				+ isExist);
		return isExist;
	}

	public boolean download(String srcFileName, String desFileName,
			boolean isCreateDir) throws CopyStreamException, IOException {

		boolean flag = false;
		File file = new File(desFileName);
		if (isCreateDir) {
			// The parent directory is everything before the last '/', so when isCreateDir is true
			// desFileName must use '/' separators.
			File dir = new File(desFileName.substring(0,
					desFileName.lastIndexOf("/")));
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}

		OutputStream out = null;
		try {
			logger.info("");
			// Opening the stream creates or truncates the local file before the transfer, so a
			// failed download can leave an empty or partial file.
			out = new FileOutputStream(file);
			logger.info("download begin from ftp ...");
			// The source name is converted to GBK bytes first; retrieveFile returns false when the
			// server refuses the file.
			flag = this.ftpclient.retrieveFile(encodeFileURI(srcFileName), out);
			logger.info("downolad >>>>" + flag);
		} catch (CopyStreamException e) {
			logger.error("复制流异常，请检查磁盘空间：", e);
			throw new CopyStreamException("复制流异常，请检查磁盘空间", 0, e);
		} catch (IOException e) {
			logger.error("download ioException", e);
			return false;
		} catch (Throwable e) {
			logger.error("download Exception", e);
			return false;
		}

		finally {
			// Runs before any of the return false paths leave the method, so the local stream is
			// closed on every path.
			if (out != null) {
				out.close();
			}
		}

		return flag;
	}

	/**
	 * 
	 * @param path
	 *            目录
	 * @param regularizationString
	 *            文件名匹配串，为空时列出全部文件
	 * @return 出错时为null
	 */
	public FTPFile[] fileNameList(String path, String regularizationString) {
		FTPFile[] files = null;
		try {
			// Changes the encoding of the shared client, so every later command on this connection
			// uses GBK.
			this.ftpclient.setControlEncoding("gbk");
			this.ftpclient.changeWorkingDirectory(path);
			// A null or empty pattern lists the whole directory.
			if (StringUtil.isEmpty(regularizationString)) {
				files = this.ftpclient.listFiles();
			} else {
				files = this.ftpclient.listFiles(regularizationString);
			}
		} catch (IOException e) {
			logger.error("fileNameList", e);
		}
		return files;
	}

	/*
	 * 断开FTP
	 */
	public void disConnect() {

		// Logout and disconnect have separate catches, so a failed logout still closes the socket.
		try {
			this.ftpclient.logout();
		} catch (IOException e2) {
			logger.error("ftp client logout fail.", e2);
		}
		try {
			this.ftpclient.disconnect();
		} catch (Throwable e) {
			logger.error("ftp client disconnect fail.", e);
		}
	}

	/**
	 * Each GBK byte becomes one ISO-8859-1 character, so a Chinese character's two GBK bytes pass
	 * through a single-byte control encoding unchanged.
	 */
	private String encodeFileURI(String fileFullPath)
			throws UnsupportedEncodingException {
		return new String(fileFullPath.getBytes("gbk"), "iso-8859-1");
	}

	public FTPClient getFtpclient() {
		return ftpclient;
	}

	public void setFtpclient(FTPClient ftpclient) {
		this.ftpclient = ftpclient;
	}

	public String getFtpUserName() {
		return ftpUserName;
	}

	public void setFtpUserName(String ftpUserName) {
		this.ftpUserName = ftpUserName;
	}

	public String getFtpPassWord() {
		return ftpPassWord;
	}

	public void setFtpPassWord(String ftpPassWord) {
		this.ftpPassWord = ftpPassWord;
	}

	public String getFtpIp() {
		return ftpIp;
	}

	public void setFtpIp(String ftpIp) {
		this.ftpIp = ftpIp;
	}

	/**
	 * Manual check that connects, logs in and opens a stream on a sample file if it exists.
	 */
	public static void main(String[] args) {
		try {
			OwlFtpServer owlFtpServer = new OwlFtpServer();
			owlFtpServer.setHostIp("127.0.0.1");
			owlFtpServer.setHostPort("21");
			owlFtpServer.setFtpDir("aaa");
			owlFtpServer.setFtpUser("owl");
			owlFtpServer.setFtpPwd("owl");
			FtpConnection f = new FtpConnection(owlFtpServer);
			if (f.login()) {
				if (f.isExistFile("hello.txt")) {
					f.getFtpclient().retrieveFileStream("hello.txt");
				}
			}
		} catch (Throwable e) {
			logger.error("", e);
		}
	}

}
