/*
 * Base activity that applies the app-wide locale and night mode, and on creation replaces itself
 * with the launch activity unless launching was skipped. A single ActivityResultLauncher per
 * activity serves every launchForResult call. Each request is pushed onto AppBase's callback
 * stack, the contract reads the front entry to build the intent and parse the result, and the
 * result callback pops it. Permission requests store their callback on AppBase, and
 * onRequestPermissionsResult consumes it. Each instance registers with EventBus and routes back
 * presses through onBack.
 */
package app.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.jalriro.common.activity.NightModeType;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.ActivityUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseActivity extends AppCompatActivity {

	protected AppBase appState;

	protected ActivityResultLauncher<Object> resultLauncher;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Runs before onCreate, so the appState field is not set yet and the application is read
		// from the incoming context. A non-null locale is applied through a configuration context;
		// a null locale keeps the system one.
		AppBase appState = (AppBase) newBase.getApplicationContext();
		Locale locale = appState.getLocale();
		if (locale != null) {
			Configuration config = newBase.getResources().getConfiguration();
			config.setLocale(locale);
			Context c = newBase.createConfigurationContext(config);
			super.attachBaseContext(c);
		} else {
			super.attachBaseContext(newBase);
		}
	}

	public void back(View t) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		this.appState = AppBase.from(this);

		// 夜间模式切换
		// 只有安卓10及以上才有
		if (DeviceUtils.getSdkInt() >= Build.VERSION_CODES.Q) {
			// The local night mode is chosen before super.onCreate; below Android 10 nothing is
			// set here and the delegate keeps its default.
			NightModeType nightMode = appState.getNightMode();
			if (nightMode == NightModeType.Auto) {
				// Auto reads the system night state once, when this activity is created.
				boolean night = DeviceUtils.isNightMode(this);
				getDelegate().setLocalNightMode(night ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
			}

			if (nightMode == NightModeType.Enable) {
				getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			}

			if (nightMode == NightModeType.Disable) {
				getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			}

		}

		super.onCreate(savedInstanceState);

		// Unless setSkipLaunch was called, every BaseActivity created is replaced by the launch
		// activity. NEW_TASK with CLEAR_TASK removes the rest of the task. A null launch activity
		// turns this off.
		if (AppBase.from(this).skipLaunch != 1) {
			Class<? extends Activity> launchActivity = appState.getLaunchActivity();
			if (launchActivity != null) {
				Intent ii = new Intent(this, launchActivity);
				ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(ii);
				finish();
				// Returning here means this instance registers no result launcher, event
				// subscription or back callback.
				return;
			}
		}

		// Registered in onCreate because androidx requires registration before the activity is
		// started. The launch input is ignored; the intent comes from the front callback on the
		// stack.
		resultLauncher = registerForActivityResult(new ActivityResultContract<Object, ActivityResult>() {

			@Override
			public Intent createIntent(@NonNull Context context, Object input) {
				ResultCallback action = appState.activityResultConsumers.getFirst();
				return action.createIntent(context);
			}

			@Override
			public ActivityResult parseResult(int resultCode, @Nullable Intent intent) {
				ActivityResult activityResult = new ActivityResult();
				// Only RESULT_OK asks the callback to parse the intent; any other code gives
				// success false with data left unset.
				if (resultCode == Activity.RESULT_OK) {
					activityResult.success = true;
					ResultCallback action = appState.activityResultConsumers.getFirst();
					activityResult.data = action.parseResult(resultCode, intent);
				} else {
					activityResult.success = false;
				}
				return activityResult;
			}
		}, new ActivityResultCallback<ActivityResult>() {

			@Override
			public void onActivityResult(ActivityResult result) {
				BaseActivity activity = BaseActivity.this;
				AppBase app = activity.appState;
				// The result can arrive before onActivityResumed, so the current activity and the
				// foreground flag are refreshed here first.
				app.currentActivity = new WeakReference<Activity>(activity);
				app.background = false;

				LinkedList<ResultCallback> callbacks = app.activityResultConsumers;
				if (!callbacks.isEmpty()) {
					// Popped whether or not the launch succeeded, so each delivered result
					// consumes exactly one stack entry.
					ResultCallback callback = callbacks.removeFirst();
					callback.onActivityResult(result.success, result.data);
				}
				Log.d("aa", "当前activityResultConsumers = " + app.activityResultConsumers.size());
			}
		});

		ActivityUtils.setup(this);

		EventBus.getDefault().register(this);

		getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				BaseActivity.this.handleBack();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void onEventAsync(Object obj) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		List<String> deniedPermissions = new ArrayList<>();

		// If grantResults is empty (for example, a cancelled request), the callback receives false.
		for (int i = 0; i < grantResults.length; i++) {
			int grantResult = grantResults[i];

			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				deniedPermissions.add(permissions[i]);
			}
		}

		if (appState.permissionCallback != null) {
			Consumer<Boolean> cb = appState.permissionCallback;
			// Cleared before the callback runs, so the callback may start a new request that
			// stores its own callback.
			appState.permissionCallback = null;

			// Example: grantResults [GRANTED, DENIED] puts one permission in the denied list and
			// the callback gets false; all granted gives true.
			if (deniedPermissions.size() > 0 || grantResults.length == 0) {
				cb.accept(false);
			} else {
				cb.accept(true);
			}
		}

	}

	public View findViewNoCast(int id) {
		return findViewById(id);
	}

	public <E> E findViewTyped(int id, Class<E> clz) {
		// The cast is unchecked, so a wrong type only shows as a ClassCastException where the
		// caller uses the value.
		return (E) this.findViewNoCast(id);
	}

	public <O> void launchForResult(ResultCallback<O> action) {
		appState.activityResultConsumers.addFirst(action);
		// The launch is skipped when no launcher was registered, as in an instance that redirected
		// in onCreate.
		if (resultLauncher != null) {
			resultLauncher.launch(null);
		}
	}

	public void ensurePermissions(String[] permissions, Consumer<Boolean> callback) {
		List<String> notGrantedPermissions = new ArrayList<>();
		// Only permissions not yet granted are requested; if none are missing, including for an
		// empty array, the callback runs at once with true.
		for (String permission : permissions) {
			boolean granted = this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
			if (!granted) {
				notGrantedPermissions.add(permission);
			}
		}

		if (notGrantedPermissions.size() > 0) {
			// Stored on the application, not the activity; a second request before the first
			// result replaces the earlier callback. The request code 100 is not checked when the
			// result arrives.
			appState.permissionCallback = callback;
			this.requestPermissions(notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]), 100);
		} else {
			callback.accept(true);
		}
	}

	public void finishActivity() {
		this.finish();
	}

	/**
	 * Back press: the screen closes unless onBack says it handled the press itself.
	 */
	public void handleBack() {
		if (onBack()) {
			finishActivity();
		}
	}

	/**
	 * True lets back close the screen; a screen with inner levels returns false while it steps back.
	 */
	public boolean onBack() {
		return true;
	}

	public BaseActivity getActivity() {
		return this;
	}

	public Context getContext() {
		return this;
	}

	public View getView(int id) {
		return findViewNoCast(id);
	}

	public <E> E getView(int id, Class<E> clz) {
		return findViewTyped(id, clz);
	}

	/**
	 * An intent for one of the app's screens; from a context that is no activity it starts a new
	 * task.
	 */
	public static Intent createIntent(Context context, Class<?> screen) {
		Intent intent = new Intent(context, screen);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

}
