/*
 * Wraps an Android Cursor with typed readers that look columns up by name, and builds model
 * instances from foreign-key columns using the table's metadata. Every lookup goes through
 * getColumnIndexOrThrow, so an unknown column name throws instead of returning a default.
 * getObject picks a reader from a Java field type, and the reference builders use it to read each
 * key part. Movement, observer and close calls pass straight to the wrapped cursor, which the
 * caller must close.
 */
package com.jb.smartkit.smartdatabase.database;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.util.Date;
import java.util.List;

public class SmartCursor {

    /**
     * The wrapped cursor; close() closes it, and every reader depends on its current position.
     */
    private Cursor data;
    /**
     * Metadata for the queried table; foreignKeysMap turns a column name into its foreign-key
     * definition.
     */
    private Table table;

    public SmartCursor(Cursor data, Table table){
        this.data = data;
        this.table = table;
    }

    public short getShort(String columnName) {
        int idx = data.getColumnIndexOrThrow(columnName);
        return data.getShort(idx);
    }

    public int getInt(String columnName) {
        int idx = data.getColumnIndexOrThrow(columnName);
        return data.getInt(idx);
    }

    public long getLong(String columnName) {
        int idx = data.getColumnIndexOrThrow(columnName);
        return data.getLong(idx);
    }

    public float getFloat(String columnName) {
        int idx = data.getColumnIndexOrThrow(columnName);
        return data.getFloat(idx);
    }

    public double getDouble(String columnName) {
        int idx = data.getColumnIndexOrThrow(columnName);
        return data.getDouble(idx);
    }

    /**
     * A NULL value reads as false, and only the integer 1 reads as true, so a stored 2 also gives
     * false.
     */
    public boolean getBoolean(String columnName) {
        int idx = data.getColumnIndexOrThrow(columnName);
        if(data.isNull(idx)) return false;
        return data.getInt(idx) == 1;
    }

    public Short getShortO(String columnName) {
        int idx = data.getColumnIndexOrThrow(columnName);
        if(data.isNull(idx)) return null;
        return data.getShort(idx);
    }

    public Integer getIntO(String columnName) {
        int idx = data.getColumnIndexOrThrow(columnName);
        if(data.isNull(idx)) return null;
        return data.getInt(idx);
    }

    public Long getLongO(String columnName) {
        int idx = data.getColumnIndexOrThrow(columnName);
        if(data.isNull(idx)) return null;
        return data.getLong(idx);
    }

    public Float getFloatO(String columnName) {
        int idx = data.getColumnIndexOrThrow(columnName);
        if(data.isNull(idx)) return null;
        return data.getFloat(idx);
    }

    public Double getDoubleO(String columnName) {
        int idx = data.getColumnIndexOrThrow(columnName);
        if(data.isNull(idx)) return null;
        return data.getDouble(idx);
    }

    /**
     * Like getBoolean, but NULL gives null instead of false, so a missing value stays distinct
     * from false.
     */
    public Boolean getBooleanO(String columnName) {
        int idx = data.getColumnIndexOrThrow(columnName);
        if(data.isNull(idx)) return null;
        return data.getInt(idx) == 1;
    }

    public byte[] getBlob(String columnName) {
        int idx = data.getColumnIndexOrThrow(columnName);
        if(data.isNull(idx)) return null;
        return data.getBlob(idx);
    }

    public String getString(String columnName) {
        int idx = data.getColumnIndexOrThrow(columnName);
        if(data.isNull(idx)) return null;
        return data.getString(idx);
    }

    /**
     * The column holds a long in milliseconds since the epoch, which is passed to the Date
     * constructor.
     */
    public Date getDate(String columnName){
        int idx = data.getColumnIndexOrThrow(columnName);
        if(data.isNull(idx)) return null;
        long time = data.getLong(idx);
        return new Date(time);
    }

    /**
     * Returns null when the name is not a foreign key of this table.
     */
    public <T extends SmartModel> T getReferenceWithoutData(String columnName){
        AColumn c = table.foreignKeysMap.get(columnName);
        if(c == null) return null;
        return getReferenceWithoutData(c);
    }

    /**
     * Reads each column of the foreign key, taking its type from the referenced table, and puts
     * the values into a new instance of the referenced model. Only its primary keys are set. If
     * any key part is NULL, the method returns null, so a composite key with one NULL part yields
     * no reference. The instance is still marked as stored in the database.
     */
    protected <T extends SmartModel> T getReferenceWithoutData(AColumn c){
        Table instanceTable = Table.DATABASE_TABLES_CACHE.get(c.field.getType());
        List<Class<?>> foreignColumnsTypes = c.getForeignColumnsTypes(instanceTable);
        List<String> foreignColumns = c.getForeignColumns();
        int i = 0;
        Object[] prims = new Object[foreignColumns.size()];
        for(String column : foreignColumns){
            // The index is incremented before the read, so prims[i-1] is the slot for the current
            // column, e.g. the first column goes to prims[0].
            Class<?> columnType  = foreignColumnsTypes.get(i++);
            Object fk = getObject(column, columnType);
            if(fk == null) return null;
            prims[i-1] = fk;
        }
        T instance = (T) LibUtils.createInstanceOf(c.field.getType());
        i = 0;
        // Values pair up by position: the nth foreign column's value goes to the nth primary key
        // of the referenced table.
        for(AColumn prim : instanceTable.primaryKeys){
            prim.field.setAccessible(true);
            try {prim.field.set(instance, prims[i++]);}
            catch (IllegalAccessException e){e.printStackTrace();return null;}
        }
        instance.setInDatabase(true);
        return instance;
    }


    private <T extends SmartModel> T getReferenceWithContent(String columnName) throws SmartException{
        return getReference(columnName, true);
    }

    private <T extends SmartModel> T getReferenceWithoutContent(String columnName) throws SmartException{
        return getReference(columnName, false);
    }

    /**
     * Reads the foreign-key values the same way as getReferenceWithoutData, then passes them to
     * the column's fetchReference with the withContent flag. Any failure there is wrapped in a
     * SmartException.
     */
    private <T extends SmartModel> T getReference(String columnName, boolean withContent) throws SmartException{
        AColumn c = table.foreignKeysMap.get(columnName);
        if(c == null) return null;
        Table instanceTable = Table.DATABASE_TABLES_CACHE.get(c.field.getType());
        List<Class<?>> foreignColumnsTypes = c.getForeignColumnsTypes(instanceTable);
        List<String> foreignColumns = c.getForeignColumns();
        int i = 0;
        Object[] args = new Object[foreignColumns.size()];
        for(String column : foreignColumns){
            Class<?> columnType  = foreignColumnsTypes.get(i++);
            Object fk = getObject(column, columnType);
            if(fk == null) return null;
            args[i-1] = fk;
        }

        try{return (T)c.fetchReference(args, withContent);}
        catch(Exception e){throw new SmartException(e);}

    }

    /**
     * Primitive and boxed number and boolean types both go to the boxed readers, so SQL NULL comes
     * back as null for them. A type with no branch, such as char, throws a RuntimeException.
     */
    public Object getObject(String name, Class<?> type){
        if (type == int.class || type == Integer.class)
            return getIntO(name);
        else if (type == short.class || type == Short.class)
            return getShortO(name);
        else if (type == long.class || type == Long.class)
            return getLongO(name);
        else if (type == float.class || type == Float.class)
            return getFloatO(name);
        else if (type == double.class || type == Double.class)
            return getDoubleO(name);
        else if (type == String.class)
            return getString(name);
        else if (type == byte[].class)
            return getBlob(name);
        else if (type == Byte[].class) {
            // A Byte[] field gets the blob copied element by element into boxed bytes, and a NULL
            // blob gives null.
            byte[] blob = getBlob(name);
            if (blob == null) return null;
            Byte[] boxed = new Byte[blob.length];
            for (int i = 0; i < blob.length; i++) boxed[i] = blob[i];
            return boxed;
        }
        else if (type == boolean.class || type == Boolean.class)
            return getBooleanO(name);
        else if (type == Date.class)
            return getDate(name);

        throw new RuntimeException("Not supported column type");
    }

    /**
     * Each movement method returns the wrapped cursor's result, which is false when the move
     * leaves the result rows.
     */
    public boolean moveToNext() {
        return data.moveToNext();
    }

    public boolean isAfterLast() {
        return data.isAfterLast();
    }

    public boolean moveToFirst() {
        return data.moveToFirst();
    }

    public boolean moveToLast() {
        return data.moveToLast();
    }

    public boolean move(int offset) {
        return data.move(offset);
    }

    public boolean moveToPosition(int position) {
        return data.moveToPosition(position);
    }

    public boolean moveToPrevious() {
        return data.moveToPrevious();
    }

    public boolean isFirst() {
        return data.isFirst();
    }

    public boolean isLast() {
        return data.isLast();
    }

    public boolean isBeforeFirst() {
        return data.isBeforeFirst();
    }

    public int getColumnCount() {
        return data.getColumnCount();
    }

    /**
     * Closes the wrapped cursor, after which the readers can no longer be used.
     */
    public void close() {
        data.close();
    }

    public boolean isClosed() {
        return data.isClosed();
    }

    public int getCount() {
        return data.getCount();
    }

    public void registerContentObserver(ContentObserver observer) {
        data.registerContentObserver(observer);
    }

    public void unregisterContentObserver(ContentObserver observer) {
        data.unregisterContentObserver(observer);
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        data.registerDataSetObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        data.unregisterDataSetObserver(observer);
    }

}
