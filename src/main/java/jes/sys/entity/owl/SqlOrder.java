/*
 * Adds the SQL text to run and its description to the key fields from SqlOrderKey, with plain
 * getters and setters and no checks.
 */
package jes.sys.entity.owl;

public class SqlOrder extends SqlOrderKey {
	/**
	 * ACTION_SQL
	 */
	private String actionSql;
	/**
	 * DESCRIPTION
	 */
	private String description;

	public String getActionSql() {
		return actionSql;
	}

	public void setActionSql(String actionSql) {
		this.actionSql = actionSql;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
