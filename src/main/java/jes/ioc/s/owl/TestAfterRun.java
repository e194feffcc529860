/*
 * Registers as a Spring service an AfterTaskRun implementation whose three callbacks, after a
 * failure, after a failed check and after success, all return without doing anything.
 */
package jes.ioc.s.owl;

import jes.pub.model.ResultMsg;
import jes.sys.entity.owl.AfterTaskRun;

import org.springframework.stereotype.Service;

@Service
public class TestAfterRun implements AfterTaskRun {

	@Override
	public void afterFail(String taskId, String taskInsId, String fileDate, ResultMsg failTask, Exception e) {
	}

	@Override
	public void afterFailCheck(String taskId, String taskInsId, String fileDate, ResultMsg failTask) {
	}

	@Override
	public void afterSuccess(String taskId, String taskInsId, String fileDate) {
	}


}
