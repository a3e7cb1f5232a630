package com.jb.smartkit.smartdatabase.database;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//contains list of objects and handlers for queries.

/**
 * Class represents one database table. It hides implementations of almost all database
 * mapping. It generates SQLs for database queries, inserts, updates and deletes.
 *
 * This class contains lot of implementation details, direct access
 * to databases and field access.
 *
 * Cached values are static and it means they are common for all threads.
 */
public final class Table {
    private final static String INSERT_QUERY = "INSERT OR REPLACE INTO %s (%s) values (%s);";
    private final static String DELETE_BY_PRIMARY_KEYS_QUERY = "DELETE FROM %s WHERE %s;";
    private final static String DELETE_BY_WHERE_QUERY = "DELETE FROM %s WHERE ?;";
    private final static String UPDATE_BY_PRIMARY_KEYS_QUERY = "UPDATE %s SET %s WHERE %s;";
    private final static String COUNT_ALL_QUERY = "SELECT COUNT(*) FROM %s;";
    private final static String COUNT_WHERE_QUERY = "SELECT COUNT(*) FROM %s WHERE ?;";
    private final static String EXISTS_WHERE_QUERY = "SELECT COUNT(*) FROM %s WHERE ? LIMIT 1;";

    //static cache of tables for all existing databases
    protected static HashMap<Class<? extends SmartModel>, Table> DATABASE_TABLES_CACHE = new HashMap<Class<? extends SmartModel>, Table>();

    //foreign keys of table
    protected Map<String, AColumn> foreignKeysMap;
    //list of primary keys - can be one or more
    protected List<AColumn> primaryKeys;
    //list of all foreign keys - dependency on another database tables
    protected List<AColumn> foreignKeys;
    //list of all columns - without foreign columns (will be available in foreignKeys field)
    protected List<AColumn> columns;
    //class for the table
    protected Class<? extends SmartModel> modelClass;
    //query statement for deleting rows by primary key
    private SQLiteStatement deleteStatementByPrimaryKey;
    //query statement for deleting rows by where condition
    private SQLiteStatement deleteStatementByWhere;
    //query statement for inserting new model
    private SQLiteStatement insertStatement;
    //query statement for updating model by primary key
    private SQLiteStatement updateStatementByPrimaryKey;
    //query statement for count all
    private SQLiteStatement countStatementAll;
    //query statement for count with where condition
    private SQLiteStatement countStatementWhere;
    //query statement for count exists
    private SQLiteStatement existsStatementWhere;
    //shared preference used during creation
    private SharedPreferences sharedPreferences;
    //opened database instance
    protected SQLiteDatabase databaseInstance;
    //tableName of current table
    protected String tableName;
    //backup array with columns - used in select
    protected String[] columnsForSelect;

    protected Table(Class<? extends SmartModel> clas, SharedPreferences sharedPreferences) {
        this.foreignKeysMap = new HashMap<String, AColumn>();
        this.primaryKeys = new LinkedList<AColumn>();
        this.foreignKeys = new LinkedList<AColumn>();
        this.columns = new LinkedList<AColumn>();
        final TableName tableName = clas.getAnnotation(TableName.class);

        this.sharedPreferences = sharedPreferences;
        this.modelClass = clas;
        this.tableName = tableName.value();
        final List<Field> allFields = new LinkedList<Field>();
        getAllFields(allFields, clas);

        for (Field f : allFields) {
            final Column columnAnnotation = f.getAnnotation(Column.class);
            if (columnAnnotation == null) {
                continue;
            }
            final AColumn c = new AColumn(sharedPreferences, f, columnAnnotation);
            //check if is primary key (not foreign key)
            if (columnAnnotation.primaryKey() && !SmartModel.class.isAssignableFrom(f.getType())) {
                this.primaryKeys.add(c);
                // The last stored key value for this table is restored from shared preferences, so
                // key generation continues across runs.
                c.restorePrimaryKey(this.tableName);
            } else if (SmartModel.class.isAssignableFrom(f.getType())) {//check if is foreign key
                this.foreignKeys.add(c);
                this.foreignKeysMap.put(c.getName(), c);
                c.setReference(true);
            } else {//check normal column
                this.columns.add(c);
            }
        }
        // The table registers itself on construction so that tables referencing this model can
        // find its primary keys. A second construction for the same class overwrites the earlier
        // entry.
        Table.DATABASE_TABLES_CACHE.put(clas, this);
    }

    /**
     * Function get all fields from class and its parents up to SmartModel
     *
     * @param toReturn list the fields are added to
     * @param startClass class to start from
     */
    public static void getAllFields(List<Field> toReturn, Class<?> startClass) {
        final List<Field> currentClassFields = Arrays.asList(startClass.getDeclaredFields());
        toReturn.addAll(currentClassFields);
        final Class<?> parentClass = startClass.getSuperclass();
        // The walk stops below SmartModel, so fields declared in SmartModel itself are never
        // mapped. For a class not derived from SmartModel it continues up to Object.
        if (parentClass != null && parentClass != SmartModel.class) {
            getAllFields(toReturn, parentClass);
        }
    }

    /**
     * Sql generator for table creation
     *
     * @return create table statement
     */
    protected String create() {
        //create list of column definitions
        final List<String> elements = new LinkedList<String>();
        //list for creating primary keys
        final List<AColumn> foreignPrimaryKeys = new LinkedList<AColumn>();
        int index = 1;
        //calculate primary keys from foreign keys
        for (AColumn c : this.foreignKeys) {
            if (c.isPrimaryKey()) {
                foreignPrimaryKeys.add(c);
            }
        }
        //add all primary keys into table - columns directly in table
        for (AColumn c : this.primaryKeys) {
            // A primary key is declared inline only when it is the sole own primary key and no
            // foreign key is primary. Every other case gets the composite PRIMARY KEY clause built
            // below.
            elements.add(c.columnDefPrimary(this.primaryKeys.size() == 1 && foreignPrimaryKeys.size() == 0));
            c.setIndex(index++);
        }
        //add all columns directly
        for (AColumn c : this.columns) {
            elements.add(c.columnDef());
            c.setIndex(index++);
        }
        //add all column - foreign columns
        for (AColumn c : this.foreignKeys) {
            // The referenced table must already be in DATABASE_TABLES_CACHE, so its model class
            // has to be constructed before this one. Otherwise foreign is null and the next lines
            // fail.
            final Table foreign = Table.DATABASE_TABLES_CACHE.get(c.field.getType());
            elements.add(c.columnDefForeign(foreign));
            // A foreign key takes one index but fills as many bind slots as the referenced table
            // has primary keys. For example, with 2 own primary keys, 3 columns and a foreign key
            // to a table with 2 primary keys, the primary keys get 1 and 2, the columns 3 to 5,
            // the foreign key 6, and the next free index is 8.
            c.setIndex(index);
            //for foreign keys table index +n where there are n primary keys
            index += foreign.primaryKeys.size();
        }

        //add all foreign constraints for foreign keys
        for (AColumn c : this.foreignKeys) {
            elements.add(c.getForeignConstraints(Table.DATABASE_TABLES_CACHE.get(c.field.getType())));
        }

        //if there are two or more primary keys generate primary key string
        if (this.primaryKeys.size() > 1 || foreignPrimaryKeys.size() > 0) {
            final List<String> primCols = new LinkedList<String>();
            //add all primary columns
            for (AColumn c : this.primaryKeys) {
                primCols.add(c.getName());
            }
            //add primarys of foreign columns directly
            for (AColumn c : foreignPrimaryKeys) {
                // A foreign primary key contributes all of its referenced columns to the composite
                // key, not its own field name.
                primCols.addAll(c.getForeignColumns());
            }
            elements.add(String.format("PRIMARY KEY(%s)", TextUtils.join(", ", primCols)));
        }

        //join all column definitions into create statement
        return String.format("CREATE TABLE IF NOT EXISTS %s(%s);", this.tableName, TextUtils.join(", ", elements));
    }

    /**
     * Prepare column names used in select and set up column indexes
     */
    protected void prepareUtils() {
        // The order here (primary keys, then columns, then foreign keys) and the index arithmetic
        // must match create(). Insert binds in this same order against columnsForSelect.
        int index = 1;
        final List<String> columnsNames = new LinkedList<String>();
        for (AColumn c : this.primaryKeys) {
            columnsNames.add(c.getName());
            c.setIndex(index++);
        }
        for (AColumn c : this.columns) {
            columnsNames.add(c.getName());
            c.setIndex(index++);
        }
        // This is the same slot counting as in create(): a foreign key advances the index by the
        // referenced table's primary key count.
        for (AColumn c : this.foreignKeys) {
            final Table foreign = Table.DATABASE_TABLES_CACHE.get(c.field.getType());
            columnsNames.addAll(c.getForeignColumns());
            c.setIndex(index);
            index += foreign.primaryKeys.size();
        }
        this.columnsForSelect = columnsNames.toArray(new String[0]);
    }

    /**
     * Compile insert statement into memory with placeholders for bind variables
     *
     * @param database instance
     */
    protected void prepareInsert(SQLiteDatabase database) {
        final List<String> q = new LinkedList<String>();
        int sepCount = 0;
        for (AColumn c : this.foreignKeys) {
            final Table foreign = Table.DATABASE_TABLES_CACHE.get(c.field.getType());
            sepCount += foreign.primaryKeys.size();
        }
        // The placeholder count equals the number of names in columnsForSelect. This holds only if
        // prepareUtils() ran first and each foreign key yields one column per referenced primary
        // key.
        for (int a = 0; a < this.primaryKeys.size() + this.columns.size() + sepCount; a++) {
            q.add("?");
        }
        final String qs = TextUtils.join(", ", q);
        // INSERT OR REPLACE means inserting a model whose primary keys already exist replaces that
        // row instead of failing.
        final String sql = String.format(Table.INSERT_QUERY, this.tableName, TextUtils.join(", ", this.columnsForSelect), qs);
        this.insertStatement = database.compileStatement(sql);
    }

    /**
     * Function compiles delete statement and holds it in memory for fast access
     */
    protected void prepareDelete(SQLiteDatabase database) {
        //prepare delete by where statement
        String sql = String.format(Table.DELETE_BY_WHERE_QUERY, this.tableName);
        this.deleteStatementByWhere = database.compileStatement(sql);
        //prepare delete by primary key statement
        final List<String> cols = new LinkedList<String>();
        for (AColumn c : this.primaryKeys) {
            cols.add(c.getName() + " = ?");
        }
        for (AColumn c : this.foreignKeys) {
            if (c.isPrimaryKey()) {
                for (String s : c.getForeignColumns()) {
                    cols.add(s + " = ?");
                }
            }
        }
        sql = String.format(Table.DELETE_BY_PRIMARY_KEYS_QUERY, this.tableName, TextUtils.join(" AND ", cols));
        this.deleteStatementByPrimaryKey = database.compileStatement(sql);
    }

    /**
     * Function compiles update statement and holds it in memory for fast access
     */
    protected void prepareUpdate(SQLiteDatabase database) {
        final List<String> primCols = new LinkedList<String>();
        final List<String> cols = new LinkedList<String>();
        //prepare update by primary key statement
        for (AColumn c : this.primaryKeys) {
            primCols.add(c.getName() + " = ?");
        }
        for (AColumn c : this.columns) {
            cols.add(c.getName() + " = ?");
        }
        for (AColumn c : this.foreignKeys) {
            cols.add(c.getForeignUpdate());
            if (c.isPrimaryKey()) {
                for (String s : c.getForeignColumns()) {
                    primCols.add(s + " = ?");
                }
            }
        }
        final String sql = String.format(Table.UPDATE_BY_PRIMARY_KEYS_QUERY, this.tableName, TextUtils.join(", ", cols), TextUtils.join(" AND ", primCols));
        this.updateStatementByPrimaryKey = database.compileStatement(sql);
    }

    /**
     * Function compiles count statements and keep it in memory for fast access
     */
    protected void prepareCount(SQLiteDatabase database) {
        final String sql = String.format(Table.COUNT_ALL_QUERY, this.tableName);
        this.countStatementAll = database.compileStatement(sql);
        final String sql1 = String.format(Table.COUNT_WHERE_QUERY, this.tableName);
        this.countStatementWhere = database.compileStatement(sql1);
    }

    /**
     * Function compiles exists statements and keep it in memory for fast access
     */
    protected void prepareExists(SQLiteDatabase database) {
        final String sql = String.format(Table.EXISTS_WHERE_QUERY, this.tableName);
        this.existsStatementWhere = database.compileStatement(sql);
    }

    /**
     * Function fetch data from database into given model object
     *
     * @param model model with primary keys set
     */
    protected boolean fetch(SmartModel model) {
        // Only the model's own primary keys go into the where condition. A null key throws before
        // any query runs.
        final Query q = new Query(model.getClass(), true);
        for (AColumn column : this.primaryKeys) {
            try {
                column.field.setAccessible(true);
                final Object object = column.field.get(model);
                if (object == null) {
                    throw new RuntimeException("Primary key can not be null when try to fetch");
                } else {
                    q.whereEqual(column.getName(), object);
                }
            } catch (IllegalAccessException e) {
                // An inaccessible key field is only logged, and that key is left out of the where
                // condition.
                e.printStackTrace();
            }
        }
        // The model is marked non-empty before the fetch result is known, so it stays non-empty
        // even when nothing is found.
        model.setEmpty(false);
        return q.fetch(model);
    }

    /**
     * Function inserts given model into table
     *
     * @param model model to insert
     * @throws IllegalAccessException
     */
    protected synchronized boolean insert(final SmartModel model) throws IllegalAccessException {
        // The compiled statements are shared per table, so bindings are cleared and these methods
        // are synchronized. Otherwise concurrent callers would mix each other's values.
        this.insertStatement.clearBindings();
        for (AColumn c : this.primaryKeys) {
            // New primary key values are generated and persisted only for models not yet in the
            // database. A stored model keeps its keys and is replaced in place.
            if (!model.isInDatabase()) {
                c.nextPrimaryKey(model);
                c.savePrimaryKey(this.tableName);
            }
            AColumn.bindField(this.insertStatement, model, c);
        }
        for (AColumn c : this.columns) {
            AColumn.bindField(this.insertStatement, model, c);
        }
        for (AColumn c : this.foreignKeys) {
            AColumn.bindField(this.insertStatement, model, c);
        }
        // executeInsert returns -1 on failure. Only a successful insert marks the model as stored
        // and non-empty.
        final boolean toReturn = this.insertStatement.executeInsert() != -1;
        if (toReturn) {
            model.setInDatabase(true);
            model.setEmpty(false);
        }
        return toReturn;
    }

    /**
     * Function get model and update given row in table
     *
     * @param model model to update
     * @return true if exactly one row was updated
     */
    protected synchronized boolean updateByPrimaryKey(final SmartModel model) {
        int start = 1;
        this.updateStatementByPrimaryKey.clearBindings();

        // The binding order must follow the statement text: SET values first (columns, then
        // foreign keys), then the WHERE values (own keys, then keys of primary foreign keys). Each
        // bindField call returns how many slots it used, which moves start forward.
        for (AColumn c : this.columns) {
            start += AColumn.bindField(this.updateStatementByPrimaryKey, model, start, c);
        }
        for (AColumn c : this.foreignKeys) {
            start += AColumn.bindField(this.updateStatementByPrimaryKey, model, start, c);
        }
        for (AColumn c : this.primaryKeys) {
            start += AColumn.bindField(this.updateStatementByPrimaryKey, model, start, c);
        }
        for (AColumn c : this.foreignKeys) {
            if (c.isPrimaryKey()) {
                start += AColumn.bindField(this.updateStatementByPrimaryKey, model, start, c);
            }
        }
        // Zero or several affected rows both count as failure.
        final boolean toReturn = this.updateStatementByPrimaryKey.executeUpdateDelete() == 1;
        if (toReturn) {
            model.setEmpty(false);
        }
        return toReturn;
    }

    /**
     * Function get model and delete given row in table
     *
     * @param model model to delete
     * @return true if exactly one row was deleted
     */
    protected synchronized boolean deleteByPrimaryKey(final SmartModel model) {
        int start = 1;
        this.deleteStatementByPrimaryKey.clearBindings();

        // The own primary keys are bound first, starting at slot 1, then the keys of primary
        // foreign keys, as in prepareDelete.
        for (AColumn c : this.primaryKeys) {
            start += AColumn.bindField(this.deleteStatementByPrimaryKey, model, start, c);
        }
        for (AColumn c : this.foreignKeys) {
            if (c.isPrimaryKey()) {
                start += AColumn.bindField(this.deleteStatementByPrimaryKey, model, start, c);
            }
        }
        return this.deleteStatementByPrimaryKey.executeUpdateDelete() == 1;
    }

    /**
     * Function deletes rows matching where condition in table
     *
     * @param where - where condition
     * @return true if any row was deleted
     */
    protected synchronized boolean deleteByWhereB(final String where) {
        return deleteByWhere(where) > 0;
    }

    /**
     * Function deletes rows matching where condition in table
     *
     * @param where - where condition
     * @return number of deleted rows
     */
    protected synchronized int deleteByWhere(final String where) {
        this.deleteStatementByWhere.clearBindings();
        this.deleteStatementByWhere.bindString(1, where);
        return this.deleteStatementByWhere.executeUpdateDelete();
    }


    /**
     * Function count rows in table
     */
    protected synchronized long countAll() {
        return this.countStatementAll.simpleQueryForLong();
    }

    /**
     * Function count all rows where conditions are true
     *
     * @param where where condition
     * @return number of matching rows
     */
    protected synchronized long countWhere(final String where) {
        this.countStatementWhere.clearBindings();
        this.countStatementWhere.bindString(1, where);
        return this.countStatementWhere.simpleQueryForLong();
    }

    /**
     * Function checks whether any row matches where condition
     *
     * @param where where condition
     * @return true if any row exists
     */
    protected synchronized boolean exists(final String where) {
        this.existsStatementWhere.clearBindings();
        this.existsStatementWhere.bindString(1, where);
        return this.existsStatementWhere.simpleQueryForLong() > 0;
    }

    /**
     * Open database instance
     *
     * @param database database to use
     */
    protected void openDatabase(SQLiteDatabase database) {
        this.databaseInstance = database;
        // An extra reference is taken here. Calling close() in closeDatabase() releases one
        // reference rather than necessarily closing the connection.
        this.databaseInstance.acquireReference();
    }

    /**
     * Close database instance
     */
    protected void closeDatabase() {
        // Calling closeDatabase() before openDatabase() does nothing. The compiled statements are
        // closed with the handle.
        if (this.databaseInstance != null) {
            for (SQLiteStatement statement : new SQLiteStatement[]{this.deleteStatementByPrimaryKey, this.deleteStatementByWhere,
                    this.insertStatement, this.updateStatementByPrimaryKey, this.countStatementAll, this.countStatementWhere, this.existsStatementWhere}) {
                statement.close();
            }
            this.databaseInstance.close();
        }
    }

    /**
     * Function get list of values from given object based on primary keys (if var is null exception
     * is thrown)
     *
     * @param from object to take primary keys
     */
    protected List<String> getPrimaryValuesForWhere(Object from) {
        final List<String> toReturn = new LinkedList<String>();
        try {
            for (AColumn column : this.primaryKeys) {
                column.field.setAccessible(true);
                final Object obj = column.field.get(from);
                if (obj == null) {
                    throw new RuntimeException("primary key can not be null if is used in where clause");
                }
                // Key values are turned into strings by concatenation, so a number 5 becomes "5".
                toReturn.add("" + obj);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            // An access failure is rethrown unchecked, so callers never receive a partial key
            // list.
            throw new RuntimeException("primary key is not accessible");
        }
        return toReturn;
    }

    /**
     * Create instance of table and set it up with given primary keys. If the number of
     * arguments does not match the number of primary keys throws exception
     *
     * @param args values of primary keys
     * @return object with setup primary keys
     */
    @SuppressWarnings("unchecked")
    protected <T extends SmartModel> T createWithoutData(Object... args) throws IllegalAccessException {
        final T obj = (T) LibUtils.createInstanceOf(this.modelClass);
        // A null argument list is accepted only for a table without primary keys. Values are
        // assigned in the order of the primary keys list, which is field declaration order
        // starting from the subclass.
        if ((args == null && this.primaryKeys.size() == 0) || (args != null && args.length == this.primaryKeys.size())) {
            int i = 0;
            for (AColumn column : this.primaryKeys) {
                column.field.setAccessible(true);
                // A value of the wrong type makes Field.set throw IllegalArgumentException.
                column.field.set(obj, args[i++]);
            }
        } else {
            throw new RuntimeException("Invalid number of arguments");
        }
        return obj;
    }

    /**
     * Function creates JSONObject from fields of given model
     *
     * @param instance model to convert
     * @return JSON representation of the model
     * @throws IllegalAccessException
     * @throws JSONException
     */
    protected <T extends SmartModel> JSONObject toJSON(T instance) throws IllegalAccessException, JSONException, SmartException {
        // Only the exact model class is accepted. Subclasses are rejected too.
        if (instance.getClass() != this.modelClass) {
            throw new RuntimeException("invalid argument type - classes are not same");
        }
        final JSONObject object = new JSONObject();
        for (AColumn column : this.primaryKeys) {
            column.field.setAccessible(true);
            object.put(column.getName(), column.field.get(instance));
        }
        for (AColumn column : this.columns) {
            column.field.setAccessible(true);
            object.put(column.getName(), column.field.get(instance));
        }
        for (AColumn column : this.foreignKeys) {
            column.field.setAccessible(true);
            final SmartModel dependency = (SmartModel) column.field.get(instance);
            if (dependency == null) {
                // JSONObject.put with a null value removes the name, so an unset dependency is
                // left out of the output rather than written as null.
                object.put(column.getName(), dependency);
            } else {
                // A dependency is nested through its own toJSON, so cyclic references between
                // models would recurse without end.
                object.put(column.getName(), dependency.toJSON());
            }
        }
        return object;
    }
}
