/*
 * Data holder for one logged SQL execution, adding an action date, a result and a message to the
 * key fields from SqlLoggerKey. The names mirror the ACTION_DATE, SQL_RESULT and MESSAGE columns
 * that OrderSqlProvider selects.
 */
package jes.sys.entity.owl;

public class SqlLogger extends SqlLoggerKey {
    private String actionDate;
    private String sqlResult;
    private String message;


    public String getActionDate() {
        return actionDate;
    }


    public void setActionDate(String actionDate) {
        this.actionDate = actionDate;
    }


    public String getSqlResult() {
        return sqlResult;
    }

    public void setSqlResult(String sqlResult) {
        this.sqlResult = sqlResult;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
