package jes.ioc.web.c.owl;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import jes.WebContextTest;

import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 记录增删改查测试的共用: 以表单参数(名,值,名,值...)调用 .ajax 动作, 取回应答
 */
public abstract class AjaxSupport extends WebContextTest {
	private static final ObjectMapper JSON = new ObjectMapper();

	/** 调用动作, 返回应答文本(须为200) */
	protected String text(String url, String... params) throws Exception {
		MockHttpServletRequestBuilder req = post(url);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	/** 调用动作, 返回应答的 JSON */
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
