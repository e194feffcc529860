package jes.sys.commons.imp.owl;

import static org.junit.Assert.*;

import java.io.File;

import jes.sys.commons.owl.OwlTaskRunBase;
import jes.tools.LoopbackFtpServers;
import jes.utils.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;

/**
 * FILE 任务: s/f/m 文件, 本地目录与 FTP, 列数不符、数值错误、无效行上限
 */
public class FileExtractTaskTest extends OwlTaskRunBase {
	private static final String COLS = "col.1=ID\ncol.2=NAME\ncol.3=AMT\ncol.dataDate=DDATE\ncol.dataDate.format=${date}\n";
	private static final String T = "file_extract_tgt";
	@ClassRule
	public static LoopbackFtpServers servers = new LoopbackFtpServers();
	private static int ftpPort;
	private String today = DateUtil.getToday(), date1 = today.replace("-", "");
	@Value("${jes.download.dir}")
	private String downloadDir;

	@BeforeClass
	public static void startFtp() throws Exception {
		ftpPort = servers.ftp(false);
	}

	@Before
	public void setUp() {
		jdbc.execute("create table if not exists file_extract_tgt (ID varchar(20) primary key, NAME varchar(50), AMT decimal(12,2), DDATE varchar(10))");
		clean();
		LoopbackFtpServers.register(jdbc, p, "ftp", ftpPort, "/in");
	}

	@After
	public void clean() {
		jdbc.update("delete from jes_message where USER_ID=?", p);
		jdbc.execute("delete from file_extract_tgt where 1=1");
	}

	private String row(String id) {
		return jdbc.queryForObject("select concat(NAME,'|',AMT,'|',DDATE) from file_extract_tgt where ID=?", String.class, id);
	}

	/** 一个流程依次导入 s(转义符、跳过表头、清理SQL)、f(定长)、m(多字符分隔符, 末行无换行) 文件, 列数不符的行跳过 */
	@Test
	public void sFAndMFilesFromLocalPathInAJob() throws Exception {
		String d = "2024-03-15";
		write(new File(dir, "s_20240315.dat"), "ID|NAME|AMT|\nS1|a\\|b|1.5|\nS2|short|\nS3|c|2|\n");
		write(new File(dir, "f_20240315.dat"), "F1  name1 3.25  \nF2  name2 4     \n");
		write(new File(dir, "m_20240315.dat"), "M1@@m1@@5\nM2@@m2\nM3@@m3@@6");
		jdbc.update("insert into file_extract_tgt values ('S9','旧数据',1,?)", d);
		assertEquals("success", run(job("",
				task("_S", "FILE", "s_${date1}.dat", "file.type=s\nverify.cols=3\nfile.skipRowCount=1\nfile.maxInvalidRows=1\n" + COLS, "targetTable", T,
						"clearDataSql", "delete from file_extract_tgt where ID like 'S%' and DDATE='${date}'"),
				task("_F", "FILE", "f_${date1}.dat", "file.type=f\nfile.offset=0,4,10,16\n" + COLS, "targetTable", T),
				task("_M", "FILE", "m_${date1}.dat", "file.type=m\nfile.colSeparator=@@\nfile.endSeparator=N\nverify.cols=3\nfile.maxInvalidRows=1\n" + COLS,
						"targetTable", T)), d));
		assertEquals("[F1:name1|3.25, F2:name2|4.00, M1:m1|5.00, M3:m3|6.00, S1:a|b|1.50, S3:c|2.00]",
				jdbc.queryForList("select concat(ID,':',NAME,'|',AMT) from file_extract_tgt where DDATE=? order by ID", String.class, d).toString());
	}

	/** 数值不能解析: 按0导入, 超过 file.maxInvalidRows 时警告、发消息给用户、无效数据文件(一行一条)进下载目录 */
	@Test
	public void badNumbersGoInAsZeroWithWarningMessageAndDownload() throws Exception {
		write(new File(dir, "bad_" + date1 + ".dat"), "B1|x|12|\nB2|y|abc|\nB3|z|x9|\n");
		File dl = new File(downloadDir, p + "_B[" + today + "].invalid.dat");
		dl.delete();
		String r = testTask("_B", "FILE", "bad_${date1}.dat", "verify.cols=3\nuserId=" + p + "\n" + COLS, "targetTable", T);
		assertTrue(r, r.startsWith("{\"success\"") && r.contains("有2行无效数据;已发送消息给" + p));
		assertEquals("x|12.00|" + today, row("B1"));
		assertEquals("y|0.00|" + today, row("B2"));
		String msg = jdbc.queryForObject("select MSG_TEXT from jes_message where USER_ID=?", String.class, p);
		assertTrue(msg, msg.contains("[" + p + "_B]的源文件[bad_" + date1 + ".dat]有2行无效数据"));
		for (int i = 0; i < 100 && dl.length() == 0; i++)
			Thread.sleep(100);
		assertEquals("[B2, y, abc]\n[B3, z, x9]\n", read(dl));
	}

	/** OK 标识为 DB: 标识语句查到数据后从本地目录导入 */
	@Test
	public void dbOkFlagThenLocalFile() throws Exception {
		write(new File(dir, "db.dat"), "D1|库标识|3|\n");
		String r = testTask("_D", "FILE", "db.dat", COLS, "targetTable", T, "checkFlagType", "DB", "dbFlagSql", "select 1 from dual where '${date}' = '" + today + "'");
		assertTrue(r, r.startsWith("{\"success\""));
		assertEquals("库标识|3.00|" + today, row("D1"));
	}

	/** 定长文件的短行各列为空, 数据日期可入数值字段, 跳过的行数多于文件行数时导入0条 */
	@Test(timeout = 60000)
	public void shortFixedLinesDateIntoNumberAndSkipPastEnd() throws Exception {
		write(new File(dir, "short.dat"), "K1  name1\nK2\n");
		String r = testTask("_K", "FILE", "short.dat", "file.type=f\nfile.offset=0,4,10\ncol.1=ID\ncol.2=NAME\ncol.dataDate=AMT\ncol.dataDate.format=${date1}\n",
				"targetTable", T);
		assertTrue(r, r.startsWith("{\"success\""));
		assertEquals("[K1:name1|" + date1 + ".00, K2:|" + date1 + ".00]",
				jdbc.queryForList("select concat(ID,':',NAME,'|',AMT) from file_extract_tgt order by ID", String.class).toString());
		r = testTask("_H", "FILE", "short.dat", "file.skipRowCount=3\n" + COLS, "targetTable", T);
		assertTrue(r, r.startsWith("{\"success\""));
	}

	/** 列数不符的行超过 file.maxInvalidRows 时任务失败 */
	@Test
	public void wrongColumnCountsPastMaxFailTheTask() throws Exception {
		write(new File(dir, "cols.dat"), "C1|a|1|\nC2|b|\nC3|c|3|9|\n");
		String r = testTask("_C", "FILE", "cols.dat", "verify.cols=3\nfile.maxInvalidRows=1\n" + COLS, "targetTable", T);
		assertTrue(r, r.startsWith("{\"failure\"") && r.contains("无效数据条数已超过指定值[1]"));
	}

	/** 从 FTP 取文件: FTP 标识文件未到时 checkFail, 到了才导入 */
	@Test
	public void fileFromFtpAfterOkFlag() throws Exception {
		write(new File(servers.home, "in/ftp_" + date1 + ".dat"), "P1|远程|7|\n");
		File ok = new File(servers.home, "in/ok_" + date1 + ".flag");
		ok.delete();
		String[] ftp = { "targetTable", T, "checkFlagType", "FTP", "ftpServerId", p, "fileFlagName", "ok_${date1}.flag" };
		String r = testTask("_P", "FILE", "ftp_${date1}.dat", COLS, ftp);
		assertTrue(r, r.startsWith("{\"failure\"") && r.contains("checkFail:ok标识未找到"));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from file_extract_tgt", Integer.class));
		write(ok, "");
		r = testTask("_P", "FILE", "ftp_${date1}.dat", COLS, ftp);
		assertTrue(r, r.startsWith("{\"success\""));
		assertEquals("远程|7.00|" + today, row("P1"));
		// FTP 上没有数据文件: 任务失败, 不清理目标表
		r = testTask("_G", "FILE", "gone.dat", COLS, "targetTable", T, "checkFlagType", "NONEFTP", "ftpServerId", p, "clearDataSql", "delete from file_extract_tgt");
		assertTrue(r, r.startsWith("{\"failure\"") && r.contains("文件不存在"));
		assertEquals("远程|7.00|" + today, row("P1"));
	}
}
