/*
 * Requests runtime permissions through BaseActivity.ensurePermissions and reports the outcome to a
 * Boolean callback.
 */
package com.jalriro.common.util;

import android.Manifest;
import android.os.Build;

import java.util.function.Consumer;

import app.base.BaseActivity;

public class PermissionUtil {
    public static void requestLocationPermission(BaseActivity activity,
                                                  Consumer<Boolean> callback){
        // Asks for coarse and fine location together in one request.
        activity.ensurePermissions(
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION},
                callback);
    }

    public static void requestNotificationPermission(BaseActivity activity,
                                                      Consumer<Boolean> callback){
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that, the
        // callback gets true at once without asking.
        if(DeviceUtils.sdkInt()<Build.VERSION_CODES.TIRAMISU) {
            callback.accept(true);
        }
        else {
            activity.ensurePermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    callback);
        }
    }
}
