/*
 * Builds SELECT text whose conditions hold ? placeholders; getArgs gives their values in the same
 * order, so the two must be used together. where and and both add an AND condition.
 */
package com.syrotro.xutils.db.sqlite;

import java.util.List;

/**
 * A SELECT of all columns of an entity's table, with conditions, order and limit.
 */
public class Selector {

	private final Class<?> entityType;
	private final WhereBuilder whereBuilder = new WhereBuilder();
	private String orderBy;
	private int limit;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		whereBuilder.and(columnName, op, value);
		return this;
	}

	public Selector and(String columnName, String op, Object value) {
		whereBuilder.and(columnName, op, value);
		return this;
	}

	public Selector or(String columnName, String op, Object value) {
		whereBuilder.or(columnName, op, value);
		return this;
	}

	public Selector orderBy(String columnName, boolean desc) {
		// Only the last orderBy call is kept.
		orderBy = columnName + (desc ? " DESC" : " ASC");
		return this;
	}

	public Selector limit(int limit) {
		// Zero or a negative limit adds no LIMIT clause.
		this.limit = limit;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public List<Object> getArgs() {
		return whereBuilder.getArgs();
	}

	@Override
	public String toString() {
		// Example: from(Item).where("NAME", "=", "a").orderBy("ID", true).limit(1) gives "SELECT *
		// FROM Item WHERE NAME = ? ORDER BY ID DESC LIMIT 1" with the args ["a"].
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(TableInfo.get(entityType).tableName);
		if (whereBuilder.toString().length() > 0) {
			sql.append(" WHERE ").append(whereBuilder);
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit > 0) {
			sql.append(" LIMIT ").append(limit);
		}
		return sql.toString();
	}
}
