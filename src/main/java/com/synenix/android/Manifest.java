/*
 * Holds the Getui service permission name as a string constant.
 */
package com.synenix.android;

public final class Manifest {
    public static final class permission {
        public static final String GetuiService="getui.permission.GetuiService";
    }
}
