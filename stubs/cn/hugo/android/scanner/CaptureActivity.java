package cn.hugo.android.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.function.Consumer;

import app.base.BaseActivity;
import app.base.ResultCallback;

/**
 * Stand-in for the camera QR scanner library (not served, and no camera here): instead of a camera
 * preview it takes the code's text as typed, and hands it back as the scan result.
 */
public class CaptureActivity extends BaseActivity {

    /**
     * callback gets the scanned text; nothing is called when the user backs out.
     */
    public static void startActivity(BaseActivity activity, Consumer<String> callback) {
        activity.launchForResult(new ResultCallback<String>() {
            @Override
            public Intent createIntent(Context context) {
                return BaseActivity.createIntent(context, CaptureActivity.class);
            }

            @Override
            public String parseResult(int resultCode, Intent data) {
                return data.getStringExtra("result");
            }

            @Override
            public void onActivityResult(boolean success, String result) {
                if (success) {
                    callback.accept(result);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText input = new EditText(this);
        input.setHint("code text");
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener((v, actionId, event) -> {
            String text = input.getText().toString().trim();
            if (!text.isEmpty()) {
                setResult(RESULT_OK, new Intent().putExtra("result", text));
                finish();
            }
            return true;
        });
        setContentView(input);
    }
}
