// Pentaho Kettle 的替身(此处没有任何仓库提供 Kettle), 按 jes.sys.commons.imp.owl.KettleJobTask 的调用编写
package org.pentaho.di.core.variables;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 作业变量(名称 -> 值)
 */
public class Variables {
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public void setVariable(String name, String value) {
		values.put(name, value);
	}

	public String getVariable(String name) {
		return values.get(name);
	}

	public Set<String> listVariables() {
		return values.keySet();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
