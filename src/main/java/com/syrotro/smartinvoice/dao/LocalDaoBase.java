/*
 * Opens the app's SQLite database through DbUtils at schema version 2, remembers the entity class
 * given as the subclass's type argument, and wraps the library's save, update, delete and find
 * calls. With the upgrade listener registered, a version change runs the asset scripts
 * db/updateN.sql, one per version step, each in its own transaction. ToMapList and ToObjectList
 * copy entities to and from maps by reflection over getters and setters. GetListBySql and
 * GetEntityBySql map raw query rows to entities, and subclasses run their own queries on the
 * protected db handle.
 */
package com.syrotro.smartinvoice.dao;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.syrotro.smartinvoice.bean.android.EntityBase;
import com.syrotro.xutils.DbUtils;
import com.syrotro.xutils.db.annotation.Transient;
import com.syrotro.xutils.db.sqlite.CursorUtils;
import com.syrotro.xutils.db.sqlite.Selector;
import com.syrotro.xutils.db.sqlite.WhereBuilder;
import com.syrotro.xutils.exception.DbException;
import com.syrotro.xutils.util.IOUtils;
import com.syrotro.xutils.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalDaoBase<T extends EntityBase> {

	protected DbUtils db;
    private Context context;
    /**
     * Used by the methods that take no class argument. It is set only when the direct subclass
     * extends LocalDaoBase with a concrete type argument; otherwise it stays null.
     */
    private Class<T> clazz;
	public final String DB_NAME = "smartinvoice.db";
	public final String PACKAGE_NAME = "com.syrotro.smartinvoice";
	public final String DB_PATH = "/data"
	+ Environment.getDataDirectory().getAbsolutePath() + "/"
			+ PACKAGE_NAME + "/databases/";
 
	/**
	 * When isupdatedb is true the DbUpgrade listener is registered, so version changes run the
	 * asset scripts; when it is false no listener is given.
	 */
	@SuppressWarnings("unchecked")
	public LocalDaoBase(Context context,Boolean isupdatedb) {
		this.context = context;
		if (db == null) {
			if (isupdatedb) {
				db = DbUtils.create(context, DB_PATH, DB_NAME, 2,
						new DbUpgrade());
			} else {
				db = DbUtils.create(context, DB_PATH, DB_NAME, 2, null);
			}
		}
		ParameterizedType type = null;
		try {
			// For a subclass declared as extends LocalDaoBase<Foo> this is a ParameterizedType
			// whose first argument is Foo. For a raw subclass it is a plain Class, so the cast
			// throws, the empty catch swallows the exception and clazz stays null.
			type = (ParameterizedType) getClass()
					.getGenericSuperclass();
			if (type == null) {
				return;
			} else {
				clazz = (Class<T>) type.getActualTypeArguments()[0];
			}
		} catch (Exception e) {

		} finally {
			if (type != null) {
				clazz = (Class<T>) type.getActualTypeArguments()[0];
			}
		}
	}

	/**
	 * Declared as an inner class rather than a static one so that updateDb can use the outer
	 * context to open assets.
	 */
	public class DbUpgrade implements DbUtils.DbUpgradeListener {
		@Override
		public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
			LogUtils.i("update smartinvoice,current version is "+newVersion+",oldversion is "+oldVersion);
			updateDb(db, oldVersion, newVersion);
		}
	}
	
	/**
	 * Runs one script per version step in ascending order: going from 1 to 2 runs only
	 * db/update2.sql, while going from 0 to 2 runs update1 and then update2. Each script commits
	 * on its own, so a failing later script leaves the earlier ones applied.
	 */
	private void updateDb(DbUtils db, int oldVersion, int newVersion) {
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			execDBScript(db, "db/update" + i + ".sql");
		}
	}

	/**
	 * A missing asset or a read error is printed and skipped, so updateDb goes on to the next
	 * version. The finally block closes the stream on both paths.
	 */
	private void execDBScript(DbUtils db, String assetName) {
		InputStream is = null;
		try {
			is = context.getAssets().open(assetName);
			String stats = read(is);
			execSqls(db, stats);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	private void execSqls(DbUtils db, String stats) {
		db.getDatabase().beginTransaction();
		boolean allRan = true;
		// Splits on every ';', so a semicolon inside a string literal or a trigger body would cut
		// a statement in two. For "A; B;" the pieces are "A", " B" and "", which run as "A;" and
		// "B;" while the empty tail is skipped.
		String[] sqls = stats.split(";");
		for (int i = 0; i < sqls.length; i++) {
			String sqlStatement = sqls[i].trim();
			LogUtils.i("execSQL"+sqlStatement);
			if (sqlStatement.length() > 0) {
				try {
					db.execNonQuery(sqlStatement + ";");
				} catch (Exception e) {
					allRan = false;
					e.printStackTrace();
				}
			}
		}
		// Commits only if every statement succeeded; otherwise endTransaction rolls the whole
		// script back, even though the later statements were still attempted.
		if (allRan) {
			db.getDatabase().setTransactionSuccessful();
		}
		db.getDatabase().endTransaction();
	}
	
	/**
	 * 读取assets文件夹下SQL脚本内容
	 */
	public static String read(InputStream instream) throws IOException {
		// Reads to the end of the stream in 1 KB chunks and decodes the bytes with the platform
		// default charset; closing the stream is left to the caller.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = instream.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return new String(bos.toByteArray());
	}
	
	
	// 数据库操作
	/**
	 * 保存或更新实体
	 * @param entity
	 * @return
	 */
	public Boolean InsertOrUpdate(T entity) {
		// DbException is swallowed here and in Update, Delete and DeleteByID, so false is the only
		// sign of failure; other runtime exceptions still reach the caller.
		Boolean result = false;
		try {
			db.saveOrUpdate(entity);
			result = true;
		} catch (DbException e) {
		}
		return result;
	}
	/**
	 * 指定字段更新,自定义whereBuilder
	 * @param entity
	 * @param whereBuilder
	 * @param updateColumnNames
	 * @return
	 */
	public Boolean Update(T entity, WhereBuilder whereBuilder, String... updateColumnNames) {
		Boolean result = false;
		try {
			db.update(entity, whereBuilder, updateColumnNames);
			result = true;
		} catch (DbException e) {
		}
		return result;
	}
	
	public Boolean Delete(T entity) {
		Boolean result = false;
		try {
			db.delete(entity);
			result = true;
		} catch (DbException e) {
		}
		return result;
	}
	
	public Boolean DeleteByID(Object idValue) {
		Boolean result = false;
		try {
			db.deleteById(clazz, idValue);
			result = true;
		} catch (DbException e) {
		}
		return result;
	}
	
	public List<T> FindAll(){
		// A DbException yields this empty list rather than null; FindAll(selector) behaves the
		// same way.
		List<T> list=new ArrayList<T>();
		try {
			list= db.findAll(clazz);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public List<T> FindAll(Selector selector){
		List<T> list=new ArrayList<T>();
		try {
			list= db.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * 根据主键查询一个对象
	 * @param idValue
	 * @return
	 */
	public T FindByID(Object idValue){
		// The result is null both when no row has this key and when the lookup throws.
		T t=null;
		try {
			t= db.findById(clazz, idValue);
		} catch (DbException e) {
			e.printStackTrace();
		} 
		return t;
	}
	
	/**
	 * 查询第一条符合条件的记录
	 * @param selectorentity
	 * @return
	 */
	public T FindFirst(Selector selectorentity){
		T t=null;
		try {
			t= db.findFirst(selectorentity);
		} catch (DbException e) {
			e.printStackTrace();
		} 
		return t;
	}
	
	/**
	 * EntityBase to mapList
	 * 
	 * @param list
	 * @return
	 */
	public List<Map<String, Object>> ToMapList(List<T> list) {
		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		if (list != null) {
			Map<String, Object> map = null;
			T t = null;
			for (int i = 0; i < list.size(); i++) {
				t = list.get(i);
				map = ToMapList(t);
				mapList.add(map);
			}
		}
		return mapList;
	}

	/**
	 * Reads only the fields declared on the runtime class and on its direct superclass. For a
	 * field userName it calls the public getUserName() and stores the result under the key
	 * userName. Fields with no such getter, including isX-style boolean accessors, are left out. A
	 * getter that throws ends the copy, and the partly filled map is returned.
	 */
	public Map<String, Object> ToMapList(T t) {
		Method m = null;
		Object value = null;
		Map<String, Object> map = new HashMap<String, Object>();
		Field[] field = t.getClass().getDeclaredFields(); // 获取实体类的所有属性，返回Field数组
		Field[] superfield = t.getClass().getSuperclass().getDeclaredFields();// 获取父类属性
		try {
			String name = ""; // 属性的名字
			String key = name;
			for (int j = 0; j < field.length; j++) { // 遍历所有属性
				name = field[j].getName(); // 获取属性的名字
				key = name;
				name = name.substring(0, 1).toUpperCase()
						+ name.substring(1); // 将属性的首字符大写，方便构造get，set方法
				try {
					m = t.getClass().getMethod("get" + name);
				} catch (NoSuchMethodException e) {
					m = null;
				}
				if (m != null) {
					value = m.invoke(t); // 调用getter方法获取属性值
					map.put(key, value);
				}
			}
			
			for (int j = 0; j < superfield.length; j++) { // 遍历所有属性
				name = superfield[j].getName(); // 获取属性的名字
				key = name;
				name = name.substring(0, 1).toUpperCase()
						+ name.substring(1); // 将属性的首字符大写，方便构造get，set方法
				try {
					// The getter is found on the superclass but invoked on t, so a subclass
					// override of that getter is the one that runs.
					m = t.getClass().getSuperclass()
							.getMethod("get" + name);
				} catch (NoSuchMethodException e) {
					m = null;
				}
				if (m != null) {
					value = m.invoke(t); // 调用getter方法获取属性值
					map.put(key, value);
				}
			}
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * mapList to objectList
	 * 
	 * @param maplist
	 * @return
	 */
	public List<EntityBase> ToObjectList(List<Map<String, Object>> maplist,Class<?> ToObjectType) {
		List<EntityBase> modelList = new ArrayList<EntityBase>();
		// 获取实体类的所有属性，返回Field数组
		Field[] field = ToObjectType.getDeclaredFields();
		EntityBase model = null;
		Map<String, Object> map;
		// Keeps list order, so element i of the result comes from maplist.get(i).
		for (int i = 0; i < maplist.size(); i++) {
			map = maplist.get(i);
			try {
				model = ToObjectList(map,ToObjectType);
			} finally {
				modelList.add(model);
			}
		}
		return modelList;
	}

	public EntityBase ToObjectList(Map<String, Object> map,Class<?> ToObjectType) {
		EntityBase model=null;
		Field[] field = ToObjectType.getDeclaredFields();// 获取实体类的所有属性，返回Field数组
		Field[] superfield = ToObjectType.getSuperclass().getDeclaredFields();
		try {
			model=(EntityBase) ToObjectType.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		try {
			Object value = null;
			String name = ""; // 属性的名字
			Method m = null;
			String  key = name;
			for (int j = 0; j < field.length; j++) { // 遍历所有属性
				name = field[j].getName(); // 获取属性的名字
				key = name;
				// 将属性的首字符大写，方便构造get，set方法
				name = name.substring(0, 1).toUpperCase()
						+ name.substring(1); 
				String fieldType = field[j].getGenericType().toString();
				value = map.get(key); // 根据属性名从map中取值
				Boolean notTransient = (field[j].getAnnotation(Transient.class) == null) ? true
						: false;
				if (notTransient&&value!=null) {
					m = ToObjectType.getMethod("set" + name,
							field[j].getType());
					m.invoke(model, value);
				}
			}
			for (int j = 0; j < superfield.length; j++) { // 遍历所有属性
				name = superfield[j].getName(); // 获取属性的名字
				key = name;
				// 将属性的首字符大写，方便构造get，set方法
				name = name.substring(0, 1).toUpperCase()
						+ name.substring(1); 
				value = map.get(key); // 根据属性名从map中取值
				Boolean notTransient = (superfield[j].getAnnotation(Transient.class) == null) ? true
						: false;
				if (notTransient&&value!=null) {
					m = ToObjectType.getSuperclass().getMethod("set" + name,
							superfield[j].getType());
					m.invoke(model, value);
				}
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		return model;
	}
	
	/**
	 * The method's own type parameter shadows the class's T, so any entity class can be read here,
	 * whatever clazz is. Unlike the CRUD wrappers, DbException reaches the caller, and the cursor
	 * is closed in finally either way.
	 */
	public <T> List<T> GetListBySql(String sql, Class<T> entityType)
			throws DbException {
		List<T> result = new ArrayList<T>();
		Cursor cursor = null;
		try {
			cursor = db.execQuery(sql);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					T entity = CursorUtils.getEntity(db, cursor, entityType,1L);
					result.add(entity);
				}
			}
		} finally {
			IOUtils.closeQuietly(cursor);
		}
		return result;
	}

	public List<T> GetListBySql(String sql) throws DbException {
		List<T> result = new ArrayList<T>();
		Cursor cursor = null;
		try {
			cursor = db.execQuery(sql);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					T entity = CursorUtils.getEntity(db, cursor, clazz,1L);
					result.add(entity);
				}
			}
		} finally {
			IOUtils.closeQuietly(cursor);
		}
		return result;
	}
	
	/**
	 * Maps only the first row; an empty result gives null.
	 */
	public <T> T GetEntityBySql(String sql, Class<T> entityType)
			throws DbException {
		T result = null;
		Cursor cursor = null;
		try {
			cursor = db.execQuery(sql);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					result = CursorUtils.getEntity(db, cursor, entityType,1L);
					break ;
				}
				cursor.close();
			}
		} finally {
			IOUtils.closeQuietly(cursor);
		}
		return result;
	}
	
	/**
	 * 按ID降序查询首条记录，当前始终返回0
	 * @param entityType
	 * @return
	 */
	public int GetMaxId(Class<?> entityType){
		int maxID=0;
		Selector select = Selector.from(entityType).orderBy("ID",true);
		try {
			EntityBase entity= db.findFirst(select);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return maxID;
	}
	
	/**
	 * 按ID降序查询首条记录，当前始终返回0
	 * @return
	 */
	public int GetMaxId(){
		int maxID=0;
		Selector select = Selector.from(clazz).orderBy("ID",true);
		try {
			EntityBase entity= db.findFirst(select);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return maxID;
	}
}
