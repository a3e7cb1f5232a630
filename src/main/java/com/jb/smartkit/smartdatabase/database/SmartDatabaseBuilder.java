/*
 * Builds and migrates the SQLite schema for a SmartDatabase and prepares each registered table's
 * statements. The constructor opens the file through SQLiteOpenHelper, which calls onCreate for a
 * new file with every registered table's CREATE SQL, or onUpgrade/onDowngrade when the stored
 * version differs from the requested one. Migrations take SQL from the updater class's @Version
 * methods, sorted and run one statement at a time. Once the schema is in place, prepareStatements
 * binds each table to the open database and sets the owning SmartDatabase's database field.
 */
package com.jb.smartkit.smartdatabase.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Version;
import com.jb.smartkit.smartdatabase.utils.LibUtils;
import com.jb.smartkit.smartdatabase.utils.SmartUtils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class SmartDatabaseBuilder extends SQLiteOpenHelper {
	private SmartDatabase smartDatabase;

	protected SmartDatabaseBuilder(Context context,SmartDatabase smartDatabase) {
		super(context, smartDatabase.getName(), null, smartDatabase.getVersion());
		this.smartDatabase = smartDatabase;
		// Opening here makes any create or migration callback run before prepareStatements
		// compiles statements against the tables.
		getWritableDatabase().releaseReference();
		prepareStatements();
	}

	public void onCreate(SQLiteDatabase db) {
		List<String> sqlList = prepareCreate(smartDatabase);
		Iterator<String> iterator = sqlList.iterator();
		while (iterator.hasNext()) {
			db.execSQL(iterator.next());
		}
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// With no updater class, a version change runs no SQL and only the stored version number
		// moves.
		if (smartDatabase.getUpdater() != null) {
			for (String sql : prepareUpdateSQL(oldVersion, newVersion))
				execStatements(db, sql);
		}
	}

	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (smartDatabase.getUpdater() != null) {
			for (String sql : prepareDowngradeSQL(oldVersion, newVersion))
				execStatements(db, sql);
		}
	}

	/**
	 * Runs each statement of one version method's SQL in turn, as execSQL runs only the first. A
	 * piece that doesn't compile yet, cut at a ';' inside a quote or a trigger body, joins the next;
	 * what is left at the end runs as it is, so a real error is thrown.
	 */
	private static void execStatements(SQLiteDatabase db, String sql) {
		String statement = "";
		for (String part : sql.split(";")) {
			statement += part;
			// Blank pieces, such as whitespace after the last ';', are skipped.
			if (statement.trim().isEmpty())
				continue;
			try {
				// Compiling is a trial run: a piece that fails, e.g. "INSERT INTO t VALUES('a"
				// from "...('a;b')", gets its ';' back and is joined with "b')" to form the full
				// statement.
				db.compileStatement(statement).close();
			} catch (SQLiteException e) {
				statement += ";";
				continue;
			}
			db.execSQL(statement);
			statement = "";
		}
		if (!statement.trim().isEmpty())
			db.execSQL(statement);
	}

	private List<String> prepareUpdateSQL(int lastVersion, int newVersion) {
		return prepareVersionControlSQL(true, lastVersion, newVersion);
	}

	private List<String> prepareDowngradeSQL(int lastVersion, int newVersion) {
		return prepareVersionControlSQL(false, lastVersion, newVersion);
	}

	/**
	 * The SQL of each matching version method, run one statement at a time; upgrades run in
	 * ascending version order, downgrades in reverse.
	 */
	private List<String> prepareVersionControlSQL(boolean update, int lastVersion,
			int newVersion) {
		LinkedList<SmartUtils.SortMethod> desiredMethods = new LinkedList<SmartUtils.SortMethod>();
		List<String> sqlList = new LinkedList<String>();

		Class<?> updater = smartDatabase.getUpdater();
		// One updater instance serves every version method.
		Object updaterInstance = LibUtils.createInstanceOf(updater);

		for (Method m : updater.getDeclaredMethods()) {
			Version version = m.getAnnotation(Version.class);
			// SmartUtils.checkVersion decides which annotated methods apply for this direction and
			// version pair, and checkMethod validates each one before it is queued.
			if (SmartUtils.checkVersion(version, update, lastVersion, newVersion)) {
				SmartUtils.checkMethod(m);
				desiredMethods.add(new SmartUtils.SortMethod(version.value(), m));
			}
		}

		Collections.sort(desiredMethods,
				update ? SmartUtils.SortMethod.comparator : SmartUtils.SortMethod.comparatorReverse);

		for (SmartUtils.SortMethod sortMethod : desiredMethods) {
			sqlList.add(sortMethod.fetchSQLCommand(updaterInstance));
		}

		return sqlList;
	}

	private List<String> prepareCreate(SmartDatabase database) {
		List<String> tablePrepare = new LinkedList<String>();
		for (Table table : database.getTables()) {
			tablePrepare.add(table.create());
		}
		return tablePrepare;
	}

	private void prepareStatements() {
		// Each table gets its utils, and then its delete, insert, update, count and exists
		// statements are compiled on the writable database. With no registered tables the loop
		// never runs, and SmartDatabase.database stays null.
		for (Table table : smartDatabase.getTables()) {
			table.prepareUtils();
			SQLiteDatabase db = getWritableDatabase();
			table.openDatabase(db);
			table.prepareDelete(db);
			table.prepareInsert(db);
			table.prepareUpdate(db);
			table.prepareCount(db);
			table.prepareExists(db);
			smartDatabase.database = db;
		}
	}

}
