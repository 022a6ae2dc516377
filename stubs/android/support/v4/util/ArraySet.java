package android.support.v4.util;

import java.util.HashSet;

/** Stand-in for the support library's ArraySet; a plain HashSet does the same work. */
public class ArraySet<E> extends HashSet<E> {

    public ArraySet() {
        super();
    }
}
