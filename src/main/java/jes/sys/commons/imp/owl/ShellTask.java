/*
 * Runs a batch or shell file from the task's local directory and fails when it exits non-zero. The
 * file name field holds the command line: whitespace is collapsed, the text is date-converted and
 * split on spaces, and the first token is resolved against the directory. Config keys starting
 * with "envp." become environment variables, a default PATH is added when none is given, and the
 * rest of the process environment is appended; "sys.encoding" sets the charset used to read
 * output. Two StreamGobbler threads drain stdout and stderr while the method waits.
 */
package jes.sys.commons.imp.owl;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jes.sys.commons.owl.ExtactTask;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.sys.entity.owl.OwlTask;
import jes.sys.utils.owl.DateConvert;
import jes.sys.utils.owl.DirectoryTool;
import jes.tools.StreamGobbler;
import jes.utils.StringUtil;

public class ShellTask extends ExtactTask {

    public void runCore(OwlRuntimeJob ortj, OwlTask owlTask) throws Throwable {
		String rtnPath = getEnvPath();
	
		String dataDate=ortj.getDataDate();
    	// 为脚本命令添加参数
		String[] commandarray = DateConvert.convertDate(owlTask.getFileName().trim().replaceAll("\\s+", " "),dataDate).split(" ");
		//readEnvp	读取环境变量
		String envpProp = owlTask.getConfigInfo();

		String[] envp = new String[] { "PATH=" + rtnPath };
		String sysEncode="GBK";
		Properties envpExt =null;
		if(!StringUtil.isEmpty(envpProp)){

		//	读取环境变量
		 envpExt =  getConfigProp(envpProp, dataDate);

		Set<String> keys = envpExt.stringPropertyNames();
		List<String> lstEnvp = new LinkedList<String>();
		boolean existPATH = false;
		for (String key : keys) {
			// For example "envp.JAVA_HOME=/opt/jdk" adds "JAVA_HOME=/opt/jdk"; keys without the
			// prefix never reach the environment.
			if (key.startsWith("envp.")) {

				String envName = key.substring("envp.".length());
				lstEnvp.add(envName + "=" + envpExt.getProperty(key));

				if (envName.equalsIgnoreCase("PATH"))
					existPATH = true;

			}
		}

		// The PATH check ignores case, so "envp.Path" also stops the default PATH from being
		// added.
		if (!existPATH)
			lstEnvp.add("PATH=" + rtnPath);

		// add system env
		for (String key : System.getenv().keySet()) {

			// A system variable is skipped only when a key matching "envp." plus its exact name
			// exists.
			if(!envpExt.keySet().contains("envp." + key)){
				lstEnvp.add(key + "=" + System.getenv(key));
			}
			
		}

		envp = lstEnvp.toArray(new String[lstEnvp.size()]);
		sysEncode=envpExt.getProperty("sys.encoding", sysEncode);

	}// readEnvp end

    		String shellFileName = DateConvert.convertDate(ortj.getOwlFilePathMapper().selectByPrimaryKey(owlTask.getLocalDir()).getRealFilePath(), dataDate);
    		shellFileName = DirectoryTool.completePath(shellFileName, commandarray[0]);
    		if(StringUtil.isEmpty(commandarray[0]))
    			throw new Exception("请填写批处理文件,环境变量："+StringUtil.jsonFromObject(envp));
    		if(!DirectoryTool.isLocalFileExists(shellFileName))
    				throw new Exception("批处理文件"+shellFileName+"不存在");
    		commandarray[0]=shellFileName;

    		File dir=null;
    		Process proc=null;
    		// The script's own directory becomes the working directory, but only in the branch
    		// that passes envp; the other branch keeps the JVM's directory and environment.
    		dir = new File(shellFileName).getParentFile();

    		// 未配置环境变量（或仅配置了编码）时使用默认环境执行
    		if(envpExt==null || envpExt.size()==0 || (envpExt.size()==1 && envpExt.getProperty("sys.encoding")!=null))
         		proc = Runtime.getRuntime().exec(commandarray);
         		else
    		proc = Runtime.getRuntime().exec(commandarray, envp, dir);

    		// Both streams are read on their own threads so the child process does not stall on a
    		// full pipe before waitFor returns.
    		StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "owlShellTask-ERROR[" + owlTask.getTaskId() + "]",2000,"WARN",sysEncode);
    		StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "owlShellTask[" + owlTask.getTaskId() + "]",2000,"INFO",sysEncode);

    		errorGobbler.start();
    		outputGobbler.start();

    		int i = proc.waitFor();
    		if (0 != i) {
        		String out = errorGobbler.getOut();
        		// When the error text is shorter than 5 characters, for example empty, the
        		// standard output is reported instead.
        		if (out.length() < 5) {
            		out = outputGobbler.getOut();
        		}
        		throw new Exception("执行批处理脚本失败:\n" + out);
    		}
	}

	/**
	 * Tries PATH, Path and path in that order and falls back to the JVM's working directory when
	 * none is set.
	 */
	private String getEnvPath(){

	    	String rtnPath=System.getenv("PATH");
	    		if(rtnPath==null)rtnPath=System.getenv("Path");
	    		if(rtnPath==null)rtnPath=System.getenv("path");
	    		if(rtnPath==null)rtnPath=System.getProperty("user.dir");
	    		return rtnPath;
		}


}
