package jes.sys.commons.imp.owl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jes.tools.LoopbackFtpServers;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LFF 任务: 从 ftp、sftp、ftps 服务器下载一个文件和一个目录
 */
public class FtpTaskTest extends OwlTaskTestSupport {
	private static final String ID = "FtpTaskTest";
	private static final String[] TYPES = { "ftp", "sftp", "ftps" };
	private static LoopbackFtpServers servers = new LoopbackFtpServers();
	private static File home = new File(System.getProperty("java.io.tmpdir"), ID + "Ftp");
	private static int[] ports = new int[3];
	private File dir;

	@BeforeClass
	public static void startServers() throws Exception {
		write(new File(home, "out/a_20240315.txt"), "文件A");
		write(new File(home, "out/dir/b.txt"), "文件B");
		write(new File(home, "out/dir/sub/c.txt"), "文件C");
		ports[0] = servers.ftp(home, false);
		ports[1] = servers.sftp(home);
		ports[2] = servers.ftp(home, true);
	}

	@AfterClass
	public static void stopServers() throws Exception {
		servers.stop();
	}

	@Before
	public void setUp() {
		clean();
		dir = localDir(ID);
		for (int i = 0; i < 3; i++)
			LoopbackFtpServers.register(jdbc, ID + TYPES[i], TYPES[i], ports[i], "/");
	}

	@After
	public void clean() {
		cleanOwl(ID);
	}

	/** 一个流程依次从三种服务器各下载一个文件(文件名带日期)和一个含子目录的目录 */
	@SuppressWarnings("unchecked")
	@Test
	public void fileAndFolderFromFtpSftpAndFtps() throws Exception {
		List<Map<String, String>> tasks = new ArrayList<>();
		for (String t : TYPES) {
			tasks.add(task("taskId", ID + "_F" + t, "taskType", "LFF", "ftpServerId", ID + t,
					"configInfo", "fromFile=/out/a_${date1}.txt\ntoFile=" + dir + "/" + t + "/a.txt"));
			tasks.add(task("taskId", ID + "_D" + t, "taskType", "LFF", "ftpServerId", ID + t,
					"configInfo", "fromDir=/out/dir\ntoDir=" + dir + "/" + t + "/dir"));
		}
		assertEquals("success", runJob(ID, "2024-03-15", tasks.toArray(new Map[0])));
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
			Map<String, String> r = testTask(task("taskId", ID + "_M" + t, "taskType", "LFF", "ftpServerId", ID + t,
					"configInfo", "fromFile=/out/none.txt\ntoFile=" + dir + "/none.txt"));
			assertTrue(t + r, r.get("failure") != null);
			assertTrue(t, !new File(dir, "none.txt").exists());
		}
	}
}
