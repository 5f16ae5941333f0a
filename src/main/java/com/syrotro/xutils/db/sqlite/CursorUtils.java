package com.syrotro.xutils.db.sqlite;

import android.database.Cursor;

import com.syrotro.xutils.DbUtils;
import com.syrotro.xutils.exception.DbException;

import java.lang.reflect.Constructor;

/**
 * Maps a cursor row to an entity, each column to the field stored under that column name.
 */
public class CursorUtils {

	/**
	 * @param findCacheSequence names the query the row belongs to; each call builds a new entity.
	 */
	public static <T> T getEntity(DbUtils db, Cursor cursor, Class<T> entityType, long findCacheSequence)
			throws DbException {
		TableInfo table = TableInfo.get(entityType);
		try {
			Constructor<T> constructor = entityType.getDeclaredConstructor();
			constructor.setAccessible(true);
			T entity = constructor.newInstance();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				int index = table.indexOf(cursor.getColumnName(i));
				if (index >= 0) {
					table.setValue(entity, index, cursor, i);
				}
			}
			return entity;
		} catch (ReflectiveOperationException e) {
			throw new DbException(e);
		}
	}
}
