package jes.ioc.web.c.owl;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.LocalDate;

import jes.WebContextTest;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 查询类 .ajax 测试的公共部分: 发请求并把应答读成 JSON
 */
public abstract class QueryTestBase extends WebContextTest {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** GET 请求, 参数按 名,值,名,值... 给出 */
	protected JsonNode get(String url, String... params) throws Exception {
		return call(with(MockMvcRequestBuilders.get("/" + url), params));
	}

	/** POST 表单请求 */
	protected JsonNode post(String url, String... params) throws Exception {
		return call(with(MockMvcRequestBuilders.post("/" + url), params));
	}

	/** POST JSON 请求体 */
	protected JsonNode postJson(String url, String f, String body) throws Exception {
		return call(MockMvcRequestBuilders.post("/" + url).param("f", f).contentType(MediaType.APPLICATION_JSON).content(body));
	}

	/** 今天加 n 天 yyyy-MM-dd */
	protected static String day(int n) {
		return LocalDate.now().plusDays(n).toString();
	}

	private static MockHttpServletRequestBuilder with(MockHttpServletRequestBuilder b, String... params) {
		for (int i = 0; i < params.length; i += 2) {
			b.param(params[i], params[i + 1]);
		}
		return b;
	}

	private JsonNode call(MockHttpServletRequestBuilder b) throws Exception {
		String s = mvc.perform(b).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		return s.isEmpty() ? null : MAPPER.readTree(s);
	}
}
