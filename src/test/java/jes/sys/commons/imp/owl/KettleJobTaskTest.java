package jes.sys.commons.imp.owl;

import static org.junit.Assert.assertEquals;

import java.io.File;

import jes.sys.commons.owl.OwlTaskRunBase;

import org.junit.Test;

/**
 * KettleJob 任务(Kettle 替身): 存在的 .kjb 运行成功, 不存在的或运行出错的使任务失败
 */
public class KettleJobTaskTest extends OwlTaskRunBase {
	private static final String D = "2024-01-31";

	@Test
	public void runsAnExistingKjbNamedByDataDate() throws Exception {
		write(new File(dir, "load_20240131.kjb"),
				"<job><name>load</name><parameters><parameter><name>P</name><default_value>1</default_value></parameter></parameters></job>");
		String t = task("ok", "KettleJob", "load_${date1}.kjb", "P=${date}");
		assertEquals("success", run(job("ok", t), D));
		assertEquals("任务完成", taskLog(p + "ok", t, D).get("ERROR_MSG"));
	}

	@Test
	public void missingKjbOrErrorExitFailsTheTask() throws Exception {
		String t = task("none", "KettleJob", "none.kjb", null);
		assertEquals("fail", run(job("none", t), D));
		assertEquals("任务出错：kettle文件" + dir.getPath() + "/none.kjb不存在", taskLog(p + "none", t, D).get("ERROR_MSG"));

		// 不是作业的文件: 退出码非0
		write(new File(dir, "trans.kjb"), "<transformation/>");
		String bad = task("bad", "KettleJob", "trans.kjb", null);
		assertEquals("fail", run(job("bad", bad), D));
		assertEquals("任务出错：任务" + bad + "带错误完成,ExitStatus:1", taskLog(p + "bad", bad, D).get("ERROR_MSG"));
	}
}
