package jes.sys.commons.imp.owl;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.WebContextTest;
import jes.ioc.s.owl.OwlJobFactoryService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.FileSystemUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 任务类型测试的共用部分: 建流程并同步运行, 调 testTask.ajax, 清理以类名开头的 OWL 数据
 */
public abstract class OwlTaskTestSupport extends WebContextTest {
	@Autowired
	protected OwlJobFactoryService jobFactory;

	/** 任务属性(OwlTask 的属性名), 缺省不检查标识、次日 23:59 超时、不重试 */
	protected static Map<String, String> task(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("checkFlagType", "NONE");
		m.put("timeOut", "1:23:59");
		m.put("retryTimes", "0");
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** 建流程(不自动注册), 任务顺序 1,2,3..., 同步运行该数据日期, 返回流程的运行状态 */
	@SafeVarargs
	protected final String runJob(String jobId, String dataDate, Map<String, String>... tasks) {
		jdbc.update("insert into owl_job (JOB_ID, JOB_NAME, JOB_FREQ, DAY_OFFSET, TIME_OFFSET, AUTO_REG_FLAG) values (?,?,'D',0,'23:59','N')", jobId, jobId);
		int order = 0;
		for (Map<String, String> t : tasks) {
			String cols = String.join(",", t.keySet()).replaceAll("([a-z])([A-Z])", "$1_$2");
			List<Object> args = new ArrayList<>(t.values());
			args.add(0, t.get("taskId"));
			jdbc.update("insert into owl_task (TASK_NAME," + cols + ") values (?" + ",?".repeat(t.size()) + ")", args.toArray());
			jdbc.update("insert into owl_job_task (JOB_ID, TASK_ID, TASK_ORDER) values (?,?,?)", jobId, t.get("taskId"), ++order);
		}
		jobFactory.runJob4OwlTask(jobId, true, dataDate);
		return jdbc.queryForObject("select RUN_STATUS from owl_logger where JOB_ID=? and DATA_DATE=?", String.class, jobId, dataDate);
	}

	/** testTask.ajax: 以今天为数据日期运行一次, 返回应答(success 或 failure) */
	@SuppressWarnings("unchecked")
	protected Map<String, String> testTask(Map<String, String> t) throws Exception {
		MockHttpServletRequestBuilder rb = post("/testTask.ajax").param("f", "OWL.0104.testTask");
		t.forEach((k, v) -> rb.param(k, v));
		return new ObjectMapper().readValue(mvc.perform(rb).andReturn().getResponse().getContentAsString(), Map.class);
	}

	/** 删除以 prefix 开头的流程、任务、日志、文件路径、FTP服务器、UDF日志 */
	protected void cleanOwl(String prefix) {
		for (String t : new String[] { "owl_job:JOB_ID", "owl_job_task:JOB_ID", "owl_task:TASK_ID", "owl_logger:JOB_ID", "owl_task_logger:TASK_ID",
				"owl_file_path:FILE_PATH_ID", "owl_ftp_server:FTP_SERVER_ID", "owl_udf_logger:TASK_ID" })
			jdbc.update("delete from " + t.replace(":", " where ") + " like ?", prefix + "%");
	}

	protected static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** 空的临时目录, 登记为文件路径 id */
	protected File localDir(String id) {
		File dir = new File(System.getProperty("java.io.tmpdir"), id);
		FileSystemUtils.deleteRecursively(dir);
		dir.mkdirs();
		jdbc.update("insert into owl_file_path (FILE_PATH_ID, REAL_FILE_PATH) values (?,?)", id, dir.getPath());
		return dir;
	}
}
