package jes.subsystem.s;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 工作日历: 表 jes_work_days 中的日历
 */
@Service
public class WorkCalendarService {

	/**
	 * 子系统的工作日历: id 为 SSID_CALENDARID, name 为日历编号
	 */
	public List<Map<String, String>> getWorkCalendars(String ssId) {
		List<String> calendarIds = JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select distinct CALENDAR_ID from jes_work_days where SS_ID=? order by CALENDAR_ID", String.class, ssId);
		List<Map<String, String>> calendars = new ArrayList<Map<String, String>>();
		for (String calendarId : calendarIds) {
			Map<String, String> calendar = new HashMap<String, String>();
			calendar.put("id", ssId + "_" + calendarId);
			calendar.put("name", calendarId);
			calendars.add(calendar);
		}
		return calendars;
	}
}
