package jes.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 字符串工具
 */
public class StringUtil {

	/** ${name} 形式的变量 */
	private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

	/** safeJoin 的分隔符 */
	private static final String JOIN_SEPARATOR = "@";

	private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

	/**
	 * 是否为空: null 或空串
	 */
	public static boolean isEmpty(Object obj) {
		return obj == null || "".equals(obj);
	}

	public static boolean isNotEmpty(Object obj) {
		return !isEmpty(obj);
	}

	/**
	 * 是否为空白: null、空串或只含空白字符
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * 是否为 Y (不分大小写)
	 */
	public static boolean isY(String str) {
		return str != null && "Y".equalsIgnoreCase(str.trim());
	}

	/**
	 * 是否只由数字组成(空串为否)
	 */
	public static boolean isNumeric(String str) {
		return StringUtils.isNumeric(str);
	}

	/**
	 * 是否为空值: null、空白串或字符串"null"
	 */
	public static boolean isNullValue(String str) {
		return isBlank(str) || "null".equalsIgnoreCase(str.trim());
	}

	/**
	 * 去掉首尾空白, null 返回 null
	 */
	public static String trim(String str) {
		return StringUtils.trim(str);
	}

	/**
	 * 按分隔符(非正则)拆分, 保留所有空串: "*.xls" 拆成 ["", ".xls"]; null 返回 null
	 */
	public static String[] split(String str, String separator) {
		return StringUtils.splitByWholeSeparatorPreserveAllTokens(str, separator);
	}

	/**
	 * 截取到最多 maxLength 个字符, null 返回 null
	 */
	public static String safeCut(String str, int maxLength) {
		return StringUtils.left(str, maxLength);
	}

	/**
	 * 以@连接各部分(null 作空串), 用作组合键
	 */
	public static String safeJoin(String... parts) {
		return StringUtils.join(parts, JOIN_SEPARATOR);
	}

	/**
	 * 用 vars 中的值替换模板中的 ${name}; vars 中没有的变量原样保留
	 */
	public static String makeTruthString(String template, Map<String, ?> vars) {
		if (template == null || vars == null || vars.isEmpty()) {
			return template;
		}
		Matcher m = VAR_PATTERN.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String value;
			if (vars.containsKey(name)) {
				Object v = vars.get(name);
				value = v == null ? "" : String.valueOf(v);
			} else {
				value = m.group(0);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 对象转 JSON 串
	 */
	public static String jsonFromObject(Object obj) {
		try {
			return JSON_MAPPER.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("对象转换为JSON失败:" + e.getMessage(), e);
		}
	}
}
