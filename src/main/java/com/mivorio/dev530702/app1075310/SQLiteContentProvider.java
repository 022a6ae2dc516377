package com.mivorio.dev530702.app1075310;

import android.content.ContentProvider;

/**
 * Base class for content providers backed by an SQLite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Holds a per-thread flag, so each thread tracks its own transaction state.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
