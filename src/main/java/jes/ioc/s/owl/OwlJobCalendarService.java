/*
 * Reads job definitions through OwlJobMapper and job log entries through OwlJobLoggerMapper, for
 * lookups by id, full listings and one-field searches. Each search turns the caller's key and
 * value into a single-entry map that the mapper query receives as its condition, adding RowBounds
 * for the paged variants.
 */
package jes.ioc.s.owl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.dao.owl.OwlJobLoggerMapper;
import jes.ioc.dao.owl.OwlJobMapper;
import jes.sys.entity.owl.OwlJob;
import jes.sys.entity.owl.OwlJobLogger;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OwlJobCalendarService {
	@Autowired
	private OwlJobMapper jobMapper;
	@Autowired
	private OwlJobLoggerMapper jobLoggerMapper;

	public List<String> getAlljobIds() {
		return jobMapper.getAlljobIds();
	}

	/**
	 * Which key names have an effect is decided by the mapper's query; offset and limit page the
	 * result.
	 */
	public List<OwlJobLogger> queryJobLoggerbyPage(int offset, int limit, String key, String value) {
		Map<String, String> conditon = new HashMap<String, String>();
		conditon.put(key, value);
		return jobLoggerMapper.queryJobLoggerbyPage(new RowBounds(offset, limit), conditon);
	}

	/**
	 * Same single-entry condition as the paged variant, but every matching log entry is returned.
	 */
	public List<OwlJobLogger> queryJobLogger(String key, String value) {
		Map<String, String> conditon = new HashMap<String, String>();
		conditon.put(key, value);
		return jobLoggerMapper.queryJobLogger(conditon);
	}

	public List<OwlJob> queryJobByConditon(int offset, int limit, String key, String value) {
		Map<String, String> conditon = new HashMap<String, String>();
		conditon.put(key, value);
		return jobMapper.queryJobByConditon(new RowBounds(offset, limit), conditon);
	}

	public List<OwlJob> getAllJob() {
		return jobMapper.getAllJob();

	}

	public OwlJob selectByPrimaryKey(String jobId) {
		return jobMapper.selectByPrimaryKey(jobId);
	}

}
