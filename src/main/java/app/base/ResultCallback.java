package app.base;

import android.content.Context;
import android.content.Intent;

/**
 * One launch through BaseActivity.launchForResult: the intent to start, how to read its result
 * data, and what to do with it.
 */
public abstract class ResultCallback<T> {

    public abstract Intent createIntent(Context context);

    /**
     * Called only for RESULT_OK.
     */
    public abstract T parseResult(int resultCode, Intent data);

    public abstract void onActivityResult(boolean success, T result);
}
