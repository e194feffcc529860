package jes.tools.frequence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 频度: 日、周、月、季、半年、年
 */
public enum FrequenceType {
	D("日"), W("周"), M("月"), Q("季"), H("半年"), Y("年");

	private final String typeName;

	FrequenceType(String typeName) {
		this.typeName = typeName;
	}

	/**
	 * 由代码(D/W/M/Q/H/Y, 不分大小写)取频度, 其他值返回 null
	 */
	public static FrequenceType getTypeByString(String type) {
		if (type == null) {
			return null;
		}
		String t = type.trim().toUpperCase();
		for (FrequenceType f : values()) {
			if (f.name().equals(t)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * 全部频度的 [{id:代码, name:名称}], 供页面下拉
	 */
	public static List<Map<String, String>> getAllIdName() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (FrequenceType f : values()) {
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("id", f.name());
			m.put("name", f.typeName);
			list.add(m);
		}
		return list;
	}
}
