/*
 * Appends conditions to an existing ActiveObjects Query and changes that query in place. The first
 * condition becomes the where clause and later ones are joined with AND. Their parameters are
 * appended in the same order as their placeholders.
 */
package com.prilano.plugin.teamBase.util;

import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;

public class QueryHelper {


    /**
     * 向query的whereClause添加查询条件
     * 
     * @param query
     *            已存在的查询语句
     * @param whereClause
     *            指定查询条件
     */
    public static void addCondition(Query query, String whereClause, Object whereParam) {
        if (query.getWhereClause() == null) {
            query.setWhereClause(whereClause);
            query.setWhereParams(new Object[]{whereParam});
        } else {
            // Clauses are joined without parentheses, so a condition that contains OR needs its
            // own parentheses, or AND precedence will regroup it.
            query.setWhereClause(query.getWhereClause() + " AND " + whereClause);
            // ArrayUtils.add returns a new array with the parameter at the end, which keeps the
            // parameter order in line with the ? markers.
            query.setWhereParams(ArrayUtils.add(query.getWhereParams(), whereParam));
        }
    }

    /**
     * 使用AND向query的whereClause添加查询条件，whereParams数量应和whereClause中的?一致
     *
     * @param query
     *            已存在的查询语句
     * @param whereClause
     *            指定查询条件
     */
    public static void addConditions(Query query, String whereClause, Object... params) {
        if (query.getWhereClause() == null) {
            query.setWhereClause(whereClause);
            // For the first condition, the varargs array itself becomes the query's parameter
            // array.
            query.setWhereParams(params);
        } else {
            query.setWhereClause(query.getWhereClause() + " AND " + whereClause);
            query.setWhereParams(ArrayUtils.addAll(query.getWhereParams(), params));
        }
    }

    /**
     * 向query的whereClause添加查询条件（没有参数，如使用序列作为参数）
     *
     * @param query
     *            已存在的查询语句
     * @param whereClause
     *            指定查询条件
     */
    public static void addCondition(Query query, String whereClause) {
        if (query.getWhereClause() == null) {
            // Parameters are left unchanged, so whereClause must contain no ? markers.
            query.setWhereClause(whereClause);
        } else {
            query.setWhereClause(query.getWhereClause() + " AND " + whereClause);
        }
    }


}
