/*
 * Draws the tab's current page into a bitmap and writes it to a user-chosen content URI as an A4
 * PDF with iText, on a background thread. A page no taller than 1.4 times its width becomes one
 * image scaled to fit the sheet; a taller page is cut into slices of that ratio, one per sheet.
 * doInBackground returns null on success or the exception's message on failure, and onResult shows
 * the matching toast.
 */
package app.browser.menu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.jalriro.common.util.AsyncTaskUtil;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.webview.CommonWebView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import app.base.BaseActivity;

class PdfExportTask extends AsyncTaskUtil.BackgroundTask {
    final BaseActivity activity;
    final Uri uri;
    final BrowserDialogs.MenuFragment fragment;

    PdfExportTask(BrowserDialogs.MenuFragment d, BaseActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
        this.fragment = d;
    }

    @Override
    public Object doInBackground(AsyncTaskUtil.TaskRunner result) {
        OutputStream os = null;
        try {
            CommonWebView v = BrowserDialogs.MenuFragment.getTab(fragment).getCurrPage().getWebView();
            int width = v.getPageWidth();
            int height = v.getPageHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            v.draw(canvas);
            com.itextpdf.text.Rectangle docSize = PageSize.A4;
            // Zero margins let scaleToFit use the whole A4 width and height.
            Document doc = new Document(docSize, 0, 0, 0, 0);
            os = activity.getContentResolver().openOutputStream(uri);
            // Binds the writer to the document and stream; this has to happen before doc.open.
            PdfWriter.getInstance(doc, os);
            doc.open();
            // 1.4 approximates A4's height over width: a 1000 by 1300 page (ratio 1.3) becomes one
            // image, while 1000 by 3000 (ratio 3.0) is sliced.
            boolean isLongPage = height / (float)width > 1.4;
            if (isLongPage == false) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                com.itextpdf.text.Image image = com.itextpdf.text.Image.getInstance(out.toByteArray());
                image.scaleToFit(docSize.getWidth(), docSize.getHeight());
                doc.add(image);
            } else {
                // long pages are cut into slices with the A4 height/width ratio, one per PDF page
                float pageHeight = width * 1.4f;
                // With width 1000, pageHeight is 1400, and a height of 3000 gives ceil(2.14) = 3
                // pages.
                int pages = (int)Math.ceil(height / pageHeight);
                System.out.println("pages:" + pages);
                Bitmap bmp = null;
                for (int i = 0; i < pages; i++) {
                    // The last slice takes whatever rows remain: in the example above it starts at
                    // row 2800 and is 200 rows tall, while earlier slices are exactly
                    // (int)pageHeight rows.
                    if (i == pages - 1) {
                        bmp = Bitmap.createBitmap(bitmap, 0, (int)pageHeight * i, bitmap.getWidth(), bitmap.getHeight() - (int)pageHeight * i);
                    } else {
                        bmp = Bitmap.createBitmap(bitmap, 0, (int)pageHeight * i, bitmap.getWidth(), (int)pageHeight);
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    com.itextpdf.text.Image image = com.itextpdf.text.Image.getInstance(out.toByteArray());
                    image.scaleToFit(docSize.getWidth(), docSize.getHeight());
                    doc.add(image);
                    // Each slice is recycled once its PNG bytes are taken, so only one extra slice
                    // is held in memory at a time.
                    bmp.recycle();
                }

            }
            // Closing the document finishes the PDF and closes the output stream.
            doc.close();
            bitmap.recycle();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        } finally {
            // doc.close closes the stream after a full export; this closes it after a failed one.
            FileReset.closeQuietly(os);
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
