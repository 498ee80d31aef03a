package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.imageview.ShapeableImageView;

/**
 * An image view whose shape (such as a round avatar) comes from its shapeAppearance attribute.
 */
public class JShapeableImageView extends ShapeableImageView {

    public JShapeableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
