/*
 * Holds the custom push-message permission name as a string constant.
 */
package com.talvaro.wstoolkit;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.talvaro.wstoolkit.permission.JPUSH_MESSAGE";
    }
}
