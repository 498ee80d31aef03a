/*
 * Draws the whole current page of the menu's tab into one bitmap and writes it as a JPEG to a
 * content URI the user chose, on a background thread, then reports with a toast. doInBackground
 * returns null on success or the exception's message on failure, and onResult picks the toast from
 * that value.
 */
package app.browser.menu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.widget.Toast;

import com.jalriro.common.util.AsyncTaskUtil;
import com.jalriro.common.webview.CommonWebView;

import java.io.OutputStream;

import app.base.BaseActivity;

class JpegExportTask extends AsyncTaskUtil.BackgroundTask {
    final BaseActivity activity;
    final Uri uri;
    final BrowserDialogs.MenuFragment fragment;

    JpegExportTask(BrowserDialogs.MenuFragment d, BaseActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
        this.fragment = d;
    }

    @Override
    public Object doInBackground(AsyncTaskUtil.TaskRunner result) {
        try {
            CommonWebView v = BrowserDialogs.MenuFragment.getTab(fragment).getCurrPage().getWebView();
            int width = v.getPageWidth();
            int height = v.getPageHeight();
            // The bitmap covers the full page size, not just the visible part; RGB_565 uses 2
            // bytes per pixel with no alpha, so a 1080 by 6000 page needs about 13 MB.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            v.draw(canvas);
            // try-with-resources closes the stream even if compress or flush throws.
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                // Quality 100 is the top of the 0 to 100 JPEG scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
            bitmap.recycle();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    @Override
    public void onResult(Object result) {
        if (result == null) {
            Toast.makeText(activity, "export success", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "export failed: " + result.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
