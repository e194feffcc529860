package jes.ioc.web.c.owl;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.File;

import jes.WebContextTest;
import jes.tools.LoopbackFtpServers;
import jes.utils.third.DESEncrypter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * testFTPServer.ajax: ftp、sftp、ftps 服务器的连接测试, 明文或已加密的密码, 以及密码错误
 */
public class OwlFtpServerTestConnectionTest extends WebContextTest {
	private static LoopbackFtpServers servers = new LoopbackFtpServers();
	private static int ftp, sftp, ftps;

	@BeforeClass
	public static void startServers() throws Exception {
		File home = new File(System.getProperty("java.io.tmpdir"), "OwlFtpServerTestConnectionTest");
		home.mkdirs();
		ftp = servers.ftp(home, false);
		sftp = servers.sftp(home);
		ftps = servers.ftp(home, true);
	}

	@AfterClass
	public static void stopServers() throws Exception {
		servers.stop();
	}

	/** isCode=true 时 ftpPwd 为明文, 否则为加密后的值(如库中保存的) */
	private void check(String type, int port, String pwd, boolean isCode, String json) throws Exception {
		mvc.perform(post("/testFTPServer.ajax").param("f", "OWL.0102.test").param("hostIp", "127.0.0.1").param("hostPort", String.valueOf(port))
				.param("ftpType", type).param("ftpDir", "/").param("ftpUser", LoopbackFtpServers.USER).param("ftpPwd", pwd).param("isCode", String.valueOf(isCode)))
				.andExpect(content().string(json));
	}

	@Test
	public void connectsToFtpSftpAndFtps() throws Exception {
		String enc = DESEncrypter.encrypt(LoopbackFtpServers.PWD);
		check("ftp", ftp, LoopbackFtpServers.PWD, true, "{\"success\":\"此FTP服务连接成功\"}");
		check("ftp", ftp, enc, false, "{\"success\":\"此FTP服务连接成功\"}");
		check("ftps", ftps, enc, false, "{\"success\":\"此FTP服务连接成功\"}");
		check("sftp", sftp, LoopbackFtpServers.PWD, true, "{\"success\":\"此SFTP服务连接成功\"}");
		check("sftp", sftp, enc, false, "{\"success\":\"此SFTP服务连接成功\"}");
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		check("ftp", ftp, "wrong", true, "{\"failure\":\"此FTP服务连接失败\"}");
		check("ftps", ftps, "wrong", true, "{\"failure\":\"此FTP服务连接失败\"}");
		check("sftp", sftp, "wrong", true, "{\"failure\":\"此SFTP服务连接失败\"}");
	}
}
