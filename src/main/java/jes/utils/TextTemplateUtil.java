package jes.utils;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * 文本模板工具: 用 Velocity 合并类路径下的模板(UTF-8)
 */
public class TextTemplateUtil {

	private static final VelocityEngine ENGINE = createEngine();

	private static VelocityEngine createEngine() {
		Properties p = new Properties();
		p.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
		p.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
		p.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
		VelocityEngine ve = new VelocityEngine(p);
		ve.init();
		return ve;
	}

	/**
	 * 合并类路径下的模板
	 * 
	 * @param path
	 *            模板路径, 可带或不带开头的 /
	 * @param map
	 *            模板变量, 可为 null
	 * @return 合并结果
	 */
	public static String mergingByClassPath(String path, Map<String, ?> map) {
		String name = path;
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		Template template = ENGINE.getTemplate(name, "UTF-8");
		StringWriter w = new StringWriter();
		template.merge(new VelocityContext(map == null ? null : new HashMap<String, Object>(map)), w);
		return w.toString();
	}
}
