// Pentaho Kettle 的替身(此处没有任何仓库提供 Kettle), 按 jes.sys.commons.imp.owl.KettleJobTask 的调用编写
package org.pentaho.di.job;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.repository.Repository;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 作业定义: 读取 .kjb 文件(XML), 取作业名
 */
public class JobMeta {
	private final String filename;

	private final String name;

	/** 根元素是否为 &lt;job&gt; */
	private final boolean jobFile;

	/**
	 * @param fname 作业文件路径
	 * @param rep 资源库, 替身不使用(调用方传 null)
	 */
	public JobMeta(String fname, Repository rep) throws KettleXMLException {
		this.filename = fname;
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());// 解析错误只抛异常, 不打印到标准错误
			doc = db.parse(new File(fname));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new KettleXMLException("作业文件无法解析：" + fname, e);
		}
		Element root = doc.getDocumentElement();
		this.jobFile = "job".equals(root.getNodeName());
		this.name = childText(root, "name");
	}

	private static String childText(Element parent, String tag) {
		NodeList list = parent.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n instanceof Element && tag.equals(n.getNodeName())) {
				return n.getTextContent().trim();
			}
		}
		return null;
	}

	public String getFilename() {
		return filename;
	}

	public String getName() {
		return name;
	}

	public boolean isJobFile() {
		return jobFile;
	}
}
