/*
 * Maps a task-type string to a new AbstractTask implementation. Callers can then run any task type
 * through owlRunTask without knowing its concrete class.
 */
package jes.sys.commons.owl;

import jes.pub.runtime.JesDebugException;
import jes.sys.commons.imp.owl.DBExtractTask;
import jes.sys.commons.imp.owl.DjobOwlJobTask;
import jes.sys.commons.imp.owl.ExcelExtractTask;
import jes.sys.commons.imp.owl.FileExtractTask;
import jes.sys.commons.imp.owl.FtpTask;
import jes.sys.commons.imp.owl.JavaTask;
import jes.sys.commons.imp.owl.KettleJobTask;
import jes.sys.commons.imp.owl.ShellTask;
import jes.sys.commons.imp.owl.SqlloaderTask;
import jes.sys.commons.imp.owl.StoreProcedureTask;

public class AbstractTaskFactory {

    /**
     * Each call returns a fresh instance. Matching ignores case, so "SHELL" and "shell" both yield
     * a ShellTask. A null taskType throws NullPointerException at the first comparison, not the
     * JesDebugException below.
     */
    public static AbstractTask createTask(String taskType) {
        // The branches are tested in order, and the type strings are all distinct, so at most one
        // matches. Any unlisted string falls through to the final throw.
        if (taskType.equalsIgnoreCase("FILE"))
            return new FileExtractTask();
        else if (taskType.equalsIgnoreCase("DB"))
            return new DBExtractTask();
        else if (taskType.equalsIgnoreCase("shell"))
            return new ShellTask();
        else if (taskType.equalsIgnoreCase("SQLLDR"))
            return new SqlloaderTask();
        else if (taskType.equalsIgnoreCase("SP"))
            return new StoreProcedureTask();
        else if (taskType.equalsIgnoreCase("java"))
            return new JavaTask();
        else if (taskType.equalsIgnoreCase("Excel"))
            return new ExcelExtractTask();
        else if (taskType.equalsIgnoreCase("KettleJob"))
            return new KettleJobTask();
        else if (taskType.equalsIgnoreCase("djob"))
            return new DjobOwlJobTask();
        else if (taskType.equalsIgnoreCase("LFF"))
            return new FtpTask();
        else
            throw new JesDebugException("不存在的OWL-TASK_TYPE:" + taskType);
    }
}
