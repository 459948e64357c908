/*
 * Holds the app's own C2D_MESSAGE permission name as a string constant.
 */
package com.dradarel.guard2me;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dradarel.guard2me.permission.C2D_MESSAGE";
    }
}
