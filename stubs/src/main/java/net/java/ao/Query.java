// Stand-in for the host's API (ActiveObjects): a select on an entity's table, built fluently and run by ActiveObjects.find/count.
// Where-clause and order are raw SQL fragments with '?' parameters; join conditions may use the aliases set with alias().
package net.java.ao;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Query {
    private boolean distinct;
    private String whereClause;
    private Object[] whereParams;
    private String orderClause;
    private int limit = -1;
    private int offset = -1;
    private final Map<Class<? extends RawEntity<?>>, String> joins = new LinkedHashMap<>();
    private final Map<Class<? extends RawEntity<?>>, String> aliases = new HashMap<>();

    public static Query select() {
        return new Query();
    }

    public Query distinct() {
        distinct = true;
        return this;
    }

    public Query where(String clause, Object... params) {
        whereClause = clause;
        whereParams = params;
        return this;
    }

    public Query order(String clause) {
        orderClause = clause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    /** Joins the table of {@code type} with the SQL condition {@code on}. */
    public Query join(Class<? extends RawEntity<?>> type, String on) {
        joins.put(type, on);
        return this;
    }

    /** Names the table of {@code type} {@code alias} in this query (for the main table and joined tables alike). */
    public Query alias(Class<? extends RawEntity<?>> type, String alias) {
        aliases.put(type, alias);
        return this;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public void setWhereParams(Object[] whereParams) {
        this.whereParams = whereParams;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public String getOrderClause() {
        return orderClause;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public Map<Class<? extends RawEntity<?>>, String> getJoins() {
        return joins;
    }

    public String getAlias(Class<?> type) {
        return aliases.get(type);
    }
}
