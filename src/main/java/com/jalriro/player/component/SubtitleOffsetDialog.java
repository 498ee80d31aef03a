/*
 * Shows a dialog that shifts subtitle timing in 100 ms steps and, on save, runs SaveSubtitleTask.
 * The offset lives only in the offset text view's tag, which the plus and minus buttons update and
 * the task reads. The task reaches the private host and uri through the static getters. If uri is
 * null, a toast is shown instead of the dialog. The callback receives the Uri of the rewritten
 * file.
 */
package com.jalriro.player.component;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriro.common.util.AsyncTaskUtil;
import com.jalriro.common.util.DialogHelper;

import java.util.function.Consumer;

import app.base.BaseActivity;
import app.player.ui.LayoutIds;
import app.player.ui.ViewIds;

public class SubtitleOffsetDialog {
    private BaseActivity host;
    private Uri uri;

    public SubtitleOffsetDialog(BaseActivity host, Uri uri) {
        this.host = host;
        this.uri = uri;
    }

    /**
     * These package-level accessors let SaveSubtitleTask read the private fields.
     */
    static BaseActivity getHost(SubtitleOffsetDialog offsetDialog) {
        return offsetDialog.host;
    }

    static Uri getUri(SubtitleOffsetDialog offsetDialog) {
        return offsetDialog.uri;
    }

    public void showOffsetDialog(Consumer<Uri> callback) {
        if (uri == null) {
            Toast.makeText(host, "please load a srt subtitle", Toast.LENGTH_SHORT).show();
            return;
        }
        Dialog dialog = DialogHelper.createDialog(host, LayoutIds.subtitleOffsetDialog);
        DialogHelper.showDialog(dialog);
        // The views are looked up from the dialog's window after it has been shown.
        View dialogView = dialog.getWindow().getDecorView().getRootView();
        TextView offsetView = dialogView.findViewById(ViewIds.offsetText);
        // the current offset in milliseconds is kept in the view's tag
        offsetView.setTag(0L);
        dialogView.findViewById(ViewIds.minusButton).setOnClickListener(v -> {
            // For example, two presses starting from 0 give -200, which is shown as "-200ms".
            long offset = (Long) offsetView.getTag() - 100;
            offsetView.setTag(offset);
            offsetView.setText(offset + "ms");
        });
        dialogView.findViewById(ViewIds.plusButton).setOnClickListener(v -> {
            long offset = (Long) offsetView.getTag() + 100;
            offsetView.setTag(offset);
            offsetView.setText(offset + "ms");
        });
        dialogView.findViewById(ViewIds.closeButton).setOnClickListener(v -> {
            // Closing discards the chosen offset and writes nothing.
            DialogHelper.dismissDialog(dialog);
        });
        dialogView.findViewById(ViewIds.saveButton).setOnClickListener(v -> {
            AsyncTaskUtil.TaskOptions options = new AsyncTaskUtil.TaskOptions();
            options.showDialog = true;
            // Each tap starts a new task. The task's onResult dismisses this dialog.
            AsyncTaskUtil.execute(host, options, new SaveSubtitleTask(this, offsetView, dialog, callback));
        });
    }

}
