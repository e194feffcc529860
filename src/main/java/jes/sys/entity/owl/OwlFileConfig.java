/*
 * Holds the settings for importing a delimited file. Every field starts with a default, and the
 * constructor overrides it from a Properties object. A key is applied only when StringUtil.isEmpty
 * reports a value, so a missing or blank key keeps the default. The getters return the settled
 * values, and most fields also have setters for later changes.
 */
package jes.sys.entity.owl;

import java.util.Properties;

import jes.utils.StringUtil;

/**
 * 导入文件表的配置
 */
public class OwlFileConfig {
	private String encoding = "utf-8";// 文件编码
	private String type = "S";// 文件类型，默认S
	/**
	 * Has no default, so it stays null unless file.offset is given; it is lowercased when read.
	 */
	private String offset;// 偏移量
	private String rowSeparator = "\n";// 行结束符
	private String colSeparator = "|";// 字段结束符
	private String endSeparator = "Y";// 缺省是Y, 结尾是否有分隔符
	private String esc = "\\";// 转义符
	private int verifyCols = 0;// 验证列数量
	/**
	 * Defaults to the literal "admin" when the userId key is absent.
	 */
	private String userId="admin";//用户号
	private int maxInvalidRows=0;//最大无效行数
	private int skipRowCount=0;//skipRowCount 跳过行数
	private int batch=1;//批次
	

	public int getSkipRowCount() {
		return skipRowCount;
	}

	public void setSkipRowCount(int skipRowCount) {
		this.skipRowCount = skipRowCount;
	}

	public int getMaxInvalidRows() {
		return maxInvalidRows;
	}

	public void setMaxInvalidRows(int maxInvalidRows) {
		this.maxInvalidRows = maxInvalidRows;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * The keys are read in a fixed order. Offset and encoding are lowercased, and the other string
	 * values are taken as given. The integer keys go through Integer.parseInt, so a value such as
	 * "abc" throws NumberFormatException and the object is not built.
	 */
	public OwlFileConfig(Properties properties) {
		if (!StringUtil.isEmpty(properties.getProperty("file.offset"))) {
			this.offset = properties.getProperty("file.offset").toLowerCase();
		}
		// Lowercased, so "UTF-8" becomes "utf-8", the same form as the default.
		if (!StringUtil.isEmpty(properties.getProperty("file.encoding"))) {
			this.encoding = properties.getProperty("file.encoding")
					.toLowerCase();
		}
		if (!StringUtil.isEmpty(properties.getProperty("file.type"))) {
			this.type = properties.getProperty("file.type");
		}
		if (!StringUtil.isEmpty(properties.getProperty("file.rowSeparator"))) {
			this.rowSeparator = properties.getProperty("file.rowSeparator");
		}
		if (!StringUtil.isEmpty(properties.getProperty("file.colSeparator"))) {
			this.colSeparator = properties.getProperty("file.colSeparator");
			// A value starting with 0x, in any case, is decoded as a number and cast to a single
			// char. For example, "0x09" decodes to 9 and becomes the tab character. An invalid hex
			// string makes Integer.decode throw NumberFormatException.
			if(colSeparator.toLowerCase().startsWith("0x")){//16进制字符解析
				this.colSeparator=String.valueOf((char)Integer.decode(properties.getProperty("file.colSeparator")).intValue());
			}
		}
		// Replaces the default "Y" with any non-empty string; no check limits it to Y or N.
		if (!StringUtil.isEmpty(properties.getProperty("file.endSeparator"))) {
			this.endSeparator = properties.getProperty("file.endSeparator");
		}
		if (!StringUtil.isEmpty(properties.getProperty("file.esc"))) {
			this.esc = properties.getProperty("file.esc");
		}
		if (!StringUtil.isEmpty(properties.getProperty("verify.cols"))) {
			// Zero, the default, is kept when the key is absent; any parsed number, including a
			// negative one, is stored as given.
			this.verifyCols = Integer.parseInt(properties.getProperty("verify.cols"));
		}
		if (!StringUtil.isEmpty(properties.getProperty("userId"))) {
			this.userId = properties.getProperty("userId");
		}
		if (!StringUtil.isEmpty(properties.getProperty("file.maxInvalidRows"))) {
			this.maxInvalidRows = Integer.parseInt(properties.getProperty("file.maxInvalidRows"));
		}
		if (!StringUtil.isEmpty(properties.getProperty("file.skipRowCount"))) {
			// Parsed like verify.cols, so a non-numeric value stops construction in the same way.
			this.skipRowCount = Integer.parseInt(properties.getProperty("file.skipRowCount"));
		}
	}

	public String getEndSeparator() {
		return endSeparator;
	}

	public void setEndSeparator(String endSeparator) {
		this.endSeparator = endSeparator;
	}

	public String getOffset() {
		return offset;
	}

	public void setOffset(String offset) {
		this.offset = offset;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRowSeparator() {
		return rowSeparator;
	}

	public void setRowSeparator(String rowSeparator) {
		this.rowSeparator = rowSeparator;
	}

	public String getColSeparator() {
		return colSeparator;
	}

	public void setColSeparator(String colSeparator) {
		this.colSeparator = colSeparator;
	}

	public String getEsc() {
		return esc;
	}

	public void setEsc(String esc) {
		this.esc = esc;
	}

	public int getVerifyCols() {
		return verifyCols;
	}

	public void setVerifyCols(int verifyCols) {
		this.verifyCols = verifyCols;
	}

	public String getUserId() {
		return userId;
	}

}
