package com.jb.smartkit.smartdatabase.database;

import static com.jb.smartkit.smartdatabase.database.SmartQuery.runInBackground;
import static com.jb.smartkit.smartdatabase.database.SmartQuery.runInBackgroundCount;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.database.SmartQuery.BackgroundJob;
import com.jb.smartkit.smartdatabase.database.SmartQuery.BackgroundJobCount;
import com.jb.smartkit.smartdatabase.database.SmartQuery.CallbackResult;
import com.jb.smartkit.smartdatabase.database.SmartQuery.CallbackResultCount;
import com.jb.smartkit.smartdatabase.database.SmartQuery.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SmartDatabase {
	private String name;
	private Context context;
	protected SQLiteDatabase database;

	/**
	 * Class implementing the methods that handle database versioning
	 */
	private Class<?> updater;
	private int version;
	
	
	/**
	 * Describes each registered model class once; keyed by class, so a model passed twice keeps
	 * its first Table.
	 */
	private Map<Class<? extends SmartModel>, Table> MODEL_DESCRIBE_CACHE = new HashMap<Class<? extends SmartModel>, Table>();
	
	/**
	 * The Table descriptions must exist before the builder runs, because the builder's onCreate
	 * and statement preparation iterate over them.
	 */
	private SmartDatabase(Context context,String name, Class<?> updater, int version, Class<? extends SmartModel>... models) {
		this.name 	 = name;
		this.updater = updater;
		this.version = version;
		this.context = context;
		registerModel(PreferenceManager.getDefaultSharedPreferences(context), models);
		// The builder opens the database, runs create or version scripts, prepares each table's
		// statements and stores the open handle in the database field.
		new SmartDatabaseBuilder(context,this); 
	}

	/**
	 * A null varargs array registers nothing; duplicate classes are skipped so an existing Table
	 * is not replaced.
	 */
	private void registerModel(SharedPreferences prefs,Class<? extends SmartModel>... clazz) {
		if(clazz==null) 
			return;
		for(Class<? extends SmartModel> c:clazz) {
			if(!MODEL_DESCRIBE_CACHE.containsKey(c))
				MODEL_DESCRIBE_CACHE.put(c,new Table(c, prefs));
		}
	}
	
	/**
	 * Each table is closed before the shared handle, because every table took its own reference on
	 * that handle when prepared.
	 */
	public void close() {
		for (Iterator<Table> tableIterator = MODEL_DESCRIBE_CACHE.values().iterator(); tableIterator.hasNext();) {
			Table table = tableIterator.next();
			table.closeDatabase();
		}
		// Throws NullPointerException if no model was registered, since the database field is only
		// set while preparing tables.
		database.close();
	}
	
	public SQLiteDatabase getDatabase() {
		return database;
	}
	
	/**
	 * Use this method to insert all SmartModel class objects in a list passed
	 * as a method parameter, one after another.
	 * 
	 * @param toInsert
	 *            collection (list) with the SmartModel class objects to be
	 *            inserted
	 * @return false if the collection is empty or an insert fails
	 */
	public boolean insertAll(Collection<? extends SmartModel> toInsert) {
		// Returns false for an empty collection; all models are run against the Table of the first
		// model's class.
		return SmartQuery.queryAll(toInsert, Query.INSERT);
	}

	/**
	 * Use this method to update all SmartModel class objects in a list passed
	 * as a method parameter, one after another.
	 * 
	 * @param toUpdate
	 *            collection (list) with the SmartModel class objects to be
	 *            updated
	 * @return false if the collection is empty or an update fails
	 */
	public boolean updateAll(Collection<? extends SmartModel> toUpdate) {
		return SmartQuery.queryAll(toUpdate, Query.UPDATE);
	}

	/**
	 * Use this method to delete all SmartModel class objects in a list passed
	 * as a method parameter, one after another.
	 * 
	 * @param toDelete
	 *            collection (list) with the SmartModel class objects to be
	 *            deleted
	 * @return false if the collection is empty or a delete fails
	 */
	public boolean deleteAll(Collection<? extends SmartModel> toDelete) {
		return SmartQuery.queryAll(toDelete, Query.DELETE);
	}

	/**
	 * 
	 * Allows you to delete more than one row based on a custom where, returns
	 * number of deleted elements.
	 * 
	 * @param table
	 *            class of the desired table registered in initDatabase()
	 * @param where
	 *            any custom where clause
	 * @return number of deleted elements
	 */
	public long deleteWhere(Class<? extends SmartModel> table, String where) {
		// Throws RuntimeException if the class was never registered in any open database.
		return SmartQuery.checkTable(table).deleteByWhere(where);
	}

	/**
	 * 
	 * Allows you to delete more than one row based on a custom where clause,
	 * return true if action was correct, else false
	 * 
	 * @param table
	 *            class of the desired table registered in initDatabase()
	 * @param where
	 *            any custom where clause
	 * @return operation status
	 */
	public boolean deleteWhereB(Class<? extends SmartModel> table, String where) {
		return SmartQuery.checkTable(table).deleteByWhereB(where);
	}

	/**
	 * Returns count of elements in selected table or 0 if there are no elements
	 * 
	 * @param table
	 *            class of the desired table registered in initDatabase()
	 * @return count of elements in selected table
	 */
	public long countTable(Class<? extends SmartModel> table) {
		return SmartQuery.checkTable(table).countAll();
	}

	/**
	 * Returns count of elements in selected table or 0 if there are no elements
	 * based on a custom where clause
	 * 
	 * @param table
	 *            class of the desired table registered in initDatabase()
	 * @param where
	 *            any custom where clause
	 * @return count of elements in selected table
	 */
	public long countWhere(Class<? extends SmartModel> table, String where) {
		return SmartQuery.checkTable(table).countWhere(where);
	}

	/**
	 * Returns true if elements in selected table exist or false if there are no
	 * elements based on a custom where clause
	 * 
	 * @param table
	 *            class of the desired table registered in initDatabase()
	 * @param where
	 *            any custom where clause
	 * @return true or false if desired element exists in table
	 */
	public boolean exists(Class<? extends SmartModel> table, String where) {
		return SmartQuery.checkTable(table).exists(where);
	}



	/**
	 * Fire-and-forget variant: the result is computed on a new thread and discarded.
	 */
	public Thread deleteWhereInBackground(final Class<? extends SmartModel> table,final String where) {
		return deleteWhereInBackground(table, where, null);
	}

	/**
	 * 
	 * Allows you to delete more than one row based on a custom where, returns
	 * number of deleted elements.
	 * 
	 *
	 * @param table
	 *            class of the desired table
	 * @param where
	 *            any custom where clause
	 * @param callback
	 *            listener that returns deleted elements count
	 */
	
	public Thread deleteWhereInBackground(final Class<? extends SmartModel> table,
			final String where, CallbackResultCount callback) {
		// Each call starts a new thread; the callback runs on that background thread, not on the
		// caller's thread.
		return runInBackgroundCount(new BackgroundJobCount() {
			public long backgroundJob() {
				return SmartQuery.checkTable(table).deleteByWhere(where);
			}
		}, callback);
	}

	public Thread deleteWhereBInBackground(final Class<? extends SmartModel> table,
			final String where) {
		return deleteWhereBInBackground(table, where, null);
	}

	/**
	 * 
	 * Allows you to delete more than one row based on a custom where clause,
	 * return true if action was correct, else false
	 * 
	 *
	 * @param table
	 *            class of the desired table
	 * @param where
	 *            any custom where clause
	 * @param callback
	 *            listener that returns operation status
	 */
	public Thread deleteWhereBInBackground(final Class<? extends SmartModel> table,
			final String where, CallbackResult callback) {
		return runInBackground(new BackgroundJob() {
			public boolean backgroundJob() {
				return SmartQuery.checkTable(table).deleteByWhereB(where);
			}
		}, callback);
	}

	/**
	 * 
	 * 
	 * @param table
	 *            class of the desired table
	 * @param callback
	 *            listener that returns count of elements in table
	 */
	public Thread countTableInBackground(final Class<? extends SmartModel> table,
			CallbackResultCount callback) {
		return runInBackgroundCount(new BackgroundJobCount() {
			public long backgroundJob() {
				return SmartQuery.checkTable(table).countAll();
			}
		}, callback);
	}

	/**
	 * 
	 * @param table
	 *            class of the desired table
	 * @param where
	 *            any custom where clause
	 * @param callback
	 *            listener that returns count of elements in table
	 */
	public Thread countWhereInBackground(final Class<? extends SmartModel> table,
			final String where, CallbackResultCount callback) {
		return runInBackgroundCount(new BackgroundJobCount() {
			public long backgroundJob() {
				return SmartQuery.checkTable(table).countWhere(where);
			}
		}, callback);
	}

	/**
	 * 
	 * @param table
	 *            class of the desired table
	 * @param where
	 *            any custom where clause
	 * @param callback
	 *            listener that returns true or false if desired element exists
	 *            in table
	 */
	public Thread existsInBackground(final Class<? extends SmartModel> table,
			final String where, CallbackResult callback) {
		return runInBackground(new BackgroundJob() {
			public boolean backgroundJob() {
				return SmartQuery.checkTable(table).exists(where);
			}
		}, callback);
	}


	/**
	 * Use this method to insert all SmartModel class objects in a list passed
	 * as a method parameter, one after another, on a background thread.
	 * 
	 * @param toInsert
	 *            collection (list) with the SmartModel class objects to be
	 *            inserted
	 */
	public Thread insertAllInBackground(Collection<? extends SmartModel> toInsert) {
		return insertAllInBackground(toInsert, null);
	}

	/**
	 * Use this method to insert all SmartModel class objects in a list passed
	 * as a method parameter, one after another, on a background thread.
	 * 
	 * @param toInsert
	 *            collection (list) with the SmartModel class objects to be
	 *            inserted
	 * @param callback
	 *            listener that returns failure or success
	 */
	public Thread insertAllInBackground(Collection<? extends SmartModel> toInsert,
			CallbackResult callback) {
		return queryAllInBackground(toInsert, callback, Query.INSERT);
	}

	/**
	 * Use this method to update all SmartModel class objects in a list passed
	 * as a method parameter, one after another, on a background thread.
	 * 
	 * @param toUpdate
	 *            collection (list) with the SmartModel class objects to be
	 *            updated
	 */
	public Thread updateAllInBackground(Collection<? extends SmartModel> toUpdate) {
		return updateAllInBackground(toUpdate, null);
	}

	/**
	 * Use this method to update all SmartModel class objects in a list passed
	 * as a method parameter, one after another, on a background thread.
	 * 
	 * @param toUpdate
	 *            collection (list) with the SmartModel class objects to be
	 *            updated
	 * @param callback
	 *            listener that returns failure or success
	 */
	public Thread updateAllInBackground(Collection<? extends SmartModel> toUpdate,
			CallbackResult callback) {
		return queryAllInBackground(toUpdate, callback, Query.UPDATE);
	}

	/**
	 * Use this method to delete all SmartModel class objects in a list passed
	 * as a method parameter, one after another, on a background thread.
	 * 
	 * @param toDelete
	 *            collection (list) with the SmartModel class objects to be
	 *            deleted
	 */
	public Thread deleteAllInBackground(Collection<? extends SmartModel> toDelete) {
		return deleteAllInBackground(toDelete, null);
	}

	/**
	 * Use this method to delete all SmartModel class objects in a list passed
	 * as a method parameter, one after another, on a background thread.
	 * 
	 * @param toDelete
	 *            collection (list) with the SmartModel class objects to be
	 *            deleted
	 * @param callback
	 *            listener that returns failure or success
	 */
	public Thread deleteAllInBackground(Collection<? extends SmartModel> toDelete,
			CallbackResult callback) {
		return queryAllInBackground(toDelete, callback, Query.DELETE);
	}

	/**
	 * The collection is read on the background thread, so the caller must not modify it until the
	 * thread ends.
	 */
	protected Thread queryAllInBackground(final Collection<? extends SmartModel> toQuery,
			CallbackResult callback, final Query query) {
		return runInBackground(new BackgroundJob() {
			public boolean backgroundJob() {
				return SmartQuery.queryAll(toQuery, query);
			}
		}, callback);
	}
	
	/**
	 * Builds a new config per call; models are passed through to the server call unchanged.
	 */
	public void sendInBackground(String url, CallbackResult callback, SmartModel... models) {
		SmartApiConfig config = new SmartApiConfig(url);
		SmartApi.sendToServer(config, callback, models);
	}

	/**
	 * A live view of the cache, not a copy.
	 */
	protected Collection<Table> getTables() {
		return MODEL_DESCRIBE_CACHE.values();
	}

	protected Class<?> getUpdater() {
		return updater;
	}

	public int getVersion() {
		return version;
	}

	public String getName() {
		return name;
	}

	/**
	 * Dumps current database to the sdcard/dbName.db file
	 */
	public void dump() {
		// Writes to external storage only if it is writable; failures are silently ignored.
		SmartDatabase.dump(this);
	}

	/**
	 * Drop current database
	 */
	public void drop() {
		// Removes the file only; prepared statements and the open handle in this instance are not
		// closed here.
		context.deleteDatabase(name);
	}

	/**
	 * Opens or create the SQLite database the database engine manages.
	 * Tables are created for the registered model classes inside the app's
	 * databases directory. If database file does not exist it will be created
	 * for you automatically.
	 * 
	 * @param context
	 * 			
	 * @param name
	 *            database name
	 * 
	 * @param updater
	 *            class implementing the methods that handle database
	 *            versioning
	 * 
	 * @param version
	 *            database version number to simulate some simple migration
	 *            process
	 * 
	 * @param assetsDbPath
	 *            path to the database in static application assets.
	 * 
	 * @param models
	 *            .class array of the used by database model classes which
	 *            extends SmartModel class
	 * 
	 * @return database object
	 * 
	 */
	public static SmartDatabase open(Context context,String name, Class<?> updater, int version,
			String assetsDbPath, Class<? extends SmartModel>... models) {
		// The asset copy must happen before construction so the builder opens the copied file
		// instead of creating empty tables.
		if (!TextUtils.isEmpty(assetsDbPath))
			copyDatabase(context, assetsDbPath, name);
		
		return new SmartDatabase(context, name, updater, version, models);
	}

	/**
	 * Dumps SQLite database to sdcard/name_of_the_database.db file
	 * 
	 * @param database
	 *            database to dump
	 * 
	 */
	public static void dump(SmartDatabase database) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			
			if (sd.canWrite()) {
				String backupDBPath = database.getName() + ".db";
				File currentDB = database.context.getDatabasePath(database.getName());
				File backupDB = new File(sd, backupDBPath);

				// Nothing is written when the database file has not been created yet.
				if (currentDB.exists()) {
					// Closing a channel closes its stream, on the error path too.
					try (FileChannel src = new FileInputStream(currentDB)
							.getChannel();
							FileChannel dst = new FileOutputStream(backupDB)
							.getChannel()) {
						// Copies the whole file from position 0; an existing backup with the same
						// name is overwritten.
						dst.transferFrom(src, 0, src.size());
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	private static void copyDatabase(Context context,String dbInAssets, String dbInDevice) {
		// Opening once through a helper makes sure the databases directory and file exist, so the
		// FileOutputStream below has a target.
		new SQLiteOpenHelper(context, dbInDevice, null, 1) {
			public void onCreate(SQLiteDatabase db) {
			};

			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
			};
		}.getWritableDatabase().releaseReference();

		byte[] buffer = new byte[1024];
		File currentDB = context.getDatabasePath(dbInDevice);
		// The copy runs on every open with an asset path, overwriting any data already in the
		// device database. Both streams are closed, and a failed copy stops the open.
		try (InputStream myInput = context.getAssets().open(dbInAssets);
				OutputStream myOutput = new FileOutputStream(currentDB)) {
			int length;
			// read returns -1 at end of stream; a read of 0 also ends the loop.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
