package jes.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.HashMap;
import java.util.Map;

/**
 * 日期工具: 数据日期统一输出为 yyyy-MM-dd, 读入时宽松接受 yyyy-M-d
 */
public class DateUtil {

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter DATE_LENIENT = DateTimeFormatter.ofPattern("uuuu-M-d").withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter DATE_TIME_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getNowTime() {
		return LocalDateTime.now().format(DATE_TIME);
	}

	/**
	 * 当前时间(含毫秒) yyyy-MM-dd HH:mm:ss.SSS
	 */
	public static String getNowTimeMillisecond() {
		return LocalDateTime.now().format(DATE_TIME_MS);
	}

	/**
	 * 今天 yyyy-MM-dd
	 */
	public static String getToday() {
		return formatDate(LocalDate.now());
	}

	/**
	 * 日期 date 加 n 天
	 */
	public static String getOffsetDay(int n, String date) {
		return formatDate(parseDate(date).plusDays(n));
	}

	/**
	 * 日期 date 加 n 天(同 getOffsetDay)
	 */
	public static String getNextOffsetDay(int n, String date) {
		return getOffsetDay(n, date);
	}

	/**
	 * 今天之前 n 天的日期
	 */
	public static String getOffsetDay(int n) {
		return formatDate(LocalDate.now().minusDays(n));
	}

	/**
	 * 数据日期的替换变量: date(yyyy-MM-dd), date1(yyyyMMdd), dateY(yyyy), dateM(MM), dateD(dd)
	 */
	public static Map<String, String> getDatadateVars(String date) {
		LocalDate d = parseDate(date);
		String y = String.format("%04d", d.getYear());
		String m = String.format("%02d", d.getMonthValue());
		String dd = String.format("%02d", d.getDayOfMonth());
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("date", y + "-" + m + "-" + dd);
		vars.put("date1", y + m + dd);
		vars.put("dateY", y);
		vars.put("dateM", m);
		vars.put("dateD", dd);
		return vars;
	}

	/**
	 * 日期输出为 yyyy-MM-dd
	 */
	public static String formatDate(LocalDate date) {
		return date.format(DATE);
	}

	/**
	 * 宽松读入日期 yyyy-M-d, 带时间部分时只取日期
	 */
	public static LocalDate parseDate(String date) {
		if (date == null) {
			throw new IllegalArgumentException("日期不能为空");
		}
		String s = date.trim();
		int blank = s.indexOf(' ');
		if (blank > 0) {
			s = s.substring(0, blank);
		}
		try {
			return LocalDate.parse(s, DATE_LENIENT);
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("日期格式不正确(应为yyyy-MM-dd):" + date, e);
		}
	}
}
