/*
 * Declares one check that returns a ScheduledTaskResult and may throw any Throwable.
 */
package jes.sys.commons.owl;

import jes.pub.runtime.ScheduledTaskResult;

/**
 * 校验 switch
 *
 */
public interface CheckFlag {
    ScheduledTaskResult isfindCheckFlag() throws Throwable;
}
