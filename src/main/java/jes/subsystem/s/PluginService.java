package jes.subsystem.s;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jes.subsystem.PluginCaller;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

/**
 * 插件服务: 插件类型先注册, 实现该类型的 Spring bean 即为插件
 */
@Service
public class PluginService implements ApplicationContextAware {
	private static final Logger logger = Logger.getLogger(PluginService.class);

	private static volatile PluginService springInstance;

	private final Set<Class<?>> pluginTypes = new CopyOnWriteArraySet<Class<?>>();

	private ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		this.applicationContext = context;
		springInstance = this;
	}

	/** Spring 容器中的插件服务 */
	public static PluginService getSpringInstance() {
		return springInstance;
	}

	/** 注册插件类型 */
	public void register(Class<?> pluginType) {
		if (pluginTypes.add(pluginType)) {
			logger.info("注册插件类型:" + pluginType.getName());
		}
	}

	/** 对已注册类型 pluginType 的每个插件执行 caller, 单个插件出错只记日志 */
	public <T> void forEach(Class<T> pluginType, PluginCaller<T> caller) {
		if (!pluginTypes.contains(pluginType)) {
			logger.debug("插件类型未注册:" + pluginType.getName());
			return;
		}
		Map<String, T> plugins = applicationContext.getBeansOfType(pluginType);
		for (Map.Entry<String, T> plugin : plugins.entrySet()) {
			try {
				caller.call(plugin.getValue());
			} catch (Exception e) {
				logger.error("插件运行出错:" + plugin.getKey(), e);
			}
		}
	}
}
