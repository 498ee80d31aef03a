package com.jalriro.common.photoview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An ImageView that zooms with pinch and double tap.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
