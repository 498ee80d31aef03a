/*
 * Application base that tracks which activity is current and whether any activity is started. It
 * also holds state that BaseActivity instances share through it: the pending permission callback,
 * the stack of result callbacks, the locale, the night mode and the launch-skip flag. onCreate
 * sets the StrictMode VM policy, initializes DbLockHelper and KeyValueUtil with the application
 * context, then registers the lifecycle callbacks that drive the foreground and background hooks.
 * Subclasses supply the launch activity and may override the empty hooks.
 */
package app.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.jalriro.common.activity.NightModeType;
import com.jalriro.common.util.DbLockHelper;
import com.jalriro.common.util.KeyValueUtil;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Locale;
import java.util.function.Consumer;

public abstract class AppBase extends MultiDexApplication {
	
	protected static final String logTag = "AppBase";

	// 当前可见的Activity
	protected volatile WeakReference<Activity> currentActivity;

	// 权限申请回调
	protected volatile Consumer<Boolean> permissionCallback;

	protected Locale locale;

	/**
	 * Holds -1 until setSkipLaunch stores 1; BaseActivity.onCreate redirects to the launch
	 * activity whenever the value is not 1.
	 */
	protected int skipLaunch = -1;

	/**
	 * Number of activities started and not yet stopped; only the 0 to 1 and 1 to 0 changes flip
	 * background. Example: A starts (1), B starts (2), A stops (1), and no hook fires.
	 */
	protected volatile int startedCount = 0;

	// 应用程序是否在后台
	protected volatile boolean background = true;

	/**
	 * Used as a stack: launchForResult pushes to the front and the result callback in BaseActivity
	 * pops the front.
	 */
	protected LinkedList<ResultCallback> activityResultConsumers = new LinkedList<>();

	protected NightModeType nightMode = NightModeType.Auto;

	/**
	 * A plain cast of the application context, so it fails with ClassCastException if the
	 * application class is not an AppBase.
	 */
	public static AppBase from(Context ctx) {
		return (AppBase) ctx.getApplicationContext();
	}

	private void registerLifecycleCallbacks() {

		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
				currentActivity = new WeakReference<Activity>(activity);
				background = false;
			}

			@Override
			public void onActivityStarted(@NonNull Activity activity) {
				startedCount += 1;
				if (startedCount == 1) {
					background = false;
					onForegrounded();
				}
			}

			@Override
			public void onActivityResumed(@NonNull Activity activity) {
				currentActivity = new WeakReference<Activity>(activity);
				background = false;
				onResumed(activity);
			}

			@Override
			public void onActivityPaused(@NonNull Activity activity) {
				onPaused(activity);
			}

			@Override
			public void onActivityStopped(@NonNull Activity activity) {
				startedCount -= 1;
				if (startedCount == 0) {
					background = true;
					onBackgrounded();
				}
				onStopped(activity);
			}

			@Override
			public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

			}

			@Override
			public void onActivityDestroyed(@NonNull Activity activity) {
			}
		});

	}


	public abstract Class<? extends Activity> getLaunchActivity();

	public void onStopped(Activity activity) {

	}

	public void onResumed(Activity activity) {

	}

	public void onPaused(Activity activity) {

	}

	public void onForegrounded() {

	}

	public void onBackgrounded() {

	}

	public Locale getLocale() {
		return locale;
	}

	public NightModeType getNightMode() {
		return nightMode;
	}

	public synchronized boolean isBackground() {
		return background;
	}

	/**
	 * 在application初始化时禁止跳转第一个启动activity
	 */
	public synchronized void setSkipLaunch() {
		skipLaunch = 1;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Context context = this.getApplicationContext();

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();

		DbLockHelper.init(context);
		KeyValueUtil.init(context);

		registerLifecycleCallbacks();

	}

}
