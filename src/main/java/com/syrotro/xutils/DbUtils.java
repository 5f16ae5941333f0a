/*
 * Keeps one SQLite connection per database file in a static map, and stores entity objects as rows
 * using the TableInfo mapping. Each entity operation first calls createTableIfNotExist, which runs
 * CREATE TABLE IF NOT EXISTS once per class per instance. The SQL is built as text with ?
 * placeholders, and the values are passed separately: reads go through execQuery and writes
 * through execNonQuery, which both turn SQLException into DbException. CursorUtils turns each row
 * that is read back into an entity.
 */
package com.syrotro.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.syrotro.xutils.db.sqlite.CursorUtils;
import com.syrotro.xutils.db.sqlite.Selector;
import com.syrotro.xutils.db.sqlite.TableInfo;
import com.syrotro.xutils.db.sqlite.WhereBuilder;
import com.syrotro.xutils.exception.DbException;
import com.syrotro.xutils.util.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * One SQLite database file and the entities stored in it (see TableInfo for the mapping). A
 * table is created when an entity class is first used.
 */
public class DbUtils {

	/**
	 * Keyed by the file's absolute path; only the static synchronized create reads or writes it.
	 */
	private static final HashMap<String, DbUtils> daoMap = new HashMap<String, DbUtils>();

	private final SQLiteDatabase database;
	/**
	 * Classes whose CREATE TABLE already ran through this instance, so later calls skip that
	 * statement.
	 */
	private final HashSet<Class<?>> createdTables = new HashSet<Class<?>>();

	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Opens (creating it and its folder if needed) the database dbDir/dbName, one instance per
	 * file. With a listener, a stored version (user_version) older than dbVersion is upgraded by
	 * the listener and dbVersion is stored; without one the stored version stays.
	 */
	public static synchronized DbUtils create(Context context, String dbDir, String dbName, int dbVersion,
			DbUpgradeListener dbUpgradeListener) {
		File dbFile = new File(dbDir, dbName);
		DbUtils dao = daoMap.get(dbFile.getAbsolutePath());
		// A closed connection left in the map is replaced by a freshly opened one for the same
		// file.
		if (dao == null || !dao.database.isOpen()) {
			// Creates the parent folders first so that opening a database in a folder that does
			// not exist yet can succeed.
			dbFile.getParentFile().mkdirs();
			dao = new DbUtils(SQLiteDatabase.openOrCreateDatabase(dbFile, null));
			daoMap.put(dbFile.getAbsolutePath(), dao);
		}
		// Example: with a stored version of 1 and a dbVersion of 3, onUpgrade gets (1, 3) and then
		// 3 is stored. A stored version equal to or above dbVersion calls nothing. The version is
		// set only after the listener returns, so a listener that throws leaves the old version,
		// and the next create tries again.
		int oldVersion = dao.database.getVersion();
		if (dbUpgradeListener != null && oldVersion < dbVersion) {
			dbUpgradeListener.onUpgrade(dao, oldVersion, dbVersion);
			dao.database.setVersion(dbVersion);
		}
		return dao;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	/** Inserts the entity, or replaces the row with the same ID. */
	public void saveOrUpdate(Object entity) throws DbException {
		TableInfo table = createTableIfNotExist(entity.getClass());
		StringBuilder marks = new StringBuilder();
		// One argument per column, in column order; three columns give the placeholders "?,?,?".
		Object[] args = new Object[table.columns.size()];
		for (int i = 0; i < args.length; i++) {
			marks.append(i == 0 ? "?" : ",?");
			args[i] = getValue(table, entity, i);
		}
		// REPLACE removes any row whose PRIMARY KEY ID conflicts and then inserts, so each ID
		// keeps only one row.
		execNonQuery("REPLACE INTO " + table.tableName + " (" + String.join(",", table.columns) + ") VALUES ("
				+ marks + ")", args);
	}

	/** Sets the named columns (all but ID when none are named) from the entity in the rows matched. */
	public void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames) throws DbException {
		TableInfo table = createTableIfNotExist(entity.getClass());
		List<String> names = Arrays.asList(updateColumnNames);
		StringBuilder sql = new StringBuilder("UPDATE ").append(table.tableName).append(" SET ");
		List<Object> args = new ArrayList<Object>();
		for (int i = 0; i < table.columns.size(); i++) {
			// ID is never set. Names are matched exactly against the column names: for columns
			// [ID, NAME, PRICE] and the name "PRICE", this builds "UPDATE T SET PRICE=?".
			if (i != table.idIndex && (names.isEmpty() || names.contains(table.columns.get(i)))) {
				sql.append(args.isEmpty() ? "" : ",").append(table.columns.get(i)).append("=?");
				args.add(getValue(table, entity, i));
			}
		}
		// With no conditions no WHERE is added, so every row is updated. The WHERE arguments go
		// after the SET values, matching the order of the placeholders.
		if (whereBuilder != null && whereBuilder.toString().length() > 0) {
			sql.append(" WHERE ").append(whereBuilder);
			args.addAll(whereBuilder.getArgs());
		}
		execNonQuery(sql.toString(), args.toArray());
	}

	public void delete(Object entity) throws DbException {
		TableInfo table = createTableIfNotExist(entity.getClass());
		// A class with no ID column (idIndex -1) is treated like a null ID and throws.
		Object id = table.idIndex < 0 ? null : getValue(table, entity, table.idIndex);
		if (id == null) {
			throw new DbException("the id of " + entity.getClass().getName() + " is null");
		}
		deleteById(entity.getClass(), id);
	}

	public void deleteById(Class<?> entityType, Object idValue) throws DbException {
		TableInfo table = createTableIfNotExist(entityType);
		WhereBuilder where = WhereBuilder.b(TableInfo.ID, "=", idValue);
		execNonQuery("DELETE FROM " + table.tableName + " WHERE " + where, where.getArgs().toArray());
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	/**
	 * The cast to T relies on the selector's entity type matching the T the caller expects.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		// Creating the table first lets a query on a class that was never saved return an empty
		// list instead of failing.
		createTableIfNotExist(selector.getEntityType());
		List<T> result = new ArrayList<T>();
		Cursor cursor = execQuery(selector.toString(), selector.getArgs());
		try {
			while (cursor.moveToNext()) {
				result.add((T) CursorUtils.getEntity(this, cursor, selector.getEntityType(), 0));
			}
		} finally {
			// The cursor is closed even when mapping a row throws.
			IOUtils.closeQuietly(cursor);
		}
		return result;
	}

	public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
		return findFirst(Selector.from(entityType).where(TableInfo.ID, "=", idValue));
	}

	/** The first row the selector finds, or null. */
	public <T> T findFirst(Selector selector) throws DbException {
		// limit(1) changes the selector that was passed in, so it keeps that limit afterwards.
		List<T> result = findAll(selector.limit(1));
		return result.isEmpty() ? null : result.get(0);
	}

	public Cursor execQuery(String sql) throws DbException {
		return execQuery(sql, new ArrayList<Object>());
	}

	/**
	 * The cursor comes back open; the caller must close it, as findAll does.
	 */
	private Cursor execQuery(String sql, final List<Object> args) throws DbException {
		try {
			// Binds each value with its own type (integer, real, text, blob), not as text.
			return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
				@Override
				public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
						SQLiteQuery query) {
					// SQLite numbers its parameters from 1, hence i + 1. The selection args given
					// to rawQueryWithFactory stay null because the values are bound here.
					for (int i = 0; i < args.size(); i++) {
						DatabaseUtils.bindObjectToProgram(query, i + 1, args.get(i));
					}
					return new SQLiteCursor(driver, editTable, query);
				}
			}, sql, null, null);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public void execNonQuery(String sql) throws DbException {
		execNonQuery(sql, new Object[0]);
	}

	private void execNonQuery(String sql, Object[] args) throws DbException {
		try {
			database.execSQL(sql, args);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private Object getValue(TableInfo table, Object entity, int index) throws DbException {
		try {
			return table.getValue(entity, index);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	/**
	 * Synchronized so that two threads cannot both run CREATE TABLE for one class or change
	 * createdTables at the same time.
	 */
	private synchronized TableInfo createTableIfNotExist(Class<?> entityType) throws DbException {
		TableInfo table = TableInfo.get(entityType);
		if (!createdTables.contains(entityType)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.tableName).append(" (");
			for (int i = 0; i < table.columns.size(); i++) {
				// Example: columns [ID, NAME] holding a long and a String give "CREATE TABLE IF
				// NOT EXISTS Item (ID INTEGER PRIMARY KEY, NAME TEXT)".
				sql.append(i == 0 ? "" : ", ").append(table.columns.get(i)).append(' ').append(table.getColumnType(i))
						.append(i == table.idIndex ? " PRIMARY KEY" : "");
			}
			execNonQuery(sql.append(")").toString());
			// The class is recorded only after the statement succeeds, so a failed create is tried
			// again on the next call.
			createdTables.add(entityType);
		}
		return table;
	}
}
