package jes.sys.commons.imp.owl;

import static org.junit.Assert.*;

import java.io.File;

import jes.sys.commons.owl.OwlTaskRunBase;

import org.junit.Test;

/**
 * shell 任务: 文件路径下的脚本, 参数与 envp. 环境变量; 非0退出时以错误输出失败(脚本不存在见 OwlTaskTestRunTest)
 */
public class ShellTaskTest extends OwlTaskRunBase {
	private static final String D = "2024-01-31";

	private void script(String name, String body) throws Exception {
		File f = new File(dir, name);
		write(f, "#!/bin/sh\n" + body + "\n");
		f.setExecutable(true);
	}

	@Test
	public void runsScriptWithArgumentsAndEnvpInItsFolder() throws Exception {
		script("run.sh", "echo \"$1 $2 $OWL_VAR $HOME\" > out.txt");
		// 多个空格分隔参数; envp.HOME 覆盖系统中的同名变量
		String t = task("ok", "shell", "run.sh  ${date}   second", "envp.OWL_VAR=v_${date1}\nenvp.HOME=/owl/home\nsys.encoding=UTF-8");
		assertEquals("success", run(job("ok", t), D));
		assertEquals("2024-01-31 second v_20240131 /owl/home\n", read(new File(dir, "out.txt")));
	}

	@Test
	public void nonZeroExitFailsWithTheReason() throws Exception {
		script("fail.sh", "echo \"boom on $1\" >&2\nexit 3");
		String t = task("bad", "shell", "fail.sh ${date}", null);
		assertEquals("fail", run(job("bad", t), D));
		String msg = (String) taskLog(p + "bad", t, D).get("ERROR_MSG");
		assertTrue(msg, msg.startsWith("任务出错：执行批处理脚本失败:") && msg.contains("boom on 2024-01-31"));
	}
}
