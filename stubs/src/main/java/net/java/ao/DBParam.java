// Stand-in for the host's API (ActiveObjects): a column value given at create (field = column name, e.g. "ISSUE_ID").
package net.java.ao;

public class DBParam {
    private final String field;
    private final Object value;

    public DBParam(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
