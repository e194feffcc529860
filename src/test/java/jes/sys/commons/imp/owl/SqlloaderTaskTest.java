package jes.sys.commons.imp.owl;

import static org.junit.Assert.*;

import java.io.File;

import jes.sys.commons.owl.OwlTaskRunBase;
import jes.utils.third.DESEncrypter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SQLLDR 任务: 写控制文件, 以解密后的文件名参数调用 sqlldr (stubs/bin 的替身)
 */
public class SqlloaderTaskTest extends OwlTaskRunBase {
	private static final String CTL = "LOAD DATA\nINFILE *\nINTO TABLE sqlldr_tgt\nFIELDS TERMINATED BY '|'\n(ID, NAME)";
	private static final String[] LDR = { "targetTable", "sqlldr_tgt", "clearDataSql", "delete from sqlldr_tgt where ID='${date1}'" };

	@Before
	public void setUp() {
		jdbc.execute("create table if not exists sqlldr_tgt (ID varchar(20), NAME varchar(50))");
		clean();
	}

	@After
	public void clean() {
		jdbc.execute("delete from sqlldr_tgt where 1=1");
	}

	/** #...# 之间是加密的数据文件路径, 运行时解密; 替身 sqlldr 在数据文件不存在时退出码 1 */
	private static String fileName(File data) {
		return "userid=jes/jes data=#" + DESEncrypter.encrypt(data.getPath()) + "#";
	}

	/** 流程中的 SQLLDR 任务: 先执行清理SQL, 控制文件写到文件路径下, sqlldr 拿到解密后的数据文件 */
	@Test
	public void controlFileWrittenAndSqlldrRunsWithDecryptedPart() throws Exception {
		File data = new File(dir, "in.dat");
		write(data, "1|a\n");
		jdbc.update("insert into sqlldr_tgt values ('20240315','旧')");
		assertEquals("success", run(job("", task("_L", "SQLLDR", fileName(data), CTL, LDR)), "2024-03-15"));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from sqlldr_tgt", Integer.class));
		File[] ctl = dir.listFiles((d, n) -> n.matches("owl\\d+\\.ctl"));
		assertEquals(1, ctl.length);
		assertEquals(CTL.replace("\n", "\r\n") + "\r\n", read(ctl[0]));
	}

	/** sqlldr 退出码非0: 任务失败 */
	@Test
	public void sqlldrErrorFailsTheTask() throws Exception {
		String r = testTask("_X", "SQLLDR", fileName(new File(dir, "missing.dat")), CTL, LDR);
		assertTrue(r, r.startsWith("{\"failure\"") && r.contains("SQLLOADER抽取数据失败"));
	}
}
