package jes.pub.runtime;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 当前线程的登录信息: 用户及线程内传递的属性
 */
public class Login {
	private final String userId;
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public Login(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/** 清除名称以 prefix 开头的属性 */
	public void clearAttributes(String prefix) {
		for (Iterator<String> it = attributes.keySet().iterator(); it.hasNext();) {
			if (it.next().startsWith(prefix)) {
				it.remove();
			}
		}
	}
}
