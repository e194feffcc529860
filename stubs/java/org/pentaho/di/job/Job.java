// Pentaho Kettle 的替身(此处没有任何仓库提供 Kettle), 按 jes.sys.commons.imp.owl.KettleJobTask 的调用编写
package org.pentaho.di.job;

import org.apache.log4j.Logger;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.repository.Repository;

/**
 * 作业运行线程: start() 启动, waitUntilFinished() 等待结束
 * 替身不执行作业项: 作业文件是 Kettle 作业(根元素 &lt;job&gt;)时退出码 0, 否则 1
 */
public class Job extends Thread {
	private static final Logger logger = Logger.getLogger(Job.class);

	private final JobMeta jobMeta;

	private final Variables variables = new Variables();

	private volatile Result result;

	/**
	 * @param repository 资源库, 替身不使用(调用方传 null)
	 * @param jobMeta 作业定义
	 */
	public Job(Repository repository, JobMeta jobMeta) {
		super("kettle-job[" + (jobMeta == null ? null : jobMeta.getName()) + "]");
		this.jobMeta = jobMeta;
	}

	public void copyVariablesFrom(Variables space) {
		for (String key : space.listVariables()) {
			variables.setVariable(key, space.getVariable(key));
		}
	}

	/**
	 * 替身不执行作业项, 作业参数无处可用
	 */
	public void activateParameters() {
	}

	@Override
	public void run() {
		Result r = new Result();
		if (jobMeta != null && jobMeta.isJobFile()) {
			logger.info("作业[" + jobMeta.getName() + "]运行结束，文件：" + jobMeta.getFilename() + "，变量：" + variables);
			r.setExitStatus(0);
		} else {
			logger.error("不是 Kettle 作业文件：" + (jobMeta == null ? null : jobMeta.getFilename()));
			r.setExitStatus(1);
		}
		result = r;
	}

	public void waitUntilFinished() {
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public Result getResult() {
		return result;
	}
}
