/*
 * Serves the job calendar page and its data. The page handler renders a template, and the id
 * handler lists every job id. The query handler builds job run entries for one job, one data date
 * or one planned begin time. It combines job definitions and their frequencies from the calendar
 * service with the existing run logs. A computed period is marked as run when a log with the same
 * job id and data date exists. It then returns one page of the list with the total count. All date
 * comparisons are string comparisons, so every date must share one fixed-width format.
 */
package jes.ioc.web.c.owl;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.ioc.s.owl.OwlJobCalendarService;
import jes.sys.entity.owl.OwlJob;
import jes.sys.entity.owl.OwlJobLogger;
import jes.sys.utils.owl.ComparatorJobLogger;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.utils.DateUtil;
import jes.utils.TextTemplateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class OwlJobCalendarController {
	@Autowired
	private OwlJobCalendarService calendarService;
	
	@RequestMapping(value = "owlJobCalendar.do", params = { "f=OWL.0107" })
	public String forOwlJobCalendar(ModelMap model) {
		model.put("", "");
		// Renders the calendar template with no variables into the content attribute that goes
		// with the nojsp view.
		model.put("content", TextTemplateUtil.mergingByClassPath("vm/owl/owlJobCalendar.vm", null));
		return "nojsp";
	}
	
	@ResponseBody
	@RequestMapping(value = "getAlljobIds.ajax", params ={"f=OWL.0107.list"})
	public List<Map<String, String>> getAlljobIds(){
		List<String> jobIds = calendarService.getAlljobIds();
		// Wraps each id in a one-entry map under the key jobId, so the client gets a list of
		// objects rather than bare strings; an empty id list gives an empty result.
		List<Map<String, String>> list = new LinkedList<Map<String, String>>();
		for (String jobId : jobIds) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("jobId", jobId);
			list.add(map);
		}
		return list;
	}
	
	@ResponseBody
	@RequestMapping(value = "queryOwlJobCalendar.ajax", params = { "f=OWL.0107.query" })
	public Object queryOwlJobCalendar(@RequestParam("start") int start,
			@RequestParam("limit") int limit,
			@RequestParam("beforeScope") String beforeScope,
			@RequestParam("behindScope") String behindScope,
			@RequestParam("queryType") String queryType,
			@RequestParam("condition") String condition) {
		List<OwlJobLogger> list = new LinkedList<OwlJobLogger>();
		// The field name is the text between the first dot and the first colon, so queryType must
		// contain both: a value like x.JOB_ID:y yields JOB_ID, and a value without them makes
		// substring throw.
		String queryField = queryType.substring(queryType.indexOf(".") + 1, queryType.indexOf(":"));
		// Loaded once and reused by every branch below to tell which computed periods already have
		// a run log.
		List<OwlJobLogger> jobLoggers = calendarService.queryJobLogger(queryType, condition);
		if("JOB_ID".equals(queryField)){
			OwlJob job = calendarService.selectByPrimaryKey(condition);
			// Nothing is built when the job is missing or its frequency string maps to no type, so
			// the result stays empty.
			if(job != null && FrequenceType.getTypeByString(job.getJobFreq()) != null){
				FrequenceType type = FrequenceType.getTypeByString(job.getJobFreq());
				Frequence f = Frequence.getInstance(DateUtil.getToday(), type);
				// Walks back from today's period one step per pass, starting at offset 0. It stops
				// at the first data date earlier than beforeScope. Each kept period gets a planned
				// begin time computed from its data date and -dayOffset.
				for(int i=0, j=0;;i++){
					Frequence frequence = f.prev(j++);
					if(beforeScope.compareTo(frequence.getDataDate()) <= 0){
						OwlJobLogger owlJobLogger = new OwlJobLogger();
						owlJobLogger.setJobId(job.getJobId());
						owlJobLogger.setDataDate(frequence.getDataDate());
						owlJobLogger.setPreBeginTime(DateUtil.getOffsetDay(-job.getDayOffset(), frequence.getDataDate()));
						owlJobLogger.setIsRun("<div style='color:red'>未运行</div>");
						// When several logs match, the last one wins for begin time and run
						// status.
						for (OwlJobLogger logger : jobLoggers) {
							if(logger.getJobId().equals(job.getJobId()) && logger.getDataDate().equals(frequence.getDataDate())){
								//已经运行
								owlJobLogger.setBeginTime(logger.getBeginTime());
								owlJobLogger.setIsRun("<div style='color:green'>已运行</div>");
								owlJobLogger.setRunStatus((logger.getRunStatus()));
							}
						}
						list.add(owlJobLogger);
					}else{
						break;
					}
				}
				// Starts at offset 1, since the backward walk already used offset 0, and stops
				// after the last data date not later than behindScope; these periods are never
				// checked against the logs and get the plain not-run text.
				for(int i=0, j=1;;i++){
					Frequence frequence = f.next(j++);
					if(behindScope.compareTo(frequence.getDataDate()) >= 0){
						OwlJobLogger owlJobLogger = new OwlJobLogger();
						owlJobLogger.setJobId(job.getJobId());
						owlJobLogger.setDataDate(frequence.getDataDate());
						owlJobLogger.setPreBeginTime(DateUtil.getOffsetDay(-job.getDayOffset(), frequence.getDataDate()));
						owlJobLogger.setIsRun("未运行");
						list.add(owlJobLogger);
					}else{
						break;
					}
				}
				// The backward and forward walks append in opposite directions, so the list is put
				// in the comparator's order here; the other branches keep the order in which jobs
				// were visited.
				Collections.sort(list,new ComparatorJobLogger());
			}
		}else if("DATA_DATE".equals(queryField)){
			// Checks every job for a period whose data date equals condition; a job whose
			// frequency yields no Frequence is skipped.
			List<OwlJob> queryJobCalendar = calendarService.getAllJob();
			OUTER:for (OwlJob owlJob : queryJobCalendar) {
				FrequenceType type = FrequenceType.getTypeByString(owlJob.getJobFreq());
				Frequence f = Frequence.getInstance(DateUtil.getToday(), type);
				if(f == null)
					continue;
				for(int i=0, j=0;;i++){
					Frequence frequence = f.prev(j++);
					// Once the backward walk drops below condition without an exact hit, only a
					// later period can match. The forward walk from offset 1 then adds a plain
					// not-run entry on an exact match. It moves to the next job at the first later
					// date.
					if(condition.compareTo(frequence.getDataDate()) > 0){
						for(int m=0, n=1;;m++){
							Frequence nextFrequence = f.next(n++);
							if(condition.compareTo(nextFrequence.getDataDate()) < 0){
								continue OUTER;
							}else if(condition.equals(nextFrequence.getDataDate())){
								OwlJobLogger owlJobLogger = new OwlJobLogger();
								owlJobLogger.setJobId(owlJob.getJobId());
								owlJobLogger.setDataDate(nextFrequence.getDataDate());
								owlJobLogger.setPreBeginTime(DateUtil.getOffsetDay(-owlJob.getDayOffset(), nextFrequence.getDataDate()));
								owlJobLogger.setIsRun("未运行");
								list.add(owlJobLogger);
							}
						}
					}else if(condition.equals(frequence.getDataDate())){
						OwlJobLogger owlJobLogger = new OwlJobLogger();
						owlJobLogger.setJobId(owlJob.getJobId());
						owlJobLogger.setDataDate(frequence.getDataDate());
						owlJobLogger.setPreBeginTime(DateUtil.getOffsetDay(-owlJob.getDayOffset(), frequence.getDataDate()));
						owlJobLogger.setIsRun("<div style='color:red'>未运行</div>");
						for (OwlJobLogger logger : jobLoggers) {
							if(logger.getJobId().equals(owlJob.getJobId()) && logger.getDataDate().equals(frequence.getDataDate())){
								owlJobLogger.setBeginTime(logger.getBeginTime());
								owlJobLogger.setIsRun("<div style='color:green'>已运行</div>");
								owlJobLogger.setRunStatus(logger.getRunStatus());
							}
						}
						list.add(owlJobLogger);
					}
				}
			}
		}else if("BEGIN_TIME".equals(queryField)){
			// Runs the same search as the data date branch, but compares condition with each
			// period's planned begin time, which is the data date shifted by -dayOffset, instead
			// of the data date.
			List<OwlJob> jobList = calendarService.getAllJob();
			OUTER:for (OwlJob owlJob : jobList) {
				FrequenceType type = FrequenceType.getTypeByString(owlJob.getJobFreq());
				Frequence frequency = Frequence.getInstance(DateUtil.getToday(), type);
				if(frequency == null)
					continue;
				for(int i=0,j=0;;i++){
					Frequence frequence = frequency.prev(j++);
					String offsetDay = DateUtil.getOffsetDay(-owlJob.getDayOffset(), frequence.getDataDate());
					if(condition.compareTo(offsetDay) > 0){
						for(int m=0, n=1;;m++){
							Frequence nextFrequence = frequency.next(n++);
							String offsetDay2 = DateUtil.getOffsetDay(-owlJob.getDayOffset(), nextFrequence.getDataDate());
							if(condition.compareTo(offsetDay2) < 0){
								continue OUTER;
							}else if(condition.equals(offsetDay2)){
								OwlJobLogger logger = new OwlJobLogger();
								logger.setJobId(owlJob.getJobId());
								logger.setDataDate(nextFrequence.getDataDate());
								logger.setPreBeginTime(offsetDay2);
								logger.setIsRun("未运行");
								list.add(logger);
							}
						}
					}else if(condition.equals(offsetDay)){
						OwlJobLogger owlJobLogger = new OwlJobLogger();
						owlJobLogger.setJobId(owlJob.getJobId());
						owlJobLogger.setDataDate(frequence.getDataDate());
						owlJobLogger.setPreBeginTime(offsetDay);
						owlJobLogger.setIsRun("<div style='color:red'>未运行</div>");
						for (OwlJobLogger logger : jobLoggers) {
							if(logger.getJobId().equals(owlJob.getJobId()) && logger.getDataDate().equals(frequence.getDataDate())){
								owlJobLogger.setBeginTime(logger.getBeginTime());
								owlJobLogger.setIsRun("<div style='color:green'>已运行</div>");
								owlJobLogger.setRunStatus(logger.getRunStatus());
							}
						}
						list.add(owlJobLogger);
					}
				}
				
			}
		}
		
		int totalNumber = list.size();
		Map<String, Object> map = new HashMap<String, Object>();
		// The page is cut from min(start, total) to min(start + limit, total) after the whole list
		// is built. With total 25, start 20 and limit 10 it returns entries 20 to 24. A start past
		// the end gives an empty page while total still reports the full count.
		map.put("loggers", list.subList(Math.min(start, totalNumber), start + limit > totalNumber? totalNumber: start + limit));
		map.put("total", totalNumber);
		return map;
	}

}
