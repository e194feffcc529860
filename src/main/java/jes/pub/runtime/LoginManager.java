package jes.pub.runtime;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 登录管理, JES 登录的替身: JES 的登录不在本工程中, 每个线程都以设置 jes.login.user
 * (默认 admin)的用户身份运行。每个线程一个 Login, 任务线程在其上传递属性。
 */
@Component
public class LoginManager {
	private static volatile String defaultUserId = "admin";

	private static final ThreadLocal<Login> LOGIN = new ThreadLocal<Login>() {
		@Override
		protected Login initialValue() {
			return new Login(defaultUserId);
		}
	};

	@Value("${jes.login.user:admin}")
	public void setDefaultUserId(String userId) {
		defaultUserId = userId;
	}

	/** 当前线程的登录信息 */
	public static Login getLogin() {
		return LOGIN.get();
	}

	/** 当前用户 */
	public static String getUserId() {
		return getLogin().getUserId();
	}
}
