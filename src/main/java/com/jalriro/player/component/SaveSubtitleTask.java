/*
 * Runs the subtitle rewrite as an AsyncTaskUtil background task. It reads the offset that
 * SubtitleOffsetDialog stored in the offset view's tag, parses the subtitle at the owner's Uri,
 * shifts it, and writes the text as UTF-8 into the host's private file named "subtitle". Errors
 * are returned, not thrown, so onResult branches on the result: an Exception becomes a toast, and
 * anything else is cast to the file Uri and handed to the callback.
 */
package com.jalriro.player.component;

import android.app.Dialog;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriro.common.util.AsyncTaskUtil;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.FileReset;

import java.io.File;
import java.util.function.Consumer;

import app.player.ui.SubtitleFile;

import org.apache.commons.io.FileUtils;

/**
 * Applies the chosen time offset to the loaded subtitle and writes the result to a private file.
 */
class SaveSubtitleTask extends AsyncTaskUtil.BackgroundTask {
    final TextView offsetView;
    final Dialog dialog;
    final Consumer callback;
    final SubtitleOffsetDialog owner;

    SaveSubtitleTask(SubtitleOffsetDialog owner, TextView offsetView, Dialog dialog, Consumer callback) {
        this.offsetView = offsetView;
        this.dialog = dialog;
        this.callback = callback;
        this.owner = owner;
    }

    @Override
    public Object doInBackground(AsyncTaskUtil.TaskRunner taskRunner) {
        try {
            // The tag is the boxed Long kept by the dialog's buttons; for example, three minus
            // presses give -300.
            long offset = (Long) offsetView.getTag();
            SubtitleFile subtitleFile = SubtitleFile.parse(SubtitleOffsetDialog.getHost(owner), SubtitleOffsetDialog.getUri(owner));
            subtitleFile.setTimeOffset(offset);
            // The name is fixed, so each save replaces the previous output file.
            File file = SubtitleOffsetDialog.getHost(owner).getFileStreamPath("subtitle");
            FileReset.prepareFile(file);
            // The false argument overwrites the file instead of appending to it.
            FileUtils.writeStringToFile(file, subtitleFile.toString(), "utf-8", false);
            return Uri.fromFile(file);
        } catch (Exception ex) {
            return ex;
        }
    }

    @Override
    public void onResult(Object result) {
        // The dialog is closed on both success and failure, before either branch runs.
        DialogHelper.dismissDialog(dialog);
        if (result instanceof Exception) {
            Exception ex = (Exception) result;
            Toast.makeText(SubtitleOffsetDialog.getHost(owner), "parse subtitle error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            callback.accept((Uri) result);
        }
    }
}
