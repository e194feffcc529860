package jes.sys.commons.imp.owl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import jes.utils.third.DESEncrypter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SQLLDR 任务: 写控制文件, 以解密后的文件名参数调用 sqlldr (stubs/bin 的替身)
 */
public class SqlloaderTaskTest extends OwlTaskTestSupport {
	private static final String ID = "SqlloaderTaskTest";
	private static final String CTL = "LOAD DATA\nINFILE *\nINTO TABLE sqlldr_t6a\nFIELDS TERMINATED BY '|'\n(ID, NAME)";
	private File dir;

	@Before
	public void setUp() {
		jdbc.execute("create table if not exists sqlldr_t6a (ID varchar(20), NAME varchar(50))");
		clean();
		dir = localDir(ID);
	}

	@After
	public void clean() {
		cleanOwl(ID);
		jdbc.execute("delete from sqlldr_t6a where 1=1");
	}

	/** #...# 之间是加密的数据文件路径, 运行时解密; 替身 sqlldr 在数据文件不存在时退出码 1 */
	private Map<String, String> ldrTask(String taskId, File data) {
		return task("taskId", ID + taskId, "taskType", "SQLLDR", "localDir", ID, "targetTable", "sqlldr_t6a", "configInfo", CTL,
				"fileName", "userid=jes/jes data=#" + DESEncrypter.encrypt(data.getPath()) + "#", "clearDataSql", "delete from sqlldr_t6a where ID='${date1}'");
	}

	/** 流程中的 SQLLDR 任务: 先执行清理SQL, 控制文件写到文件路径下, sqlldr 拿到解密后的数据文件 */
	@Test
	public void controlFileWrittenAndSqlldrRunsWithDecryptedPart() throws Exception {
		File data = new File(dir, "in.dat");
		write(data, "1|a\n");
		jdbc.update("insert into sqlldr_t6a values ('20240315','旧')");
		assertEquals("success", runJob(ID, "2024-03-15", ldrTask("_L", data)));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from sqlldr_t6a", Integer.class));
		File[] ctl = dir.listFiles((d, n) -> n.matches("owl\\d+\\.ctl"));
		assertEquals(1, ctl.length);
		assertEquals(CTL.replace("\n", "\r\n") + "\r\n", read(ctl[0]));
	}

	/** sqlldr 退出码非0: 任务失败 */
	@Test
	public void sqlldrErrorFailsTheTask() throws Exception {
		assertTrue(testTask(ldrTask("_X", new File(dir, "missing.dat"))).get("failure").contains("SQLLOADER抽取数据失败"));
	}
}
