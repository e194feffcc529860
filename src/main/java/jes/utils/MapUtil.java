package jes.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map 工具
 */
public class MapUtil {

	/**
	 * "k=v,k2=v2" 转为 Map(键值去首尾空白, 无=的项值为空串)
	 */
	public static Map<String, String> arrayToMap(String str) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (str == null) {
			return map;
		}
		for (String item : str.split(",")) {
			if (item.trim().isEmpty()) {
				continue;
			}
			int eq = item.indexOf('=');
			if (eq < 0) {
				map.put(item.trim(), "");
			} else {
				map.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
			}
		}
		return map;
	}

	/**
	 * 由 键,值,键,值... 构成 Map
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> mapAnything(Object... keyValues) {
		if (keyValues.length % 2 != 0) {
			throw new IllegalArgumentException("键值参数个数必须为偶数");
		}
		Map<K, V> map = new HashMap<K, V>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((K) keyValues[i], (V) keyValues[i + 1]);
		}
		return map;
	}
}
