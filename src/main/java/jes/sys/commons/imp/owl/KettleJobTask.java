/*
 * Runs a Pentaho Kettle job file for one task and data date. Config info properties become Kettle
 * variables. The file path is built from the task's local directory record and its file name, both
 * date-converted, and a missing file throws before Kettle is touched. The job is loaded, given the
 * variables, started and waited on, and a non-zero exit status throws.
 */
package jes.sys.commons.imp.owl;

import java.util.Properties;
import java.util.Set;

import jes.sys.commons.owl.ExtactTask;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.sys.entity.owl.OwlTask;
import jes.sys.utils.owl.DateConvert;
import jes.sys.utils.owl.DirectoryTool;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.job.Job;
import org.pentaho.di.job.JobMeta;

public class KettleJobTask extends ExtactTask {
    final static Logger logger = Logger.getLogger(KettleJobTask.class);

    public void runCore(OwlRuntimeJob ortj, OwlTask owlTask) throws Throwable {
	String taskId = owlTask.getTaskId();

        owlTask.setFileName(owlTask.getFileName());//请勿修改

        String configInfo = owlTask.getConfigInfo();
        Variables kettleVar = new Variables();
        String dataDate=ortj.getDataDate();

        // With empty config info the job runs with no variables set.
        if(!StringUtil.isEmpty(configInfo)){
            //	读取环境变量
            Properties envpExt = getConfigProp(configInfo, dataDate);
            Set<String> keys = envpExt.stringPropertyNames();
            for (String key : keys) {
                kettleVar.setVariable(key, envpExt.getProperty(key));
            }

        }
        // The directory record is looked up by the task's local directory id and its real path is
        // date-converted before the file name is appended.
        String kettleFilePath = DateConvert.convertDate(ortj.getOwlFilePathMapper().selectByPrimaryKey(owlTask.getLocalDir()).getRealFilePath(), dataDate);
        String kettlePath = DirectoryTool.completePath(kettleFilePath, DateConvert.convertDate(owlTask.getFileName(), dataDate));
        if (!DirectoryTool.isLocalFileExists(kettlePath)) {
            throw new Exception("kettle文件"+kettlePath+"不存在");
        }
	//	初始化
	KettleEnvironment.init();

	// The job is read from the file path alone, with no repository.
	JobMeta jobMeta = new JobMeta(kettlePath, null);

	Job kettleJob = new Job(null, jobMeta);
	// The variables are copied before the parameters are activated and before start, so the
	// running job can resolve them.
	kettleJob.copyVariablesFrom( kettleVar );
	kettleJob.activateParameters();

	kettleJob.start();

	// Blocks the calling thread until the job ends, so the exit status read next is final.
	kettleJob.waitUntilFinished();

	Result result = kettleJob.getResult();

	if (result.getExitStatus() != 0)
	    throw new Exception("任务" + taskId + "带错误完成,ExitStatus:" + result.getExitStatus());
    }

}
