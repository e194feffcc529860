package jes.sys.commons.imp.owl;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jes.sys.commons.owl.OwlTaskRunBase;
import jes.tools.LoopbackFtpServers;
import jes.utils.DateUtil;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Excel 任务: xls/xlsx, 通配文件名(可变部分进 partFileName), 日期格式, 主键为空的行, 本地目录与 FTP
 */
public class ExcelExtractTaskTest extends OwlTaskRunBase {
	private static final String COLS = "file.skipRowCount=1\ncol.1=ID\ncol.2=NAME\ncol.3=AMT\ncol.4=BIRTH\ncol.partFileName=PART\ncol.dataDate=DDATE\ncol.dataDate.format=${date}\n";
	private static final Date BIRTH = new GregorianCalendar(2000, 0, 2).getTime();
	private static final Object[] HEAD = { "编号", "名称", "金额", "生日" };
	@ClassRule
	public static LoopbackFtpServers servers = new LoopbackFtpServers();
	private static int ftpPort;

	@BeforeClass
	public static void startFtp() throws Exception {
		new File(servers.home, "xl").mkdirs();
		ftpPort = servers.ftp(false);
	}

	@Before
	public void setUp() {
		jdbc.execute("create table if not exists excel_tgt (ID varchar(20) primary key, NAME varchar(50), AMT decimal(12,2), BIRTH varchar(20), PART varchar(20), DDATE varchar(10))");
		clean();
		LoopbackFtpServers.register(jdbc, p, "ftp", ftpPort, "/xl");
	}

	@After
	public void clean() {
		jdbc.execute("delete from excel_tgt where 1=1");
	}

	/** 写一个工作簿: null 为空单元格, = 开头为公式 */
	private static void book(File f, Object[]... rows) throws Exception {
		try (Workbook wb = f.getName().endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook(); OutputStream out = new FileOutputStream(f)) {
			for (int i = 0; i < rows.length; i++) {
				Row r = (i == 0 ? wb.createSheet("数据") : wb.getSheetAt(0)).createRow(i);
				for (int c = 0; c < rows[i].length; c++) {
					Object v = rows[i][c];
					if (v instanceof String && ((String) v).startsWith("="))
						r.createCell(c).setCellFormula(((String) v).substring(1));
					else if (v instanceof String)
						r.createCell(c).setCellValue((String) v);
					else if (v instanceof Number)
						r.createCell(c).setCellValue(((Number) v).doubleValue());
					else if (v instanceof Date)
						r.createCell(c).setCellValue((Date) v);
				}
			}
			wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
			wb.write(out);
		}
	}

	private List<String> rows() {
		return jdbc.queryForList("select concat_ws('|',ID,NAME,AMT,BIRTH,PART,DDATE) from excel_tgt order by ID", String.class);
	}

	/** 流程中的 Excel 任务: 通配两个 xls 文件, 可变部分进 PART, 日期按格式, 主键为空的行跳过(未超上限) */
	@Test
	public void wildcardXlsFilesInAJob() throws Exception {
		book(new File(dir, "xls_north.xls"), HEAD, new Object[] { "N1", "北", 10.5, BIRTH }, new Object[] { null, "无主键", 1, BIRTH },
				new Object[] { "N3", "北三", 3, BIRTH });
		book(new File(dir, "xls_south.xls"), HEAD, new Object[] { "S1", "南", 7, BIRTH });
		book(new File(dir, "other.xls"), HEAD, new Object[] { "O1", "不该导入", 1, BIRTH });
		jdbc.update("insert into excel_tgt (ID, DDATE) values ('OLD','2024-03-15')");
		assertEquals("success", run(job("", task("_X", "Excel", "xls_*.xls", "file.maxInvalidRows=1\ncol.4.format=yyyy/MM/dd\n" + COLS,
				"targetTable", "excel_tgt", "clearDataSql", "delete from excel_tgt where DDATE='${date}'")), "2024-03-15"));
		assertEquals("[N1|北|10.50|2000/01/02|north|2024-03-15, N3|北三|3.00|2000/01/02|north|2024-03-15, S1|南|7.00|2000/01/02|south|2024-03-15]",
				rows().toString());
	}

	/** 从 FTP 取 xlsx (NONEFTP: 不检查标识), 另一日期格式 */
	@Test
	public void xlsxFromFtp() throws Exception {
		String today = DateUtil.getToday();
		book(new File(servers.home, "xl/xlsx_" + today.replace("-", "") + ".xlsx"), HEAD, new Object[] { "X1", "远程", 2.25, BIRTH });
		String r = testTask("_F", "Excel", "xlsx_${date1}.xlsx", "col.4.format=yyyyMMdd\n" + COLS, "targetTable", "excel_tgt", "checkFlagType", "NONEFTP",
				"ftpServerId", p);
		assertTrue(r, r.startsWith("{\"success\""));
		assertEquals("[X1|远程|2.25|20000102||" + today + "]", rows().toString());
	}

	/** OK 标识为 DB: 标识语句查到数据后从本地目录导入 */
	@Test
	public void dbOkFlagThenLocalFile() throws Exception {
		book(new File(dir, "db.xls"), HEAD, new Object[] { "D1", "库标识", 3, BIRTH });
		String r = testTask("_D", "Excel", "db.xls", "col.4.format=yyyyMMdd\n" + COLS, "targetTable", "excel_tgt", "checkFlagType", "DB", "dbFlagSql", "select 1 from dual");
		assertTrue(r, r.startsWith("{\"success\""));
		assertEquals("[D1|库标识|3.00|20000102||" + DateUtil.getToday() + "]", rows().toString());
	}

	/** 公式取计算结果(错误值为空), 中间没有单元格的行跳过 */
	@Test
	public void formulaCellsAndRowWithoutCells() throws Exception {
		book(new File(dir, "fx.xlsx"), HEAD, new Object[] { "F1", "公式", "=1+2", "=DATE(2000,1,2)" }, new Object[0], new Object[] { "F2", "=1/0", 2, BIRTH });
		String r = testTask("_FX", "Excel", "fx.xlsx", "col.4.format=yyyyMMdd\n" + COLS, "targetTable", "excel_tgt");
		assertTrue(r, r.startsWith("{\"success\""));
		assertEquals("[F1|公式|3.00|20000102||" + DateUtil.getToday() + ", F2||2.00|20000102||" + DateUtil.getToday() + "]", rows().toString());
	}

	/** 主键为空的行超过 file.maxInvalidRows: 任务失败 */
	@Test
	public void blankPrimaryKeyPastMaxFailsTheTask() throws Exception {
		book(new File(dir, "pk.xlsx"), HEAD, new Object[] { "", "空主键", 1, BIRTH });
		String r = testTask("_P", "Excel", "pk.xlsx", COLS, "targetTable", "excel_tgt");
		assertTrue(r, r.startsWith("{\"failure\"") && r.contains("无效数据条数已超过指定值[0]"));
	}
}
