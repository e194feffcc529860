package jes.tools.frequence;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import jes.utils.DateUtil;

/**
 * 某频度下的一个期间(如 2024年3月、2024年第1季); 期间的数据日期为其最后一天。
 * 周从周一到周日, 半年为1-6月、7-12月。日期输出为 yyyy-MM-dd
 */
public class Frequence {

	private final FrequenceType type;
	/** 期间第一天 */
	private final LocalDate first;

	private Frequence(FrequenceType type, LocalDate first) {
		this.type = type;
		this.first = first;
	}

	/**
	 * 包含日期 date 的期间; type 为 null 时返回 null
	 */
	public static Frequence getInstance(String date, FrequenceType type) {
		if (type == null) {
			return null;
		}
		return new Frequence(type, firstOf(type, DateUtil.parseDate(date)));
	}

	/**
	 * 开始、结束日期之间(含两端)的全部数据日期, 按日期升序
	 * 
	 * @param freq
	 *            频度代码 D/W/M/Q/H/Y
	 */
	public static List<String> getAllDataDate(String startDate, String endDate, String freq) {
		FrequenceType type = FrequenceType.getTypeByString(freq);
		if (type == null) {
			throw new IllegalArgumentException("不支持的频度:" + freq);
		}
		LocalDate start = DateUtil.parseDate(startDate);
		LocalDate end = DateUtil.parseDate(endDate);
		List<String> dates = new ArrayList<String>();
		Frequence f = new Frequence(type, firstOf(type, start));
		while (!f.last().isAfter(end)) {
			if (!f.last().isBefore(start)) {
				dates.add(f.getDataDate());
			}
			f = f.next(1);
		}
		return dates;
	}

	/**
	 * 期间的数据日期(最后一天)
	 */
	public String getDataDate() {
		return DateUtil.formatDate(last());
	}

	/**
	 * 本频度下包含日期 date 的期间的第一天
	 */
	public String getFirstDate(String date) {
		return DateUtil.formatDate(firstOf(type, DateUtil.parseDate(date)));
	}

	/**
	 * 上一期间
	 */
	public Frequence prev() {
		return prev(1);
	}

	/**
	 * 前第 n 个期间(n 为 0 时为本期间)
	 */
	public Frequence prev(int n) {
		return next(-n);
	}

	/**
	 * 后第 n 个期间(n 为 0 时为本期间)
	 */
	public Frequence next(int n) {
		LocalDate d;
		switch (type) {
		case D:
			d = first.plusDays(n);
			break;
		case W:
			d = first.plusWeeks(n);
			break;
		case M:
			d = first.plusMonths(n);
			break;
		case Q:
			d = first.plusMonths(3L * n);
			break;
		case H:
			d = first.plusMonths(6L * n);
			break;
		default:
			d = first.plusYears(n);
			break;
		}
		return new Frequence(type, d);
	}

	/**
	 * 期间最后一天
	 */
	private LocalDate last() {
		return next(1).first.minusDays(1);
	}

	/**
	 * 包含 date 的期间的第一天
	 */
	private static LocalDate firstOf(FrequenceType type, LocalDate date) {
		switch (type) {
		case D:
			return date;
		case W:
			return date.minusDays(date.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue());
		case M:
			return date.withDayOfMonth(1);
		case Q:
			return date.withMonth((date.getMonthValue() - 1) / 3 * 3 + 1).withDayOfMonth(1);
		case H:
			return date.withMonth(date.getMonthValue() <= 6 ? 1 : 7).withDayOfMonth(1);
		default:
			return date.withDayOfYear(1);
		}
	}
}
