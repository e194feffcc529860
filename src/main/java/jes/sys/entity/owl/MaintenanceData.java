/*
 * Mutable bean for one maintenance-table definition. Every property is a String with a plain
 * getter and setter, and there are no checks, defaults or derived values. By name, the properties
 * fall into three groups. The first is the table's identity. The second is how it is maintained:
 * the data-date column and its type, the maintenance type, the keep frequency and kinds, a
 * transient table and a block field. The third is run state: work and run flags, the last data
 * date and the last time.
 */
package jes.sys.entity.owl;

/**
 * 维护表数据定义
 */
public class MaintenanceData {
	private String tableId;

	private String tableName;

	private String datadateField;

	/**
	 * Stored apart from datadateField; the pairing of the two is left to the callers.
	 */
	private String fieldType;

	private String maintenanceType;

	private String keepFrequency;

	private String keepKinds;

	private String transientTable;

	private String blockField;

	/**
	 * Both flags are free strings, and this class does not limit them to any set of codes.
	 */
	private String workFlag;

	private String runFlag;

	/**
	 * The last data date and the last time are raw strings in whatever format the caller stores.
	 * Nothing here parses them, compares them or keeps them in step with each other.
	 */
	private String datadateLast;

	private String timeLast;

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getDatadateField() {
		return datadateField;
	}

	public void setDatadateField(String datadateField) {
		this.datadateField = datadateField;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getMaintenanceType() {
		return maintenanceType;
	}

	public void setMaintenanceType(String maintenanceType) {
		this.maintenanceType = maintenanceType;
	}

	public String getKeepFrequency() {
		return keepFrequency;
	}

	public void setKeepFrequency(String keepFrequency) {
		this.keepFrequency = keepFrequency;
	}

	public String getKeepKinds() {
		return keepKinds;
	}

	public void setKeepKinds(String keepKinds) {
		this.keepKinds = keepKinds;
	}

	public String getTransientTable() {
		return transientTable;
	}

	public void setTransientTable(String transientTable) {
		this.transientTable = transientTable;
	}

	public String getBlockField() {
		return blockField;
	}

	public void setBlockField(String blockField) {
		this.blockField = blockField;
	}

	public String getWorkFlag() {
		return workFlag;
	}

	public void setWorkFlag(String workFlag) {
		this.workFlag = workFlag;
	}

	public String getRunFlag() {
		return runFlag;
	}

	public void setRunFlag(String runFlag) {
		this.runFlag = runFlag;
	}

	public String getDatadateLast() {
		return datadateLast;
	}

	public void setDatadateLast(String datadateLast) {
		this.datadateLast = datadateLast;
	}

	public String getTimeLast() {
		return timeLast;
	}

	public void setTimeLast(String timeLast) {
		this.timeLast = timeLast;
	}

}
