/*
 * Writes long text to the debug log as consecutive entries of at most 2048 characters; for
 * example, 5000 characters give entries of 2048, 2048 and 904. Both methods behave the same.
 */
package com.jalriro.common.util;

import android.util.Log;

public class LogUtil {

    public static void logLong(String tag, String data) {
        while(data.length()>2048){
            Log.d(tag,data.substring(0,2048));
            data=data.substring(2048);
        }
        Log.d(tag,data);
    }

    public static void logLongText(String tag, String data) {
        while(data.length()>2048){
            Log.d(tag,data.substring(0,2048));
            data=data.substring(2048);
        }
        Log.d(tag,data);
    }
}
