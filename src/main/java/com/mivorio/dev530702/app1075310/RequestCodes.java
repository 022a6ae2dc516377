package com.mivorio.dev530702.app1075310;

/**
 * Request codes for PendingIntents, unique within the process.
 */
public class RequestCodes {

    private static int last;

    public static synchronized int next() {
        // Codes start at 1, and synchronized keeps two callers from ever getting the same code.
        return ++last;
    }
}
