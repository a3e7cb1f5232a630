package com.jb.smartkit.smartdatabase.database;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.utils.SmartUtils;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * One mapped field of a model. A reference spans one column for each primary key of the model it
 * refers to, named referenceName_keyName, in that model's key order.
 */
public class AColumn {
    protected Field field;
    /**
     * Holds the last generated key of each table.column, so keys go on counting after a reopen.
     */
    private SharedPreferences sharedPreferences;
    private String name;
    private boolean primaryKey;
    private boolean reference;
    //first bind slot of this column in the insert statement
    private int index;
    //last generated primary key value
    private long lastKey;

    public AColumn(SharedPreferences sharedPreferences, Field field, Column column) {
        this.sharedPreferences = sharedPreferences;
        this.field = field;
        this.name = TextUtils.isEmpty(column.name()) ? field.getName() : column.name();
        this.primaryKey = column.primaryKey();
    }

    public String getName() {
        return name;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setReference(boolean reference) {
        this.reference = reference;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    protected String columnDef() {
        return name + " " + SmartUtils.getColumnType(field.getType());
    }

    /**
     * @param inline true when this is the table's only key, declared on the column itself
     */
    protected String columnDefPrimary(boolean inline) {
        return inline ? columnDef() + " PRIMARY KEY" : columnDef();
    }

    /**
     * Names come from the cached table of the field's type and types from foreign; position i
     * lines them up only when both are the same table.
     */
    protected String columnDefForeign(Table foreign) {
        final List<String> defs = new LinkedList<String>();
        final List<String> columns = getForeignColumns();
        final List<Class<?>> types = getForeignColumnsTypes(foreign);
        for (int i = 0; i < columns.size(); i++) {
            defs.add(columns.get(i) + " " + SmartUtils.getColumnType(types.get(i)));
        }
        return TextUtils.join(", ", defs);
    }

    protected String getForeignConstraints(Table foreign) {
        final List<String> keys = new LinkedList<String>();
        for (AColumn key : foreign.primaryKeys) {
            keys.add(key.getName());
        }
        // For Pet.owner this gives FOREIGN KEY(owner_id) REFERENCES owner(id).
        return String.format("FOREIGN KEY(%s) REFERENCES %s(%s)", TextUtils.join(", ", getForeignColumns()),
                foreign.tableName, TextUtils.join(", ", keys));
    }

    protected List<String> getForeignColumns() {
        final List<String> columns = new LinkedList<String>();
        for (AColumn key : foreignTable().primaryKeys) {
            // A reference named owner to a model keyed by id gives owner_id.
            columns.add(name + "_" + key.getName());
        }
        return columns;
    }

    protected List<Class<?>> getForeignColumnsTypes(Table foreign) {
        final List<Class<?>> types = new LinkedList<Class<?>>();
        for (AColumn key : foreign.primaryKeys) {
            types.add(key.field.getType());
        }
        return types;
    }

    protected String getForeignUpdate() {
        return joinForeignColumns(", ", "%s = ?");
    }

    protected String getForeignColumnsForWhere(Query.WHERE_TYPE type) {
        // IN takes a single placeholder, so "Ann,Bob" binds as one value and matches no name.
        return joinForeignColumns(" AND ", "%s " + type.getConn() + (type == Query.WHERE_TYPE.IN ? " (?)" : " ?"));
    }

    protected String getForeignColumnsForHaving(Query.WHERE_TYPE type) {
        // The doubled %% survives this format as %s, left for a later String.format to fill inside
        // the quotes.
        return joinForeignColumns(" AND ", "%s " + type.getConn() + " '%%s'");
    }

    private String joinForeignColumns(String separator, String format) {
        final List<String> parts = new LinkedList<String>();
        for (String column : getForeignColumns()) {
            parts.add(String.format(format, column));
        }
        return TextUtils.join(separator, parts);
    }

    /**
     * Builds the referenced model from its key values, loading its data when withContent is set.
     */
    protected SmartModel fetchReference(Object[] args, boolean withContent) throws IllegalAccessException {
        final SmartModel model = foreignTable().createWithoutData(args);
        if (withContent) {
            model.fetch();
        }
        return model;
    }

    private Table foreignTable() {
        return Table.DATABASE_TABLES_CACHE.get(field.getType());
    }

    /**
     * For example owner.id; the key is per table and per column.
     */
    private String preferenceKey(String tableName) {
        return tableName + "." + name;
    }

    protected void restorePrimaryKey(String tableName) {
        // Starts at 0 when nothing is stored, so the first generated key is 1.
        lastKey = sharedPreferences.getLong(preferenceKey(tableName), 0);
    }

    protected void savePrimaryKey(String tableName) {
        // apply changes the in-memory value at once and writes the file in the background.
        sharedPreferences.edit().putLong(preferenceKey(tableName), lastKey).apply();
    }

    /**
     * Sets the model's key field to the value after the last one generated.
     */
    protected void nextPrimaryKey(SmartModel model) throws IllegalAccessException {
        // Incremented before use; keys are never reused, even after the row with the last key is
        // deleted.
        lastKey++;
        field.setAccessible(true);
        final Class<?> type = field.getType();
        // int and short keys take the low bits of the counter, so a short key after 32767 becomes
        // -32768.
        if (type == int.class || type == Integer.class) field.set(model, (int) lastKey);
        else if (type == short.class || type == Short.class) field.set(model, (short) lastKey);
        else if (type == String.class) field.set(model, String.valueOf(lastKey));
        else field.set(model, lastKey);
    }

    protected static int bindField(SQLiteStatement statement, SmartModel model, AColumn column) {
        // Uses the column's first slot, set through setIndex.
        return bindField(statement, model, column.index, column);
    }

    /**
     * Binds the column's value from the model at slot start (a boolean as 1 or 0, a Date as its
     * milliseconds, a Byte[] as a blob); a reference binds the keys of the referenced model, or
     * NULLs when there is none.
     *
     * @return how many slots were bound
     */
    protected static int bindField(SQLiteStatement statement, SmartModel model, int start, AColumn column) {
        try {
            column.field.setAccessible(true);
            final Object value = column.field.get(model);
            // bindObjectToProgram binds a byte[] as a blob but unknown objects as their toString
            // text, hence the copy; a null element throws on unboxing.
            if (value instanceof Byte[]) {
                final byte[] bytes = new byte[((Byte[]) value).length];
                for (int i = 0; i < bytes.length; i++) bytes[i] = ((Byte[]) value)[i];
                statement.bindBlob(start, bytes);
                return 1;
            }
            if (!column.reference) {
                // A Date would otherwise bind as its text; as milliseconds it reads back exactly.
                DatabaseUtils.bindObjectToProgram(statement, start, value instanceof Date ? ((Date) value).getTime() : value);
                return 1;
            }
            final List<AColumn> keys = column.foreignTable().primaryKeys;
            // Fills slots start to start + keys.size() - 1; a null reference puts NULL in each.
            for (int i = 0; i < keys.size(); i++) {
                keys.get(i).field.setAccessible(true);
                DatabaseUtils.bindObjectToProgram(statement, start + i, value == null ? null : keys.get(i).field.get(value));
            }
            // The caller moves its next slot on by this count.
            return keys.size();
        } catch (IllegalAccessException e) {
            // Wraps the checked exception so callers need not declare it.
            throw new RuntimeException(e);
        }
    }
}
