/*
 * Plugin callback contract for the end of an OWL task run, with one hook per outcome: run failure,
 * success and failed dependency check. Each hook gets the job id, task id and data date. The
 * failure hooks also get a ResultMsg reason, and the run-failure hook also gets the exception.
 */
package jes.sys.entity.owl;

import jes.pub.annotation.PluginDesc;
import jes.pub.model.ResultMsg;

@PluginDesc(name = "AfterTaskRun", desc = "在OWL任务执行之后执行") 
public interface AfterTaskRun {
	@PluginDesc(name = "afterFail", desc = "此方法在任务失败之后调用; 参数：jobId,taskId,dataDate,failReason,failInfo") 
	void afterFail(String jobId, String taskId, String dataDate, ResultMsg failReason, Exception failInfo);
	@PluginDesc(name = "afterSuccess", desc = "此方法在任务成功后调用;参数:jobId,taskId,dataDate") 
	void afterSuccess(String jobId, String taskId, String dataDate);
	@PluginDesc(name = "afterFailCheck", desc = "此方法在检查任务依赖失败后调用;参数：jobId,taskId,dataDate,failReason") 
	void afterFailCheck(String jobId, String taskId, String dataDate, ResultMsg failReason);
}
