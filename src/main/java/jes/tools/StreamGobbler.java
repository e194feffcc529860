package jes.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 读取外部进程输出流的线程: 每行按指定级别记日志, 并保留最多 maxChars 个字符供 getOut() 取用
 */
public class StreamGobbler extends Thread {
	private static final Logger logger = Logger.getLogger(StreamGobbler.class);

	/** getOut() 等待读完的最长毫秒数 */
	private static final long WAIT_MILLIS = 10000;

	private final InputStream in;
	private final int maxChars;
	private final Level level;
	private final Charset charset;
	private final StringBuilder out = new StringBuilder();

	/**
	 * @param in
	 *            要读取的流
	 * @param name
	 *            线程名, 也是日志中每行的前缀
	 * @param maxChars
	 *            保留的最多字符数
	 * @param level
	 *            日志级别, 如 INFO、WARN
	 * @param encoding
	 *            流的编码, null 时用系统默认编码
	 */
	public StreamGobbler(InputStream in, String name, int maxChars, String level, String encoding) {
		super(name);
		setDaemon(true);
		this.in = in;
		this.maxChars = maxChars;
		this.level = Level.toLevel(level, Level.INFO);
		this.charset = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
	}

	@Override
	public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset))) {
			String line;
			while ((line = reader.readLine()) != null) {
				logger.log(level, getName() + ">" + line);
				synchronized (out) {
					int room = maxChars - out.length();
					if (room > 0) {
						String s = line + "\n";
						out.append(s.length() > room ? s.substring(0, room) : s);
					}
				}
			}
		} catch (IOException e) {
			logger.warn(getName() + " 读取输出流出错", e);
		}
	}

	/**
	 * 已读到的输出(最多 maxChars 个字符); 会先等待流读完(最多10秒)
	 */
	public String getOut() {
		try {
			join(WAIT_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (out) {
			return out.toString();
		}
	}
}
