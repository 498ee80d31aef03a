package com.jalriro.juicer.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.BitmapUtils;

import java.util.function.Consumer;

/**
 * Fills a row from its data: every view whose android:tag names a key shows that key's value. A
 * Boolean shows or hides a view (or checks a switch), an int on an image view is a drawable id,
 * a String on it a Base64 image; the key "background" is a drawable id for the view's background.
 * Clickable children with an id report their clicks.
 */
public final class RowBinder {

    public static void bind(View row, JSONObject data, Consumer<View> onChildClick) {
        bindChildren(row, row, data, onChildClick);
    }

    private static void bindChildren(View row, View view, JSONObject data, Consumer<View> onChildClick) {
        if ("background".equals(view.getTag())) {
            Object value = data.get("background");
            view.setBackgroundResource(value instanceof Number ? ((Number) value).intValue() : 0);
        } else if (view.getTag() instanceof String) {
            bindValue(view, data.get((String) view.getTag()));
        }
        if (view != row && view.isClickable() && view.getId() != View.NO_ID) {
            view.setOnClickListener(onChildClick::accept);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindChildren(row, group.getChildAt(i), data, onChildClick);
            }
        }
    }

    private static void bindValue(View view, Object value) {
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setChecked(Boolean.TRUE.equals(value) || value instanceof Number && ((Number) value).intValue() != 0);
        } else if (value instanceof Boolean) {
            view.setVisibility((Boolean) value ? View.VISIBLE : View.GONE);
        } else if (view instanceof TextView) {
            ((TextView) view).setText(value == null ? "" : String.valueOf(value));
        } else if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            if (value instanceof Number) {
                image.setImageResource(((Number) value).intValue());
            } else if (value instanceof Bitmap) {
                image.setImageBitmap((Bitmap) value);
            } else if (value instanceof Drawable) {
                image.setImageDrawable((Drawable) value);
            } else if (value instanceof String && !((String) value).isEmpty()) {
                image.setImageBitmap(BitmapUtils.decode((String) value));
            } else {
                image.setImageDrawable(null);
            }
        }
    }
}
