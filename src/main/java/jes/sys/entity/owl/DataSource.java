/*
 * Mutable holder for one data source's settings. Every property is a String with a plain getter
 * and setter, and nothing is checked, defaulted or derived.
 */
package jes.sys.entity.owl;

/**
 * The type is not fixed to one set of values: dsType and nameOrUrl are free text, and code
 * elsewhere decides how to read them.
 */
public class DataSource {
	private String ssId;

	private String dsType;

	private String nameOrUrl;

	/**
	 * JDBC settings are stored exactly as given, so a null or blank driver name, user or password
	 * stays as it is until a caller acts on it.
	 */
	private String driverName;

	private String jdbcUsername;

	private String jdbcPassword;

	/**
	 * Kept as a String, not a boolean, so any value the caller stores is kept without being turned
	 * into true or false.
	 */
	private String enable;

	private String dsName;

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public String getDsType() {
		return dsType;
	}

	public void setDsType(String dsType) {
		this.dsType = dsType;
	}

	public String getNameOrUrl() {
		return nameOrUrl;
	}

	public void setNameOrUrl(String nameOrUrl) {
		this.nameOrUrl = nameOrUrl;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getJdbcUsername() {
		return jdbcUsername;
	}

	public void setJdbcUsername(String jdbcUsername) {
		this.jdbcUsername = jdbcUsername;
	}

	public String getJdbcPassword() {
		return jdbcPassword;
	}

	public void setJdbcPassword(String jdbcPassword) {
		this.jdbcPassword = jdbcPassword;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public String getDsName() {
		return dsName;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

}
