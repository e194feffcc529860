package jes.sys.commons.imp.owl;

import static org.junit.Assert.assertEquals;

import jes.sys.commons.owl.OwlTaskRunBase;
import jes.utils.third.DESEncrypter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DB 任务: 从 jes_datasource 的 JDBC 数据源(密码加密保存)抽取到目标表
 */
public class DBExtractTaskTest extends OwlTaskRunBase {

	@Before
	public void setUp() {
		jdbc.execute("create table if not exists db_extract_src (ID varchar(20), NAME varchar(50), AMT decimal(12,2), DDATE varchar(10))");
		jdbc.execute("create table if not exists db_extract_tgt like db_extract_src");
		clean();
		jdbc.update("insert into db_extract_src values ('D1','甲',1.5,'2024-03-15'),('D2','乙',2,'2024-03-15'),('D3','丙',3,'2024-03-14')");
		jdbc.update("insert into db_extract_tgt values ('OLD','旧',0,'2024-03-15')");
		jdbc.update("insert into jes_datasource values ('DBX',?,'JDBC',?,'org.mariadb.jdbc.Driver','jes',?,'Y')", p,
				System.getProperty("jdbc.url", "jdbc:mariadb://127.0.0.1:3306/jes_test"), DESEncrypter.encrypt("jes"));
	}

	@After
	public void clean() {
		jdbc.update("delete from jes_datasource where DS_NAME=?", p);
		jdbc.execute("delete from db_extract_src where 1=1");
		jdbc.execute("delete from db_extract_tgt where 1=1");
	}

	/** 流程中的 DB 任务: 清理目标表该日期的行, 再导入数据源中该日期的行 */
	@Test
	public void rowsFromJdbcSourceIntoTarget() {
		assertEquals("success", run(job("", task("_T", "DB", null, "col.1=ID\ncol.2=NAME\ncol.3=AMT\ncol.4=DDATE", "dbSourceId", p + "(DBX)",
				"targetTable", "db_extract_tgt", "dbSql", "select ID, NAME, AMT, DDATE from db_extract_src where DDATE='${date}'",
				"clearDataSql", "delete from db_extract_tgt where DDATE='${date}'")), "2024-03-15"));
		assertEquals("[D1|甲|1.50|2024-03-15, D2|乙|2.00|2024-03-15]",
				jdbc.queryForList("select concat_ws('|',ID,NAME,AMT,DDATE) from db_extract_tgt order by ID", String.class).toString());
	}
}
