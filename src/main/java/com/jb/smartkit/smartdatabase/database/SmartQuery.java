package com.jb.smartkit.smartdatabase.database;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SmartQuery {

	protected static final String TABLE_NOT_REGISTERED_ERROR = " Error. Table is not registered. Forget about add .class to initDatabase()?";
	
	protected static interface BackgroundJob {
		boolean backgroundJob();
	}

	protected static interface FindInBackgroundJob<T> {
		List<T> backgroundJob();
	}

	protected static interface BackgroundJobCount {
		long backgroundJob();
	}

	/**
	 * Allows check return status of a background job
	 */
	public static interface CallbackResult {
		void onFinish(boolean returnBoolean);
	}

	/***
	 * Interface used to allow returns all founded elements
	 * 
	 *
	 * @param <T>
	 *            type of the found elements
	 */
	public static interface CallbackFind<T> {
		void onFound(List<T> find);
	}

	/**
	 * Interface used to allow check counts of elements in table
	 */
	public static interface CallbackResultCount {
		void onFinish(long count);
	}

	/***
	 * Runs the given find job on a background thread. If Callback object will
	 * be set, after finish your task, will returns all founded elements
	 * 
	 *
	 * @param job
	 *            {@link FindInBackgroundJob} create by user
	 * @param callback
	 *            {@link CallbackFind} listener than returns list of founded
	 *            elements
	 */
	protected static <T> Thread findInBackground(final FindInBackgroundJob<T> job,
			final CallbackFind<T> callback) {
		// Starts a new unpooled thread per call; the callback runs on it.
		Thread t = new Thread(new Runnable() {

			public void run() {
				// Lowers priority so the job competes less with the UI thread.
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				List<T> result = job.backgroundJob();
				if (callback != null)
					callback.onFound(result);
			}
		});
		t.start();
		return t;
	}

	/**
	 * Allows you to call any query on the table, if Callback object will be
	 * set,after finish your task, will returns result as a boolean
	 * 
	 * @param job
	 *            {@link BackgroundJob}
	 * @param callback
	 *            {@link CallbackResult}
	 */
	protected static Thread runInBackground(final BackgroundJob job, final CallbackResult callback) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				boolean result = job.backgroundJob();
				if (callback != null)
					callback.onFinish(result);
			}
		});
		t.start();
		return t;
	}

	/**
	 * Allows you to call any count query on the table, if Callback object will
	 * be set, after finish your task, will returns result as a long
	 * 
	 * @param job
	 *            {@link BackgroundJobCount}
	 * @param callback
	 *            {@link CallbackResultCount}
	 */
	protected static Thread runInBackgroundCount(final BackgroundJobCount job,
			final CallbackResultCount callback) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				long result = job.backgroundJob();
				if (callback != null)
					callback.onFinish(result);
			}
		});
		t.start();
		return t;
	}

	/**
	 * Lookup is by exact class; unregistered classes throw an unchecked exception instead of
	 * returning null.
	 */
	protected static Table checkTable(Class<? extends SmartModel> table) {
		Table tmp = Table.DATABASE_TABLES_CACHE.get(table);
		if (tmp == null)
			throw new RuntimeException(TABLE_NOT_REGISTERED_ERROR);
		return tmp;
	}
	
	protected static enum Query {
		INSERT, UPDATE, DELETE;
	}

	protected static boolean queryAll(Collection<? extends SmartModel> toQuery, Query query) {
		// Throws NullPointerException for a null collection; empty returns false.
		if (toQuery.size() <= 0)
			return false;

		boolean toReturn = true;
		Iterator<? extends SmartModel> iterator = toQuery.iterator();

		// The table of the first model is used for the whole collection
		Table t = null;
		while (iterator.hasNext()) {
			SmartModel model = iterator.next();

			// Later models must share the first model's table; a different class is not looked up
			// again.
			if (t == null)
				t = Table.DATABASE_TABLES_CACHE.get(model.getClass());
			if (t == null)
				throw new RuntimeException(TABLE_NOT_REGISTERED_ERROR);

			switch (query) {
			case INSERT:
				// Short-circuit: after the first failure, the remaining models are still iterated
				// but no longer queried.
				toReturn = toReturn && model.insert(t);
				break;
			case UPDATE:
				toReturn = toReturn && model.update(t);
				break;
			case DELETE:
				toReturn = toReturn && model.delete(t);
				break;
			}
		}

		return toReturn;
	}
}
