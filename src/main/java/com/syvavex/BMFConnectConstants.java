/*
 * Holds the shared log tag passed to android.util.Log calls.
 */
package com.syvavex;

public class BMFConnectConstants {
    public static final String LOG_TAG = "BMFConnect";
}
