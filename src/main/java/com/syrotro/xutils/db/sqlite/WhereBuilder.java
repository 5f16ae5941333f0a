package com.syrotro.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * A WHERE clause of "column op ?" conditions joined by AND / OR; the values are kept apart as the
 * statement's arguments. A null value gives IS NULL (for "=") or IS NOT NULL.
 */
public class WhereBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	WhereBuilder() {
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder().and(columnName, op, value);
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		return append("AND", columnName, op, value);
	}

	public WhereBuilder or(String columnName, String op, Object value) {
		return append("OR", columnName, op, value);
	}

	private WhereBuilder append(String conj, String columnName, String op, Object value) {
		if (sql.length() > 0) {
			sql.append(' ').append(conj).append(' ');
		}
		sql.append(columnName);
		if (value == null) {
			sql.append("=".equals(op.trim()) ? " IS NULL" : " IS NOT NULL");
		} else {
			sql.append(' ').append(op).append(" ?");
			args.add(TableInfo.toDbValue(value));
		}
		return this;
	}

	public List<Object> getArgs() {
		return args;
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
