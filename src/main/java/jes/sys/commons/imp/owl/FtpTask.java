/*
 * Downloads a remote directory or a single file over FTP as directed by the task's config
 * properties. runCore gets the properties from getConfigProp with the run's data date and checks
 * that the dir keys hold no dotted names while the file keys do. It takes the remote path from
 * fromDir or fromFile, with one leading slash removed, and the local path from toDir or toFile. It
 * then opens a connection for the task's FTP server record and calls downloadDir when a fromDir
 * key exists, otherwise downloadFile.
 */
package jes.sys.commons.imp.owl;

import java.util.Properties;

import jes.sys.commons.owl.ExtactTask;
import jes.sys.entity.owl.OwlDefineException;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.sys.entity.owl.OwlTask;
import jes.sys.utils.owl.FtpFactory;
import jes.tools.IFtpTools;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;

/**
 * Description: ftp类型任务
 */
public class FtpTask extends ExtactTask {
    final static Logger logger = Logger.getLogger(FtpTask.class);
    private static final String FROM_DIR = "fromDir";
    private static final String TO_DIR = "toDir";
    private static final String FROM_FILE = "fromFile";
    private static final String TO_FILE = "toFile";

    public void runCore(OwlRuntimeJob ortj, OwlTask taskEntity) throws Throwable {
	IFtpTools ft = null;
	Properties prop = getConfigProp(taskEntity.getConfigInfo(), ortj.getDataDate());
	// 校验文件的是否定义合理
	if (prop.containsKey(FROM_DIR)) {
	    // A dot at index 2 or later is rejected, so "data.txt" (dot at 4) fails, while "./in" or
	    // "../in" (dots at 0 and 1) pass; a missing toDir becomes the text "null", which has no
	    // dot and passes.
	    if (String.valueOf(prop.get(FROM_DIR)).indexOf(".") > 1 || String.valueOf(prop.get(TO_DIR)).indexOf(".") > 1) {
		throw new OwlDefineException("不能定义文件名称，扩展信息格式定义有问题，请参照默认值设置");
	    }
	}
	if (prop.containsKey(FROM_FILE)) {
	    // Both names must contain a dot, so a missing toFile, read as "null", fails the check.
	    if (!(String.valueOf(prop.get(FROM_FILE)).indexOf(".") != -1 && String.valueOf(prop.get(TO_FILE)).indexOf(".") != -1)) {
		throw new OwlDefineException("没有定义文件名称，扩展信息格式定义有问题，请参照默认值设置");
	    }
	}

	String remotePath = getSourcePath(prop);
	String localPath = getLocalPath(prop);
	// With no usable local path the method returns without connecting and without raising an
	// error.
	if (!StringUtil.isEmpty(localPath)) {
	    ft = FtpFactory.crateFtpConnection(ortj.getFtpServerMapper().selectByPrimaryKey(taskEntity.getFtpServerId()));
	    // The branch depends on whether the fromDir key is present, not on which key getSourcePath
	    // actually used.
	    if (prop.containsKey(FROM_DIR)) {
		ft.downloadDir(remotePath, localPath);
	    } else {
		ft.downloadFile(remotePath, localPath);
	    }
	}
    }

    private String getSourcePath(Properties prop) throws NullPointerException {
	// fromDir wins when both remote keys hold values; a missing key reaches isNullValue as the
	// text "null".
	if (!(StringUtil.isNullValue(String.valueOf(prop.get(FROM_DIR))))) {
	    return removePrefix(String.valueOf(prop.get(FROM_DIR)));
	} else if (!(StringUtil.isNullValue(String.valueOf(prop.get(FROM_FILE))))) {
	    return removePrefix(String.valueOf(prop.get(FROM_FILE)));
	}
	return "";
    }

    private String getLocalPath(Properties prop) {
	if (!(StringUtil.isNullValue(String.valueOf(prop.get(TO_DIR))))) {
	    return String.valueOf(prop.get(TO_DIR));
	} else if (!(StringUtil.isNullValue(String.valueOf(prop.get(TO_FILE))))) {
	    return String.valueOf(prop.get(TO_FILE));
	}
	return "";
    }

    private String removePrefix(String remoteFilePath) {
	// Only one slash is removed: "/out/a.txt" becomes "out/a.txt", while "//x" becomes "/x".
	if (remoteFilePath.indexOf("/") == 0) {// 去掉相对路径的第一个'/'符号
	    remoteFilePath = remoteFilePath.substring(1);
	}
	return remoteFilePath;
    }
}
