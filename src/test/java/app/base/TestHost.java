package app.base;

/**
 * A screen of the app that starts other screens, as their callers do.
 */
public class TestHost extends BaseActivity {
}
