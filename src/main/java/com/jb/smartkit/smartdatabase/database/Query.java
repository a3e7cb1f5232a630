package com.jb.smartkit.smartdatabase.database;

import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds one SELECT on the table registered for the model class; where, having, group and order
 * calls add to this instance and return it, so calls chain.
 */
public class Query<T extends SmartModel> {

    protected enum WHERE_TYPE {EQUAL("="), NOT_EQUAL("!="), GRATER(">"), LESS("<"), GRATER_OR_EQUAL(">="), LESS_OR_EQUAL("<="), LIKE("LIKE"), IN("IN");
        private String conn;
        WHERE_TYPE(String conn){this.conn = conn;}
        public String getConn(){return conn;}
    }

    private Table table;
    /**
     * Where clauses and their bound args are kept in step: each plain clause adds one "?" and one
     * arg, so the order of the two lists must match.
     */
    private List<String> where = new LinkedList<String>();
    private List<String> args = new LinkedList<String>();
    private String[] selectOnly;
    private boolean distinct;
    private String groupby;
    private String orderby;
    private List<String> having = new LinkedList<String>();
    private Limit limit;

    private boolean withSharedDependencies;
    /**
     * With shared dependencies, caches one reference object per foreign column, so every row loaded
     * by this query shares the same instance for columns that whereEqual pins to a model value.
     */
    private Map<AColumn, Object> dependenciesMap = new HashMap<AColumn, Object>();
    private List<String> sharedDependencies = new LinkedList<String>();

    public Query(Class<T> table){
        this(table, false, false);
    }

    public Query(Class<T> table, boolean withSharedDependencies){
        this(table, false, withSharedDependencies);
    }

    public Query(Class<T> table, boolean distinct, boolean withSharedDependencies){
        this.table = Table.DATABASE_TABLES_CACHE.get(table);
        this.distinct = distinct;
        this.withSharedDependencies = withSharedDependencies;
    }

    /**If you do not use this method all
     * columns will be selected.
     * @param columns names from one table
     * @return object
     */
    public Query selectOnly(String... columns){
        this.selectOnly = columns;
        return this;
    }

    /**
     * Add to query where table.columnName = value;
     * @param column which you want to compare
     * @param value which you want to compare
     * @return object
     */
    public Query whereEqual(String column, Object value) {
        return where(column, value, WHERE_TYPE.EQUAL);
    }

    /**
     * Add to query where table.columnName != value;
     * @param column which you want to compare
     * @param value which you want to compare
     * @return object
     */
    public Query whereNotEqual(String column, Object value) {
       return where(column, value, WHERE_TYPE.NOT_EQUAL);
    }

    /**
     * Add to query where table.columnName > value;
     * @param column which you want to compare
     * @param value which you want to compare
     * @return object
     */
    public Query whereGrater(String column, Object value){
        return where(column, value, WHERE_TYPE.GRATER);
    }

    /**
     * Add to query where table.columnName < value;
     * @param column which you want to compare
     * @param value which you want to compare
     * @return object
     */
    public Query whereLess(String column, Object value){
        return where(column, value, WHERE_TYPE.LESS);
    }

    /**
     * Add to query where table.columnName >= value;
     * @param column which you want to compare
     * @param value which you want to compare
     * @return object
     */
    public Query whereGraterOrEqual(String column, Object value){
        return where(column, value, WHERE_TYPE.GRATER_OR_EQUAL);
    }

    /**
     * Add to query where table.columnName <= value;
     * @param column which you want to compare
     * @param value which you want to compare
     * @return object
     */
    public Query whereLessOrEqual(String column, Object value){
        return where(column, value, WHERE_TYPE.LESS_OR_EQUAL);
    }

    /**
     * This method implements like statement, search values startsWith that you want
     * Example : type a = Al, than items where a = Alina will be selected.
     * @param column which you want to compare
     * @param value which you want to compare
     * @return object
     */
    public Query whereStartsLike(String column, Object value){
        // Booleans and models get no wildcard, because where turns them into "1"/"0" or key
        // columns; "Al" becomes "Al%".
        return where(column, ((value.getClass() != Boolean.class) && !(value instanceof SmartModel) ) ? value + "%" : value,WHERE_TYPE.LIKE);
    }

    /**This method implements like statement, search values endsWith that you want
     * Example : type a = ia, than items where a = Alina will be selected.
     * @param column which you want to compare
     * @param value which you want to compare
     * @return object
     */
    public Query whereEndsLike(String column, Object value){
        return where(column, ((value.getClass() != Boolean.class) && !(value instanceof SmartModel) ) ? "%" + value : value, WHERE_TYPE.LIKE);
    }

    /**
     * This method implements like statement, search values contains that you want
     * Example : type a = li, than items where a = Alina will be selected.
     * @param column which you want to compare
     * @param value which you want to compare
     * @return object
     */
    public Query whereLike(String column, Object value){
        // "li" becomes "%li%", so any value containing it matches.
        return where(column, ((value.getClass() != Boolean.class)
                && !(value instanceof SmartModel)) ? "%" + value + "%" : value, WHERE_TYPE.LIKE);
    }

    /**
     * This method implements IN statement: table.columnName IN (value)
     * @param column which you want to compare
     * @param value which you want to compare
     * @return object
     */
    public Query whereIn(String column, Object value){
        return where(column, value, WHERE_TYPE.IN);
    }

    /**
     * A null value adds nothing, as does a model value on a column that is not a foreign key; a
     * Query value is ignored too.
     */
    private Query where(String column, Object value, WHERE_TYPE type){
        if(value == null) return this;
        if(value instanceof SmartModel){
            AColumn foreignColumn = table.foreignKeysMap.get(column);
            if(foreignColumn == null) return this;
            Table refTable = Table.DATABASE_TABLES_CACHE.get(foreignColumn.field.getType());
            where.add(foreignColumn.getForeignColumnsForWhere(type));
            args.addAll(refTable.getPrimaryValuesForWhere(value));
            if(type == WHERE_TYPE.EQUAL) sharedDependencies.add(column);
        }
        else if(!(value instanceof Query)){
            // IN binds a single "?" in parentheses, so the value is one string: "a,b" is compared
            // as one item, not a list.
            String val = (type == WHERE_TYPE.IN ? " (?)" : " ?");
            where.add(String.format("%s " +  type.getConn() + val, column));
            // Booleans are bound as "1" and "0", matching how getBoolean reads them back as 1 for
            // true.
            if(value.getClass() == Boolean.class || value.getClass() == boolean.class)
                args.add(((Boolean)value) ? "1" : "0");
            else
                args.add(value + "");
        }
        return this;
    }

    /**This method add limit to query.
     * Example like that: "limit 3". Or with offset: "limit 3 offset 6"
     * @param limit - Object with this configs
     * @return object
     */
    public Query limit(Limit limit){
        this.limit = limit;
        return this;
    }

    /**
     * The value is put in quotes in the SQL text, not bound as an arg, so a quote inside it
     * changes the clause.
     */
    private Query having(String column, Object value, WHERE_TYPE type){
        if(value == null) return this;
        if(value instanceof SmartModel){
            AColumn foreignColumn = table.foreignKeysMap.get(column);
            if(foreignColumn == null) return this;
            Table refTable = Table.DATABASE_TABLES_CACHE.get(foreignColumn.field.getType());
            String havingI = String.format(foreignColumn.getForeignColumnsForHaving(type), refTable.getPrimaryValuesForWhere(value));
            having.add(havingI);
        }
        else
            having.add(String.format("%s " +  type.getConn() + " '%s'", column, value + ""));
        return this;
    }

    public Query groupBy(String... columns){
        List<String> groupBy = getColumnsGroupOrder(columns);
        if(groupBy.size() == 0) return this;
        this.groupby = TextUtils.join(", ", groupBy);
        return this;
    }

    public Query orderBy(String... columns){
        List<String> orderBy = getColumnsGroupOrder(columns);
        if(orderBy.size() == 0) return this;
        this.orderby = TextUtils.join(", ", orderBy);
        return this;
    }

    /**
     * A foreign key name is replaced by its key columns, so ordering by a reference orders by
     * every column of its key.
     */
    private List<String> getColumnsGroupOrder(String... columns){
        List<String> cols = new LinkedList<String>();
        for(String column : columns){
            AColumn c = table.foreignKeysMap.get(column);
            if(c != null)
                cols.addAll(c.getForeignColumns());
            else
                cols.add(column);
        }
        return cols;
    }

    private String getWhere(){
        if(where.size() == 0) return null;
        return TextUtils.join(" AND ", where);
    }

    private String[] getArgs(){
        if(args.size() == 0) return null;
        return args.toArray(new String[0]);
    }

    private String getHaving(){
        if(having.size() == 0) return null;
        return TextUtils.join(" AND ", having);
    }

    private String getLimit(){
        if(limit == null) return null;
        // An offset of -1 means no offset; otherwise the text is "offset,limit", e.g. offset 6,
        // limit 3 gives "6,3".
        return limit.getOffset() == -1 ? String.format("%d", limit.getLimit()) :
                String.format("%d,%d", limit.getOffset(), limit.getLimit());
    }

    private String getLimitForSQL(){
        if(limit == null) return null;
        return limit.getOffset() == -1 ? String.format("%d", limit.getLimit()) :
                String.format("%d,%d", limit.getOffset(), limit.getLimit());
    }

    public SmartCursor findCursor(){
        return new SmartCursor(table.databaseInstance.query(distinct, table.tableName, (selectOnly != null ? selectOnly : table.columnsForSelect),
                getWhere(), getArgs(), groupby, getHaving(), orderby, getLimit()), table);
    }

    /**
     * Fills the given object from the first row only; returns false and leaves it as is when there
     * are no rows.
     */
    public boolean fetch(T obj){
        SmartCursor smartCursor = findCursor();
        if(smartCursor.moveToFirst()){
            loadDataFromCursor(obj, smartCursor);
            smartCursor.close();
            return true;
        }
        smartCursor.close();
        return false;
    }

    private T loadDataFromCursor(T obj, SmartCursor smartCursor){
        boolean fetch = obj != null;
        if(!fetch) obj = (T) LibUtils.createInstanceOf(table.modelClass);
        try{
            // When filling a given object its key fields are kept; only a new instance gets keys
            // from the row.
            if(!fetch)
                for (AColumn c : table.primaryKeys) {
                    c.field.setAccessible(true);
                    c.field.set(obj, smartCursor.getObject(c.getName(), c.field.getType()));
                }

            for (AColumn c : table.columns) {
                c.field.setAccessible(true);
                c.field.set(obj, smartCursor.getObject(c.getName(), c.field.getType()));
            }
            for (AColumn c : table.foreignKeys) {
                c.field.setAccessible(true);
                if(withSharedDependencies && sharedDependencies.contains(c.getName())){
                    Object dep = dependenciesMap.get(c);
                    if(dep == null){
                        dep = smartCursor.getReferenceWithoutData(c);
                        dependenciesMap.put(c, dep);
                    }
                    c.field.set(obj, dep);
                }
                else {
                    c.field.set(obj, smartCursor.getReferenceWithoutData(c));
                }

            }
            // Marks the object as stored, so later saves treat it as an existing row.
            obj.setInDatabase(true);
        }
        catch(IllegalAccessException e){e.printStackTrace();}
        return obj;
    }

    @Override
    public String toString() {
        String mDistinct = distinct ? "DISTINCT " : "";
        String mSelect = TextUtils.join(", ", ( selectOnly != null ? selectOnly : table.columnsForSelect));
        String mTable = table.tableName;
        // Only for display: each "?" is replaced by its arg without quotes, so the text may not be
        // valid SQL.
        String mWhere = (where.size() > 0) ? String.format(" WHERE " + getWhere().replace("?","%s"), getArgs()) : "";
        String mGroupBy = (TextUtils.isEmpty(groupby)) ? "" : " GROUP BY " + groupby;
        String mHaving = (having.size() > 0) ? " HAVING " + getHaving() : "";
        String mOrderBy = (TextUtils.isEmpty(orderby)) ? "" : " ORDER BY " + orderby;
        String mLimit = (limit != null) ? " LIMIT " + getLimitForSQL() : "";
        return String.format("SELECT %s%s FROM %s%s%s%s%s%s", mDistinct, mSelect, mTable, mWhere, mGroupBy, mHaving, mOrderBy, mLimit);
    }

    public List<T> findList(){
        List<T> toReturn = new LinkedList<T>();
        SmartCursor smartCursor = findCursor();
        if (smartCursor.moveToFirst()) {
            // The cursor is moved before the object is added; each row gives a fresh instance that
            // is marked not empty.
            while (!smartCursor.isAfterLast()) {
                T obj = loadDataFromCursor(null, smartCursor);
                obj.setEmpty(false);
                smartCursor.moveToNext();
                toReturn.add(obj);
            }
        }
        smartCursor.close();
        return toReturn;
    }

    public void findInBackground(SmartQuery.CallbackFind<T> callbackFind){
        SmartQuery.findInBackground(new SmartQuery.FindInBackgroundJob<T>() {
            @Override
            public List<T> backgroundJob() {
                return Query.this.findList();
            }
        }, callbackFind);
    }

}
