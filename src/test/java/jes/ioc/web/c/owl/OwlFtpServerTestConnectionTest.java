package jes.ioc.web.c.owl;

import static org.junit.Assert.assertEquals;

import jes.WebContextTest;
import jes.tools.LoopbackFtpServers;
import jes.utils.third.DESEncrypter;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * testFTPServer.ajax: ftp、sftp 服务器的连接测试, 明文或已加密的密码, 以及密码错误
 */
public class OwlFtpServerTestConnectionTest extends WebContextTest {
	@ClassRule
	public static LoopbackFtpServers servers = new LoopbackFtpServers();
	private static int ftp, sftp;

	@BeforeClass
	public static void startServers() throws Exception {
		ftp = servers.ftp(false);
		sftp = servers.sftp();
	}

	/** isCode=true 时 ftpPwd 为明文, 否则为加密后的值(如库中保存的) */
	private void check(String type, int port, String pwd, boolean isCode, String json) throws Exception {
		assertEquals(json, text("testFTPServer.ajax", "f", "OWL.0102.test", "hostIp", "127.0.0.1", "hostPort", String.valueOf(port), "ftpType", type,
				"ftpDir", "/", "ftpUser", LoopbackFtpServers.USER, "ftpPwd", pwd, "isCode", String.valueOf(isCode)));
	}

	@Test
	public void connectsToFtpAndSftp() throws Exception {
		String enc = DESEncrypter.encrypt(LoopbackFtpServers.PWD);
		check("ftp", ftp, LoopbackFtpServers.PWD, true, "{\"success\":\"此FTP服务连接成功\"}");
		check("ftp", ftp, enc, false, "{\"success\":\"此FTP服务连接成功\"}");
		check("sftp", sftp, LoopbackFtpServers.PWD, true, "{\"success\":\"此SFTP服务连接成功\"}");
		check("sftp", sftp, enc, false, "{\"success\":\"此SFTP服务连接成功\"}");
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		check("ftp", ftp, "wrong", true, "{\"failure\":\"此FTP服务连接失败\"}");
		check("sftp", sftp, "wrong", true, "{\"failure\":\"此SFTP服务连接失败\"}");
	}
}
