/*
 * Describes one field mapped from a source record: its name, a one-letter type code, its position
 * in the source, a value expression, a primary-key flag and an optional-value string. The three
 * constructors fill fewer fields in turn, and the setters cover the rest.
 */
package jes.sys.entity.owl;

import jes.utils.StringUtil;

/** 字段信息 **/
public class FieldInfo {
	/** 字段名称 **/
	private String name;
	/** 字段类型 s:字符型 **/
	private String type;
	/** 源文件中的位置 **/
	private int sourceIndex;
	/** 表达式 **/
	private String  valueExp;
	/** 主键标识 Y是主键 **/
	private String pkFlag;
	
	/**可选值**/
	private String optionalValue;
	
	public String getOptionalValue() {
		return optionalValue;
	}

	public void setOptionalValue(String optionalValue) {
		this.optionalValue = optionalValue;
	}
	
	/**
	 * Only the exact lowercase code "s" passes; a null type, or "S", returns false.
	 */
	public  boolean isStringOfJdbcType(){
		return "s".equals(type);
	}
	
	/**
	 * The Y test is left to StringUtil.isY, so what a null pkFlag gives depends on that helper.
	 */
	public boolean isPk(){
		return StringUtil.isY(pkFlag);
	}

	public FieldInfo(String name, String type, int sourceIndex, String valueExp,
			String pkFlag) {
		super();
		this.name = name;
		this.type = type;
		this.sourceIndex = sourceIndex;
		this.valueExp = valueExp;
		this.pkFlag = pkFlag;
	}

	/**
	 * Passes null for pkFlag, so a field built this way carries no primary-key flag.
	 */
	public FieldInfo(String name, String type, int sourceIndex, String valueExp) {
		this(name,type,sourceIndex,valueExp,null);
	}

	/**
	 * Sets only the source position; name, type, expression, flag and optional value stay null
	 * until the setters fill them.
	 */
	public FieldInfo(int sourceIndex) {
		this.sourceIndex=sourceIndex;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getSourceIndex() {
		return sourceIndex;
	}

	public void setSourceIndex(int sourceIndex) {
		this.sourceIndex = sourceIndex;
	}

	public String getValueExp() {
		return valueExp;
	}

	public void setValueExp(String valueExp) {
		this.valueExp = valueExp;
	}

	public String getPkFlag() {
		return pkFlag;
	}

	public void setPkFlag(String pkFlag) {
		this.pkFlag = pkFlag;
	}
}
