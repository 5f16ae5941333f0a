package com.syrotro.xutils.db.sqlite;

import android.database.Cursor;

import com.syrotro.xutils.db.annotation.Column;
import com.syrotro.xutils.db.annotation.Table;
import com.syrotro.xutils.db.annotation.Transient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * How an entity class is stored: its table (@Table name, else the class name) and its columns
 * (@Column fields, and the "id" field as the primary key column ID), @Transient fields left out.
 */
public class TableInfo {

	public static final String ID = "ID";

	private static final HashMap<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();

	public final String tableName;
	public final List<String> columns = new ArrayList<String>();
	private final List<Field> fields = new ArrayList<Field>();
	public final int idIndex;

	public static synchronized TableInfo get(Class<?> entityType) {
		TableInfo table = tables.get(entityType);
		if (table == null) {
			table = new TableInfo(entityType);
			tables.put(entityType, table);
		}
		return table;
	}

	private TableInfo(Class<?> entityType) {
		Table table = entityType.getAnnotation(Table.class);
		tableName = table != null && table.name().length() > 0 ? table.name() : entityType.getSimpleName();
		for (Class<?> type = entityType; type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				String name = column != null ? column.column() : field.getName().equals("id") ? ID : null;
				if (name != null && field.getAnnotation(Transient.class) == null && !columns.contains(name)) {
					field.setAccessible(true);
					fields.add(field);
					columns.add(name);
				}
			}
		}
		idIndex = columns.indexOf(ID);
	}

	/** The column's position, its name matched without regard to case, or -1. */
	public int indexOf(String columnName) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).equalsIgnoreCase(columnName)) {
				return i;
			}
		}
		return -1;
	}

	public String getColumnType(int index) {
		Class<?> type = fields.get(index).getType();
		if (type == String.class) {
			return "TEXT";
		} else if (type == byte[].class) {
			return "BLOB";
		} else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return "REAL";
		}
		return "INTEGER";
	}

	/** The field's value as it is stored: a Date as its milliseconds, a boolean as 1 or 0. */
	public Object getValue(Object entity, int index) throws IllegalAccessException {
		return toDbValue(fields.get(index).get(entity));
	}

	public static Object toDbValue(Object value) {
		if (value instanceof Date) {
			return ((Date) value).getTime();
		} else if (value instanceof Boolean) {
			return (Boolean) value ? 1L : 0L;
		}
		return value;
	}

	/** Sets the field from the cursor's column; a NULL column leaves the field as it is. */
	public void setValue(Object entity, int index, Cursor cursor, int columnIndex) throws IllegalAccessException {
		if (cursor.isNull(columnIndex)) {
			return;
		}
		Field field = fields.get(index);
		Class<?> type = field.getType();
		Object value;
		if (type == int.class || type == Integer.class) {
			value = cursor.getInt(columnIndex);
		} else if (type == long.class || type == Long.class) {
			value = cursor.getLong(columnIndex);
		} else if (type == double.class || type == Double.class) {
			value = cursor.getDouble(columnIndex);
		} else if (type == float.class || type == Float.class) {
			value = cursor.getFloat(columnIndex);
		} else if (type == boolean.class || type == Boolean.class) {
			value = cursor.getInt(columnIndex) == 1;
		} else if (type == Date.class) {
			value = new Date(cursor.getLong(columnIndex));
		} else if (type == byte[].class) {
			value = cursor.getBlob(columnIndex);
		} else {
			value = cursor.getString(columnIndex);
		}
		field.set(entity, value);
	}
}
