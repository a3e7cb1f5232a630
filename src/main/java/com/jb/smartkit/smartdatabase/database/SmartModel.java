package com.jb.smartkit.smartdatabase.database;

import com.jb.smartkit.smartdatabase.database.SmartQuery.CallbackResult;

import org.json.JSONObject;

public class SmartModel{
	/**
	 * Tracks whether this object is stored in a table; the flag is managed by Table.
	 */
	private boolean isInDatabase;
	/**
	 * True until data is loaded; fetchIfEmpty relies on it to skip reloading.
	 */
	private boolean isEmpty = true;

	protected boolean isInDatabase() {
		return isInDatabase;
	}

	public SmartModel() {
	}

	protected void setInDatabase(boolean isInDatabase) {
		this.isInDatabase = isInDatabase;
	}

	/**
	 * Reflection access failures are reported as false instead of an exception.
	 */
	protected boolean insert(Table table) {
		try {
			return table.insert(this);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Insert model object into its registered table
	 * 
	 * @return false if something go wrong, else return true
	 */
	public boolean insert() {
		// Uses the Table registered for the exact runtime class; a subclass of a registered model
		// is not found.
		Table table = Table.DATABASE_TABLES_CACHE.get(getClass());
		if (table == null) {
			throw new RuntimeException(
					SmartQuery.TABLE_NOT_REGISTERED_ERROR);
		}
		return insert(table);
	}

	protected boolean update(Table table) {
		return table.updateByPrimaryKey(this);
	}

	/**
	 * Updates all fields in selected table based on primary key found in model
	 * class
	 */
	public boolean update() {
		Table table = Table.DATABASE_TABLES_CACHE.get(getClass());
		if (table == null) {
			throw new RuntimeException(
					SmartQuery.TABLE_NOT_REGISTERED_ERROR);
		}
		return update(table);
	}

	protected boolean delete(Table table) {
		return table.deleteByPrimaryKey(this);
	}

	/**
	 * Allows delete selected object from database, based on field marked as
	 * primary
	 * 
	 * @return false if something go wrong, else return true
	 */
	public boolean delete() {
		Table table = Table.DATABASE_TABLES_CACHE.get(getClass());
		if (table == null) {
			throw new RuntimeException(
					SmartQuery.TABLE_NOT_REGISTERED_ERROR);
		}
		return delete(table);
	}

	/**
	 * Loads object data from database, based on primary key only if object is empty
	 * 
	 * @return false if something go wrong, else return true
	 */
	public boolean fetchIfEmpty() {
		// Returns false when already loaded, which callers cannot tell apart from a failed fetch.
		if(!isEmpty) 
			return false;
		return fetch();
	}
	
	/**
	 * Loads object data from database, based on primary key
	 * 
	 * @return false if something go wrong, else return true
	 */
	public boolean fetch() {
		Table table = Table.DATABASE_TABLES_CACHE.get(getClass());
		if (table == null) {
			throw new RuntimeException(
					SmartQuery.TABLE_NOT_REGISTERED_ERROR);
		}
		return table.fetch(this);
	}
	
	/**
	 * Method may use when it's needed to send data to the server
	 * @return object converted to a JSONObject
	 * @throws SmartException
	 */
	public JSONObject toJSON() throws SmartException {
		Table table = Table.DATABASE_TABLES_CACHE.get(getClass());
		if (table == null) {
			throw new RuntimeException(
					SmartQuery.TABLE_NOT_REGISTERED_ERROR);
		}
		try {
			return table.toJSON(this);
		} catch (Exception ex) {
			// Any conversion failure, checked or not, is wrapped as SmartException.
			throw new SmartException(ex);
		}
	}

	/**
	 * Send complete object to the server
	 * @param url location on the server
	 * @param callback event call
	 */
	public void send(String url, CallbackResult callback) {
		SmartApiConfig config = new SmartApiConfig(url);
		SmartApi.sendToServer(config, callback, this);
	}
	
	protected void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}
}
