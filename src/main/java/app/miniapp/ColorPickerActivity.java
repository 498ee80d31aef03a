/*
 * Lets the user build an icon image. Tapping a child of the colors row sets the preview's
 * background from that child's tag. Typed text is trimmed and drawn on the preview. save()
 * snapshots the preview through its drawing cache, encodes the bitmap and returns it as a result
 * under "bitmap". startActivity wraps this in launchForResult and calls the callback only on
 * success.
 */
package app.miniapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriro.common.util.BitmapUtils;

import java.util.function.Consumer;

import app.res.AppLayoutIds;
import app.res.AppViewIds;

import app.base.ResultCallback;
import app.base.BaseActivity;

/**
 * 背景颜色选择器
 */
public final class ColorPickerActivity extends BaseActivity {
    private TextView preview;
    private EditText input;

    /**
     * The callback gets the encoded bitmap string, not a color value, and is not called when the
     * result is not a success.
     */
    public static void startActivity(BaseActivity activity, final Consumer<String> callback) {
        activity.launchForResult(new ResultCallback<String>() {
            @Override
            public void onActivityResult(boolean success, String result) {
                if (success) {
                    callback.accept(result);
                }
            }

            @Override
            public String parseResult(int resultCode, Intent data) {
                // The key must match the one written in save().
                return data.getStringExtra("bitmap");
            }

            @Override
            public Intent createIntent(Context context) {
                return BaseActivity.createIntent(context, ColorPickerActivity.class);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppLayoutIds.colorPicker);
        preview = getView(AppViewIds.icon, TextView.class);
        input = getView(AppViewIds.input, EditText.class);
        // Needed so that save() can read the rendered preview through getDrawingCache().
        preview.setDrawingCacheEnabled(true);
        LinearLayout content = getView(AppViewIds.colors, LinearLayout.class);
        for (int i = 0; i < content.getChildCount(); i++) {
            content.getChildAt(i).setOnClickListener(v -> {
                // Each child's tag must be a color string such as "#FF0000"; Color.parseColor
                // throws IllegalArgumentException on anything it cannot parse.
                preview.setTag(v.getTag().toString());
                preview.setBackgroundColor(Color.parseColor(v.getTag().toString()));
            });
        }
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reads the field itself rather than the editable, so every edit redraws the full
                // trimmed text.
                preview.setText(input.getText().toString().trim());
            }
        });
    }

    public void save(View view) {
        final var intent = new Intent();
        // The snapshot includes both the chosen background and the typed text as drawn at this
        // moment.
        intent.putExtra("bitmap", BitmapUtils.encode(preview.getDrawingCache()));
        getActivity().setResult(RESULT_OK, intent);
        finish();
    }
}
