/*
 * Runs an MVEL script held in the task's config info and fails the task when the script returns
 * false. A static block registers every public ScriptFunction method whose name starts with "_" as
 * a script function, without the underscore, in a shared ParserContext. Each run copies those
 * imports into a fresh context, compiles the date-converted script, and executes it against
 * variables built from the target table field, or against an empty map. test, test2 and main are
 * standalone: main starts 1000 threads that each call test, which runs test2 for ten counted
 * executions.
 */
package jes.sys.commons.imp.owl;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import jes.pub.runtime.LoginManager;
import jes.sys.commons.owl.ExtactTask;
import jes.sys.entity.owl.OwlRuntimeJob;
import jes.sys.entity.owl.OwlTask;
import jes.sys.exception.owl.OwlTaskRuntimeException;
import jes.sys.utils.owl.DateConvert;
import jes.sys.utils.owl.ScriptFunction;
import jes.utils.MapUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.mvel2.optimizers.OptimizerFactory;

/**
 * 此Task中，每次执行MVEL脚本均需要重新编译代码块。
 */
@SuppressWarnings({ "unchecked", "unused" })
public class JavaTask extends ExtactTask {
	private static final Logger logger = Logger.getLogger(JavaTask.class);

	// Holds only the imports added in the static block, and runCore only reads them, so threads
	// share it without writing to it.
	private static ParserContext parserContext = new ParserContext();

	static {
		// This is a global MVEL setting, so it applies to all MVEL compilation in the process, not
		// only to this class.
		OptimizerFactory.setDefaultOptimizer("reflective");
		// Add Import and function for mvel script.
		for (Method m : ScriptFunction.class.getMethods()) {
			// using '_' prefix.Such as:
			// Java function ScriptFunction._Xxx() => mvel_function: Xxx()
			if (m.getName().startsWith("_"))
				parserContext.addImport(m.getName().substring(1), m);
		}
	}

	public void runCore(OwlRuntimeJob ortj, OwlTask owlTask) throws Throwable {

		if (logger.isDebugEnabled())
			logger.debug("runCore(OwlRuntimeJob, OwlTask) 开始java脚本任务" + "-taskId=" + owlTask.getTaskId() + "@" + ortj.getDataDate());

		String targetTable = owlTask.getTargetTable();
		// The target table field is reused as the source of the script's input variables after
		// date conversion.
		if (!StringUtil.isEmpty(targetTable)) {
			targetTable = DateConvert.convertDate(targetTable, ortj.getDataDate());
		}

		Map inputVars = null;
		if (!StringUtil.isEmpty(targetTable)) {
			inputVars = MapUtil.arrayToMap(targetTable);
		}

		String bodyConfigInfo = DateConvert.convertDate(owlTask.getConfigInfo(), ortj.getDataDate());

		if (logger.isDebugEnabled())
			logger.debug("runCore(OwlRuntimeJob, OwlTask) 编译java脚本任务" + "-taskId=" + owlTask.getTaskId() + "@" + ortj.getDataDate());

		// 每次编译用新的上下文(只带 ScriptFunction 的函数), 脚本声明的变量不留给其他脚本
		Serializable serScript = MVEL.compileExpression(bodyConfigInfo, new ParserContext(parserContext.getImports(), null, null));

		if (logger.isDebugEnabled())
			logger.debug("runCore(OwlRuntimeJob, OwlTask) 准备执行java脚本任务" + "-taskId=" + owlTask.getTaskId() + "@" + ortj.getDataDate());

		Object rev = null;
		// Without input variables the script gets a new empty map, so anything it assigns is
		// dropped after the run.
		if (inputVars != null)
			rev = MVEL.executeExpression(serScript, inputVars);
		else
			rev = MVEL.executeExpression(serScript, new HashMap());

		if (logger.isDebugEnabled())
			logger.debug("runCore(OwlRuntimeJob, OwlTask) 执行java脚本任务完成" + "-taskId=" + owlTask.getTaskId() + "@" + ortj.getDataDate() + ";返回值:" + rev);

		// The message is recorded before the false check, so a failing script still leaves
		// "返回值:false" on the login.
		if (rev != null)
			LoginManager.getLogin().setAttribute("owl.exctractTask.exmsg", "返回值:" + rev);

		// 如果返回值为false，则任务为失败状态
		if ("false".equals(rev) || Boolean.FALSE.equals(rev)) {
			throw new OwlTaskRuntimeException(owlTask.getTaskId(), ortj.getDataDate(), "java脚本任务[" + owlTask.getTaskId() + "]没有成功.");
		}

	}

	// Registers test2 as a script function under the same name and runs it through MVEL.
	public static void test() {
		ParserContext pc = new ParserContext();
		try {
			Method m = JavaTask.class.getMethod("test2");
			pc.addImport("test2", m);
		} catch (SecurityException | NoSuchMethodException e) {
			System.out.println("test2异常");
		}

		String expression = "test2()";
		Serializable serScript = MVEL.compileExpression(expression, pc);

		MVEL.executeExpression(serScript);

	}

	public static void test2() {
		// Each execution sleeps 10 ms and then prints the thread name and the current time.
		String expression = "Thread.sleep(10);System.out.println(Thread.currentThread().getName()+ \"--\" +System.currentTimeMillis());";
		Serializable cs = MVEL.compileExpression(expression);

		for (int i = 1; i <= 10; i++) {
			MVEL.executeExpression(cs);
			count.incrementAndGet();
			Thread.yield();
		}
	}

	// Counts test2 executions across all threads; 1000 threads with ten executions each give 10000
	// when every thread finishes.
	static AtomicLong count = new AtomicLong(0);

	public static void main(String[] args) throws SecurityException, NoSuchMethodException, InterruptedException {

		for (int i = 0; i < 1000; i++) {
			Thread t = new Thread(new Runnable() {
				public void run() {

					ParserContext pc = new ParserContext();
					try {
						Method m = JavaTask.class.getMethod("test");
						pc.addImport("test", m);
					} catch (SecurityException | NoSuchMethodException e) {
						System.out.println("test异常");
					}

					String expression = "test()";
					Serializable cs = MVEL.compileExpression(expression, pc);

					MVEL.executeExpression(cs);
				}
			});
			t.setName("T" + i);
			t.start();
		}

		// The threads are not joined, so the count printed after 10 s can be lower than 10000 if
		// some threads are still running.
		Thread.sleep(10000);
		System.out.println("Count:" + count.get());
	}

}
