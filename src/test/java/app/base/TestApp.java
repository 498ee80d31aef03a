package app.base;

import android.app.Activity;

/**
 * The app's base application, without a launch redirect, for tests of the layer below the start.
 */
public class TestApp extends AppBase {

    @Override
    public Class<? extends Activity> getLaunchActivity() {
        return null;
    }
}
