package com.jb.smartkit.smartdatabase.database;

/**
 * Row limit of a Query, with an optional offset; an offset of -1 means none.
 */
public class Limit {
    private int limit;
    private int offset;

    public Limit(int limit) {
        this(limit, -1);
    }

    /**
     * Printed as LIMIT offset,limit: Limit(2, 1) gives LIMIT 1,2 and skips one row.
     */
    public Limit(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
