package app.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.download.task.DownloadTasks;
import app.ids.LayoutIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.net.AdActions;
import app.base.BaseActivity;

import com.jalriro.cast.CastButton;
import com.jalriro.common.util.AppInfo;
import com.jalriro.common.util.AppUtil;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.KeyboardUtil;
import com.jalriro.common.util.TextUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.TaskListView;

/**
 * Lists download tasks. Offers search, bulk menu actions and casting, and shows free storage each
 * time the screen resumes.
 */
public final class DownloadActivity extends BaseActivity {

    private TaskListView taskList;
    private TextView storageText;
    private TextView titleText;
    private EditText searchInput;
    private CastButton castButton;

    /**
     * Entry point for other screens. The callback creates and starts the task, then opens this
     * list.
     */
    public static void addDownloadTask(BaseActivity activity, DownloadInfo downloadInfo) {
        DownloadTasks.startWithOptions(activity, downloadInfo, false, true, (dlInfo) -> {
            DownloadTasks.createAndStart(activity, dlInfo);
            Toast.makeText(activity, "add download task success", Toast.LENGTH_SHORT).show();
            start(activity);
        });
    }

    private void addTaskFromClipboard() {
        // Prefill the new task with the clipboard content only when it looks like a link
        String clipboardText = DeviceUtils.getClipboardText(getActivity());
        // Clipboard text not starting with "http" (which includes "https") is dropped, so the
        // dialog opens with an empty URL instead.
        if (!clipboardText.startsWith("http")) {
            clipboardText = "";
        }
        DownloadInfo downloadInfo = new DownloadInfo(null, clipboardText);
        // Unlike addDownloadTask, this stays on the current screen and refreshes the list in
        // saveDownloadTask.
        DownloadTasks.startWithOptions(getActivity(), downloadInfo, true, true, this::saveDownloadTask);
    }

    private void saveDownloadTask(DownloadInfo downloadInfo) {
        DownloadTasks.createAndStart(getActivity(), downloadInfo);
        Toast.makeText(getActivity(), "add download task success", Toast.LENGTH_SHORT).show();
        taskList.getData();
    }

    private void clearCompleted() {
        DownloadTasks.resumeAll(getContext());
        taskList.getData();
    }

    private void clearFailed() {
        DownloadTasks.pauseAll(getContext());
        taskList.getData();
    }

    private void confirmDeleteAll() {
        DialogHelper.confirm(getActivity(), "Delete all tasks?", this::onDeleteAllConfirmed);
    }

    /**
     * A false answer leaves every task untouched. The false argument keeps the files, matching the
     * dialog text.
     */
    private void onDeleteAllConfirmed(Boolean confirmed) {
        if (confirmed) {
            DownloadTasks.deleteAll(getContext(), false);
            taskList.getData();
        }
    }

    private void confirmDeleteAllWithFiles() {
        DialogHelper.confirm(getActivity(), "Delete all tasks with files?", this::onDeleteAllWithFilesConfirmed);
    }

    /**
     * Same as onDeleteAllConfirmed, but true also removes the downloaded files, as the prompt
     * says.
     */
    private void onDeleteAllWithFilesConfirmed(Boolean confirmed) {
        if (confirmed) {
            DownloadTasks.deleteAll(getContext(), true);
            taskList.getData();
        }
    }

    public static void start(Context context) {
        Intent intent = BaseActivity.createIntent(context, DownloadActivity.class);
        context.startActivity(intent);
    }

    public void addTask(View view) {
        // The clipboard is read only when the ad flow runs the callback, not when the button is
        // pressed.
        AdActions.runWithAd(getActivity(), this::addTaskFromClipboard);
    }

    public void more(View view) {
        DialogHelper.MenuBuilder menuBuilder = DialogHelper.createMenu(getActivity(), view);
        menuBuilder.addItem(getString(StringIds.resumeAll), this::clearCompleted);
        menuBuilder.addItem(getString(StringIds.pauseAll), this::clearFailed);
        menuBuilder.addItem(getString(StringIds.deleteAll), this::confirmDeleteAll);
        menuBuilder.addItem(getString(StringIds.deleteAllWithFiles), this::confirmDeleteAllWithFiles);
        menuBuilder.show();
    }

    /**
     * Returns false to keep the screen open after closing search, and true to let it close.
     */
    @Override
    public boolean onBack() {
        // Leave search mode first instead of closing the screen
        if (searchInput.getVisibility() == View.VISIBLE) {
            titleText.setVisibility(View.VISIBLE);
            searchInput.setVisibility(View.GONE);
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.download);

        castButton = getView(ViewIds.castButton, CastButton.class);
        storageText = getView(ViewIds.storage, TextView.class);
        titleText = getView(ViewIds.title, TextView.class);
        searchInput = getView(ViewIds.searchInput, EditText.class);
        taskList = getView(ViewIds.list, TaskListView.class);
        taskList.setListener(new TaskListView.Listener() {
            @Override
            public void onCast(String videoPath1) {
                // The provider returns the path captured for this call, so each cast plays the
                // tapped item.
                castButton.setMediaProvider(() -> videoPath1);
                castButton.startCast();
            }

            @Override
            public void onError(String error) {
                // The report body holds the error, a blank gap, then package, version code,
                // version name and CPU for diagnosis.
                StringBuilder sb = new StringBuilder("download error: ");
                sb.append(error).append("\n\n\n\n\n");
                sb.append("Package: ").append(getContext().getPackageName()).append("\n");
                sb.append("VersionCode: ").append(AppUtil.getVersionCode(getContext()) + "").append("\n");
                sb.append("VersionName: ").append(AppUtil.getVersionName(getContext())).append("\n");
                sb.append("CPU: ").append(DeviceUtils.getCpuInfo());

                DeviceUtils.sendFeedback(getActivity(), AdActions.getSupportEmail(getContext()),
                        "Tincat Download Error Report", sb.toString());
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key applies the trimmed filter. Other editor actions return
                // false so their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtil.hide(getActivity(), null);
                    taskList.setFilter(searchInput.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        taskList.setCastEnable(true);
        taskList.init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null checks cover a destroy that happens before onCreate assigned these fields.
        // castButton is cleared so it is released only once.
        if (taskList != null) {
            taskList.destroy();
        }
        if (castButton != null) {
            castButton.release();
            castButton = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatFs statFs = new StatFs(AppInfo.getStorageDir().getAbsolutePath());
        // Free bytes are available blocks times block size, both long. For example, 1,000,000
        // blocks × 4096 B gives about 4.1 GB.
        long size = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        storageText.setText("Internal storage remain " + TextUtil.formatSize(size));
    }

    /**
     * Hides the title and shows the search box; onBack reverses this.
     */
    public void search(View view) {
        titleText.setVisibility(View.GONE);
        searchInput.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        KeyboardUtil.show(getActivity(), searchInput);
    }
}
