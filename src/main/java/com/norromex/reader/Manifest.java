/*
 * Holds the app's MIPUSH_RECEIVE permission name as a string constant.
 */
package com.norromex.reader;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MIPUSH_RECEIVE = "com.norromex.reader.permission.MIPUSH_RECEIVE";
    }
}
