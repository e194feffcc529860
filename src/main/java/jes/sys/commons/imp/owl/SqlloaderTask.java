/*
 * Loads data with Oracle SQL*Loader for one task. The task's config info is copied line by line
 * into a new control file named "owl" plus the current milliseconds with a ".ctl" extension,
 * placed in the task's date-converted local directory. The file name field holds the sqlldr
 * arguments, and one part wrapped in '#' is decrypted with DESEncrypter before it is substituted
 * back. Target data is cleared through ClearDBTool, then sqlldr runs with control= pointing at the
 * new file, and a non-zero exit throws.
 */
package jes.sys.commons.imp.owl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

import jes.sys.commons.owl.ExtactTask;
import jes.sys.entity.owl.OwlFilePath;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.sys.entity.owl.OwlTask;
import jes.sys.utils.owl.ClearDBTool;
import jes.sys.utils.owl.DateConvert;
import jes.sys.utils.owl.DirectoryTool;
import jes.tools.StreamGobbler;
import jes.utils.third.DESEncrypter;

import org.apache.log4j.Logger;

public class SqlloaderTask extends ExtactTask {

    private static final Logger logger = Logger.getLogger(SqlloaderTask.class);

    public void runCore(OwlRuntimeJob ortj, OwlTask owlTask) throws Throwable {
	StringReader stringReader = null;
	BufferedReader bufferedReader = null;
	BufferedWriter bw = null;
	try {
	    String configInfo = owlTask.getConfigInfo();
	    OwlFilePath filePath = ortj.getOwlFilePathMapper().selectByPrimaryKey(owlTask.getLocalDir());
	    String sqlldrScript = "owl" + System.currentTimeMillis() + ".ctl";
	    String ctlFilePath = DirectoryTool.completePath(DateConvert.convertDate(filePath.getRealFilePath(), ortj.getDataDate()), sqlldrScript);
	    File targetFile = new File(ctlFilePath);
	    if (!targetFile.exists()) {
		targetFile.createNewFile();
	    }
	    // 在临时文件中拷贝配置信息加入ctlfile中
	    stringReader = new StringReader(configInfo);
	    bufferedReader = new BufferedReader(stringReader);
	    bw = new BufferedWriter(new FileWriter(targetFile));
	    String line = null;
	    // Each line is written with a CRLF ending and flushed at once, so the control file is
	    // complete on disk before sqlldr starts.
	    while ((line = bufferedReader.readLine()) != null) {
		bw.write(line);
		bw.write("\r\n");
		bw.flush();
	    }

	    // 文件名中以#包围的部分为加密串，解密后替换
	    String pswStr = owlTask.getFileName();
	    // For "userid=u/#XYZ#@db" the encrypted part is "XYZ"; the text needs at least two '#'
	    // characters, otherwise substring throws.
	    String psstr = pswStr.substring(pswStr.indexOf("#") + 1, pswStr.indexOf("#", pswStr.indexOf("#") + 1));
	    String sqlldrArgs = pswStr.replace("#" + psstr + "#", DESEncrypter.decrypt(psstr));
	    Runtime rt = Runtime.getRuntime();
	    // 清理目标表在SQLLOADER之前
	    if (ClearDBTool.exClearDB(owlTask.getClearDataSql(), ortj.getJdbcSupportDAO(), ortj.getDataDate()))
		logger.info("清理目标表:" + owlTask.getTargetTable() + "成功");
	    // Runtime.exec(String) splits the command on whitespace, so no single argument can contain
	    // a space.
	    Process process = rt.exec("sqlldr " + DirectoryTool.changeSeparator(sqlldrArgs) + " control=" + ctlFilePath);
	    StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "owlShellTask-ERROR[" + owlTask.getTaskId() + "]", 2000, "WARN", null);
	    StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "owlShellTask[" + owlTask.getTaskId() + "]", 2000, "INFO", null);
	    errorGobbler.start();
	    outputGobbler.start();
	    // Closing the writer again in finally has no further effect once it is closed here.
	    bw.close();
	    int i = process.waitFor();
	    if (0 != i)
		throw new Exception("SQLLOADER抽取数据失败");

	} finally {
	    if (stringReader != null) {
		stringReader.close();
	    }
	    if (bufferedReader != null) {
		bufferedReader.close();
	    }
	    if (bw != null) {
		bw.close();
	    }
	}
    }

}
