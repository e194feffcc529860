package jes.ioc.web.c.owl;

import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import jes.WebContextTest;

import org.hamcrest.Matcher;
import org.junit.Test;

/**
 * 每个页面: .do 合并其模板和控制器的变量, 页面脚本在模型中, 提供控制器的操作
 */
public class ScreenTest extends WebContextTest {

	private void screen(String url, String f, String view, String attr, Matcher<String> content) throws Exception {
		mvc.perform(get(url).param("f", f)).andExpect(status().isOk()).andExpect(view().name(view))
				.andExpect(model().attribute(attr, allOf(content, not(containsString("$!{")), not(containsString("#[[")))));
	}

	@Test
	public void ftpServers() throws Exception {
		screen("/owlFtp.do", "OWL.0102", "nojsp", "content", allOf(containsString("listFTPServers.ajax"), containsString("testFTPServer.ajax")));
	}

	@Test
	public void jobs() throws Exception {
		screen("/owlJob.do", "OWL.0103", "nojsp", "content",
				allOf(containsString("var onlyRun = false;"), containsString("saveJob.ajax"), containsString("function checkDepend"), containsString("\"id\":\"M\"")));
	}

	@Test
	public void runOnlyJobs() throws Exception {
		screen("/owlJob.do", "OWL.0201", "nojsp", "content", allOf(containsString("var onlyRun = true;"), containsString("manualLaunchJob.ajax")));
	}

	@Test
	public void tasks() throws Exception {
		screen("/owlTask.do", "OWL.0104", "nojsp", "content", allOf(containsString("OWL_TASK"), containsString("addDepend.ajax"), containsString("testTask.ajax")));
	}

	@Test
	public void jobLogs() throws Exception {
		screen("/owlJobLogger.do", "OWL.0105", "nojsp", "content", allOf(containsString("cancelJob.ajax"), containsString("function checkDepend")));
	}

	@Test
	public void taskLogs() throws Exception {
		mvc.perform(get("/owlTaskLogger.do").param("f", "OWL.0106").param("jobId", "J_SCREEN").param("dataDate", "2026-01-02"))
				.andExpect(view().name("nojsp"))
				.andExpect(model().attribute("content", allOf(containsString("J_SCREEN"), containsString("2026-01-02"), containsString("deleteOwlJobLogger.ajax"))));
	}

	@Test
	public void calendar() throws Exception {
		screen("/owlJobCalendar.do", "OWL.0107", "nojsp", "content", containsString("queryOwlJobCalendar.ajax"));
	}

	@Test
	public void kettleLogs() throws Exception {
		screen("/owlKettleLogger.do", "OWL.0108", "nojsp", "content", containsString("getKettleSteplogList.ajax"));
	}

	@Test
	public void filePaths() throws Exception {
		screen("/owlFilePath.do", "OWL.0109", "nojsp", "content", containsString("addFilePath.ajax"));
	}

	@Test
	public void udfLogs() throws Exception {
		screen("/owlUdfLogger.do", "OWL.0109", "nojsp", "content", containsString("queryOwlUdfLogger.ajax"));
	}

	@Test
	public void scriptSamples() throws Exception {
		screen("/owlScriptSample.do", "OWL.0110", "nojsp", "content", containsString("getScriptSample.ajax"));
	}

	@Test
	public void backfill() throws Exception {
		screen("/owlTaskAddRun.do", "*.0110", "nojsp4js", "jsContent", allOf(containsString("taskAddRun.ajax"), containsString("function checkDepend")));
	}

	@Test
	public void sqlGroups() throws Exception {
		screen("/owlSQLOrder.do", "OWL.0120", "nojspDownload", "content", containsString("executeSql.ajax"));
	}

	@Test
	public void dataMaintenance() throws Exception {
		screen("/owlDataMaintenance.do", "OWL.0130", "nojspDownload", "content", containsString("changWorkFlag.ajax"));
	}
}
