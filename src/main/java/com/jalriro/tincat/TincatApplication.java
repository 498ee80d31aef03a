package com.jalriro.tincat;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.jalriro.common.util.DeviceUtils;
import com.jalriro.tincat.component.MainActivity;

import org.apache.commons.lang3.StringUtils;

import app.base.AppBase;
import app.browser.menu.AppBootstrap;
import app.browser.menu.PushClient;

public class TincatApplication extends AppBase {
    /**
     * Starts as true, so a process whose name cannot be read is treated as the main process.
     */
    protected boolean mainProcess = true;

    @Override
    public Class<? extends Activity> getLaunchActivity() {
        return MainActivity.class;
    }

    @Override
    public void onForegrounded() {
        Log.d(logTag, "从后台回到前台");
        if (mainProcess) {
            // The push connection is held only in the main process, and only while the app is in
            // the foreground.
            PushClient.getInstance().connect(this);
        }
    }

    @Override
    public void onBackgrounded() {
        Log.d(TincatApplication.logTag, "退到后台");
        if (mainProcess) {
            PushClient.getInstance().disconnect(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String name = DeviceUtils.getProcessName(getApplicationContext(), android.os.Process.myPid());
        // secondary processes are named "<package>:<suffix>"
        if (StringUtils.isNotEmpty(name)) {
            // Any process other than the main one skips the push connection and is bootstrapped as
            // secondary.
            mainProcess = !name.contains(getPackageName() + ":");
        }
        // Runs after mainProcess is decided, so initialization sees the correct process role.
        AppBootstrap.initApp(this, mainProcess);
    }

    /**
     * Called by the launch activity as it is created: the app started through it, so
     * BaseActivity's redirect to it is turned off.
     */
    public void initialize() {
        setSkipLaunch();
    }

    /**
     * Called by a mini app's activities, whose process starts without the launch activity.
     */
    public void prepare() {
        setSkipLaunch();
    }

    public boolean isSubProcess() {
        return !mainProcess;
    }

    public static TincatApplication getInstance(Context context) {
        return (TincatApplication) context.getApplicationContext();
    }
}
