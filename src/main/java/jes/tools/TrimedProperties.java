package jes.tools;

import java.util.Properties;

/**
 * 值去掉首尾空白的 Properties(load 读入的值也会去空白)
 */
public class TrimedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	@Override
	public synchronized Object put(Object key, Object value) {
		if (value instanceof String) {
			value = ((String) value).trim();
		}
		return super.put(key, value);
	}
}
