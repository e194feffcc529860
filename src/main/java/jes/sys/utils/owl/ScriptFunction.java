/*
 * Static helpers for logging, creating and writing files, slicing strings, copying and listing
 * files, reaching a JdbcTemplate or a bean by name, and finding a period's first date. The private
 * constructor blocks instantiation, so every member is called statically. The four public write
 * methods all funnel into writeFileInner and differ only in charset and the append flag.
 */
package jes.sys.utils.owl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Stack;

import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.FileUtil;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 脚本可以使用的内部方法
 */
public class ScriptFunction {
	private static final Logger logger = Logger.getLogger(ScriptFunction.class);

	private ScriptFunction() {
	}

	public static void _log(String s) {
		logger.info(s);
	}

	/**
	 * 创建文件，缺失的父目录一并创建
	 * @param path
	 * @return 创建失败时返回 false
	 */
	public static boolean _makeFile(String path) {
		File file = new File(path);
		// Missing ancestors are pushed nearest first, so popping creates them outermost first; for
		// a/b/f.txt with no a, it pushes a/b then a and pops a then a/b.
		Stack<File> stackFile = new Stack<File>();
		File parent = file.getParentFile();
		while (parent != null && !parent.exists()) {
			stackFile.push(parent);
			parent = parent.getParentFile();
		}
		while (!stackFile.isEmpty()) {
			File f = stackFile.pop();
			// The result of mkdirs is not checked here.
			f.mkdirs();
		}
		// An existing file is left as it is and the method still returns true.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 追加写文件
	 * @param path
	 * @param charsetName
	 * @param content
	 * @throws Exception
	 */
	public static void _appendFile(String path, String charsetName,
			String content) throws Exception {
		writeFileInner(path, charsetName, content, true);
	}

	public static void _appendGbkFile(String path, String content) throws Exception {
		writeFileInner(path, "GBK", content, true);
	}
	/**
	 * 覆盖写文件
	 * @param path
	 * @param charsetName
	 * @param content
	 * @throws Exception
	 */
	public static void _writeFile(String path, String charsetName,
			String content) throws Exception {
		writeFileInner(path, charsetName, content, false);
	}

	public static void _writeGbkFile(String path ,String content) throws Exception {
		writeFileInner(path, "GBK", content , false);
	}
	private static void writeFileInner(String path, String charsetName,
			String content,boolean append)
			throws Exception {
		File file = new File(path);
		FileOutputStream fos = null;
		Writer writer = null;
		try {
			// With append true the content goes after the existing bytes; with false the file is
			// truncated first.
			fos = new FileOutputStream(file, append);
			writer = new OutputStreamWriter(fos, charsetName);
			writer.write(content);
			writer.flush();// 写出缓冲的内容, 出错时报给调用者
		} catch (Exception e) {
			// The same exception is rethrown after logging, so callers still see the failure.
			logger.warn("", e);
			throw e;
		} finally {
			// Close failures are swallowed so they cannot replace an exception already being
			// thrown.
			try {
				if (null != writer) {
					writer.close();
				}
			} catch (Exception e) {
			}
			try {
				if (null != fos) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * 截取字符串，下标越界时返回原串
	 * @param s
	 * @param start
	 * @param end
	 * @return
	 */
	public static String _section(String s, int start, int end) {
		// Any exception yields s unchanged; for example, _section("abc", 1, 5) returns "abc", and
		// a null s returns null.
		try {
			return s.substring(start, end);
		} catch (Exception e) {
			return s;
		}
	}

	public static String _section(String s, String split, int i) {
		// split is a regular expression, so a literal dot needs "\\."; an index past the last
		// piece throws rather than falling back.
		return s.split(split)[i];
	}
	/**
	 * 复制文件
	 * @param source
	 * @param target
	 */
	public static void _copy(String source, String target) {
		FileUtil.copy(source, target);
	}

	public static List<String> _listFiles(String path) {
		return FileUtil.listFiles(path);
	}

	public static JdbcTemplate _getJdbcTemplate() {
		return JdbcSupportDAO.getJdbcTemplate();
	}

	public static Object _getServiceBean(String beanName) {
		return JdbcSupportDAO.getServiceBean(beanName);
	}

	public static String _getStartDate(String type, String date) {
		return Frequence.getInstance(date,
				FrequenceType.getTypeByString(type))
				.getFirstDate(date);
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println(_getStartDate("M", "2015-11-05"));
	}

}
