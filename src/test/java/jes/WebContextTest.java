package jes;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import jes.subsystem.s.JdbcSupportDAO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 测试基类: 与 web.xml 相同的 Spring 上下文, 连测试库 jes_test; 调用 .ajax 动作并取回应答
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class WebContextTest {
	private static final ObjectMapper JSON = new ObjectMapper();
	@Autowired
	protected WebApplicationContext wac;
	protected MockMvc mvc;
	protected JdbcTemplate jdbc;

	@Before
	public void setUpMvc() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilter(new CharacterEncodingFilter("UTF-8", true)).build();
		jdbc = JdbcSupportDAO.getJdbcTemplate();
	}

	/** POST 调用动作(url 不带 /), 参数按 名,值,名,值... 给出, 返回应答文本(须为200) */
	protected String text(String url, String... params) throws Exception {
		return sendJson(url, null, params);
	}

	/** 同 text, 另带 JSON 请求体(为 null 时不带) */
	protected String sendJson(String url, String body, String... params) throws Exception {
		MockHttpServletRequestBuilder req = MockMvcRequestBuilders.post("/" + url);
		if (body != null) {
			req.contentType(MediaType.APPLICATION_JSON).content(body);
		}
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	/** 同 text, 返回应答的 JSON */
	protected JsonNode json(String url, String... params) throws Exception {
		return JSON.readTree(text(url, params));
	}

	/** 列表中某字段等于 id 的那一项, 没有时为 null */
	protected static JsonNode find(JsonNode list, String field, String id) {
		for (JsonNode n : list) {
			if (id.equals(n.path(field).asText())) {
				return n;
			}
		}
		return null;
	}
}
