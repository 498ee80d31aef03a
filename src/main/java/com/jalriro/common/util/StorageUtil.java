package com.jalriro.common.util;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its working files.
 */
public final class StorageUtil {

    /**
     * The app's own folder of the given type (Environment.DIRECTORY_*) on external storage, or in
     * internal storage when none is mounted.
     */
    public static File getStorageDir(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        if (dir == null) {
            dir = new File(context.getFilesDir(), type);
        }
        dir.mkdirs();
        return dir;
    }
}
