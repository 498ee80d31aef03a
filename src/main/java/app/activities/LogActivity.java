/*
 * Shows the task's log file as text and lets the user copy it to the clipboard.
 */
package app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import com.jalriro.common.util.DeviceUtils;

import res.ids.LayoutIds;
import res.ids.ViewIds;

import java.io.File;

import org.apache.commons.io.FileUtils;

public final class LogActivity extends BaseActivity {

    private TextView logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutLog);
        logView = getView(ViewIds.logView, TextView.class);
        try {
            // The file path is the extra plus "log" with no separator added, so the directory
            // string must end in "/" (TaskFilesActivity passes its task directory that way).
            File f = new File(getIntent().getStringExtra("downloadDir") + "log");
            if (f.exists()) {
                logView.setText(FileUtils.readFileToString(f, "utf-8"));
            } else {
                Toast.makeText(getContext(), "log file not exists", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Read errors are only printed; the view stays empty.
            e.printStackTrace();
        }
    }

    public void copy(View view) {
        DeviceUtils.copyToClipboard(getContext(), logView.getText().toString());
        Toast.makeText(getContext(), "copy to clipboard", Toast.LENGTH_SHORT).show();
    }

    public static void start(Context context, String downloadDir) {
        Intent intent = BaseActivity.createIntent(context, LogActivity.class);
        intent.putExtra("downloadDir", downloadDir);
        context.startActivity(intent);
    }
}
