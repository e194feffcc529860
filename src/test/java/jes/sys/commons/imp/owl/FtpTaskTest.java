package jes.sys.commons.imp.owl;

import static org.junit.Assert.*;

import java.io.File;

import jes.sys.commons.owl.OwlTaskRunBase;
import jes.tools.LoopbackFtpServers;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * LFF 任务: 从 ftp、sftp、ftps 服务器下载一个文件和一个目录
 */
public class FtpTaskTest extends OwlTaskRunBase {
	private static final String[] TYPES = { "ftp", "sftp", "ftps" };
	@ClassRule
	public static LoopbackFtpServers servers = new LoopbackFtpServers();
	private static int[] ports = new int[3];

	@BeforeClass
	public static void startServers() throws Exception {
		write(new File(servers.home, "out/a_20240315.txt"), "文件A");
		write(new File(servers.home, "out/dir/b.txt"), "文件B");
		write(new File(servers.home, "out/dir/sub/c.txt"), "文件C");
		ports[0] = servers.ftp(false);
		ports[1] = servers.sftp();
		ports[2] = servers.ftp(true);
	}

	@Before
	public void setUp() {
		for (int i = 0; i < 3; i++)
			LoopbackFtpServers.register(jdbc, p + TYPES[i], TYPES[i], ports[i], "/");
	}

	/** 一个流程依次从三种服务器各下载一个文件(文件名带日期)和一个含子目录的目录 */
	@Test
	public void fileAndFolderFromFtpSftpAndFtps() throws Exception {
		String[] tasks = new String[6];
		for (int i = 0; i < 3; i++) {
			String t = TYPES[i];
			tasks[2 * i] = task("_F" + t, "LFF", null, "fromFile=/out/a_${date1}.txt\ntoFile=" + dir + "/" + t + "/a.txt", "ftpServerId", p + t);
			tasks[2 * i + 1] = task("_D" + t, "LFF", null, "fromDir=/out/dir\ntoDir=" + dir + "/" + t + "/dir", "ftpServerId", p + t);
		}
		assertEquals("success", run(job("", tasks), "2024-03-15"));
		for (String t : TYPES) {
			assertEquals(t, "文件A", read(new File(dir, t + "/a.txt")));
			assertEquals(t, "文件B", read(new File(dir, t + "/dir/b.txt")));
			assertEquals(t, "文件C", read(new File(dir, t + "/dir/sub/c.txt")));
		}
	}

	/** 远程文件不存在: 任务失败 */
	@Test
	public void missingRemoteFileFailsTheTask() throws Exception {
		for (String t : TYPES) {
			String r = testTask("_M" + t, "LFF", null, "fromFile=/out/none.txt\ntoFile=" + dir + "/none.txt", "ftpServerId", p + t);
			assertTrue(t + r, r.startsWith("{\"failure\""));
			assertTrue(t, !new File(dir, "none.txt").exists());
		}
	}

	/** 服务器证书不被信任、主机密钥未登记: 任务失败 */
	@Test
	public void unknownServerKeyFailsTheTask() throws Exception {
		String ts = System.clearProperty("javax.net.ssl.trustStore"), kh = System.setProperty("jes.sftp.knownHosts", "none");
		try {
			for (int i = 1; i < 3; i++)
				assertTrue(TYPES[i], testTask("_U" + TYPES[i], "LFF", null, "fromFile=/out/a_20240315.txt\ntoFile=" + dir + "/u.txt", "ftpServerId", p + TYPES[i]).startsWith("{\"failure\""));
		} finally {
			System.setProperty("javax.net.ssl.trustStore", ts);
			System.setProperty("jes.sftp.knownHosts", kh);
		}
	}
}
