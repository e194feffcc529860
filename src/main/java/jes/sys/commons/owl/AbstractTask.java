/*
 * Declares the one run operation that the task types built by AbstractTaskFactory implement,
 * returning a ResultMsg.
 */
package jes.sys.commons.owl;

import jes.pub.model.ResultMsg;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.sys.entity.owl.OwlTask;

/**
 * 调度任务的规范操作
 * 注意是OWL_TASK
 *
 */
public interface AbstractTask {
    ResultMsg owlRunTask(OwlRuntimeJob owlRuntimeJob, OwlTask owlTask, boolean checkDepend);
}
