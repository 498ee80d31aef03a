/*
 * Lists the files stored for one download task and can run its merge again by hand. start passes a
 * task id and a merge mode. onCreate builds the task's folder path from the id and shows its files
 * sorted by name length. forceMerge rebuilds the merge data for the task's Plan type and hands it
 * to the matching merger along with the mode and the chosen audio codec. When a merge fails, the
 * user is offered the log in that folder.
 */
package app.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import app.base.BaseActivity;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.StorageUtil;
import com.jalriro.common.util.TextUtil;
import com.jalriro.common.util.ThreadUtil;
import com.jalriro.download.api.MergeResult;
import com.jalriro.download.core.M3U8LiveTask;
import com.jalriro.download.core.M3u8DownloadTask;
import com.jalriro.download.core.MpdDownloadTask;
import com.jalriro.download.core.MpdLiveTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.m3u8.M3U8MergeData;
import com.jalriro.download.mpd.MPDMergeData;
import com.jalriro.juicer.view.JListView;

import app.download.m3u8.M3u8Merger;
import app.merge.MpdMerger;

import res.ids.LayoutIds;
import res.ids.ViewIds;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

public final class TaskFilesActivity extends BaseActivity {

    /**
     * Defaults to 0 when the extra is missing.
     */
    private long taskId;
    /**
     * Used both as the merge mode and to block codec choice for "without-transcoding".
     */
    private String type;
    private String taskDir;
    private JListView fileList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutTaskFiles);
        taskId = getIntent().getLongExtra("taskId", 0L);
        type = getIntent().getStringExtra("type");
        // The path always ends in "/", which LogActivity relies on when it appends "log".
        taskDir = StorageUtil.getStorageDir(getContext(), Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath() + "/.tasks/" + taskId + "/";
        getView(ViewIds.pathView, TextView.class).setText(taskDir);
        getView(ViewIds.typeView, TextView.class).setText(type);
        fileList = getView(ViewIds.listView, JListView.class);
        fileList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onListClick(View view, JSONObject item, int position) {
                DeviceUtils.openFile(getContext(), item.getString("path"));
            }
        });
        loadFiles();
    }

    private void loadFiles() {
        fileList.getAdapter().clearData(false);
        File dir = new File(taskDir);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                // Sorting by name length puts "9.ts" before "10.ts". Names of equal length keep
                // their listFiles order, because Arrays.sort is stable for objects.
                Arrays.sort(files, (file1, file2) -> {
                    if (file1.getName().length() > file2.getName().length()) {
                        return 1;
                    } else if (file1.getName().length() < file2.getName().length()) {
                        return -1;
                    } else {
                        return 0;
                    }
                });
                for (File file : files) {
                    // Subdirectories are skipped, so the numbering below counts only files.
                    if (file.isFile()) {
                        JSONObject json = new JSONObject();
                        // The numbers are 1-based and taken from the adapter's current size: the
                        // first file gets "1. ".
                        json.put("index", fileList.getAdapter().getDataList().size() + 1 + ". ");
                        json.put("title", file.getName());
                        json.put("size", TextUtil.formatSize(file.length()));
                        json.put("path", file.getAbsolutePath());
                        fileList.addData(json, LayoutIds.layoutTaskFileItem, false);
                    }
                }
            }
        }
        // The list is refreshed once, after all rows are added.
        fileList.getAdapter().notifyDataSetChanged();
    }

    /**
     * For "without-transcoding" no codec can be chosen. Otherwise the pick is written into
     * titleView, which forceMerge reads as its audio codec.
     */
    public void audioCodec(View view) {
        if (type.equals("without-transcoding")) {
            Toast.makeText(getContext(), "not support", Toast.LENGTH_SHORT).show();
        } else {
            String[] codecs = new String[]{"copy", "aac"};
            DialogHelper.showSingleChoice(getActivity(), "Select Audio Codec", codecs, index -> {
                getView(ViewIds.titleView, TextView.class).setText(codecs[index]);
            });
        }
    }

    /**
     * The progress dialog is closed in exactly one of three places: the merge callback, the
     * default branch for a type no merger takes, or the catch block for exceptions thrown while
     * the merge is being built or started.
     */
    public void forceMerge(View view) {
        Dialog progressDialog = DialogHelper.createProgressDialog(getActivity(), "merging", false, null);
        DialogHelper.showDialog(progressDialog);
        // The Plan is read again for each merge; its type picks the branch and it is attached to
        // the merge data.
        Plan plan = Plan.getPlan(taskId);
        String audioCodec = getView(ViewIds.titleView, TextView.class).getText().toString();
        Consumer<MergeResult> callback = new Consumer<MergeResult>() {
            @Override
            public void accept(MergeResult mergeResult) {
                ThreadUtil.runOnUiThread(getActivity(), () -> {
                    DialogHelper.dismissDialog(progressDialog);
                    // The callback is posted to the UI thread before the dialog closes and the
                    // message is shown.
                    if (mergeResult.success) {
                        DialogHelper.showToast(getActivity(), "Merge finish");
                    } else {
                        DialogHelper.showConfirmDialog(getActivity(), "Merge failed, go to see logs?", ok -> {
                            if (ok) {
                                // The log is opened from the same task directory the merge worked
                                // in.
                                LogActivity.start(getActivity(), taskDir);
                            }
                        });
                    }
                });
            }
        };
        try {
            switch (plan.type) {
                case Plan.Type_M3U8:
                    M3U8MergeData basicData = M3u8DownloadTask.buildMergeData(taskId, taskDir);
                    basicData.plan = plan;
                    M3u8Merger.mergeWithMode(getContext(), basicData, type, audioCodec, callback);
                    break;
                case Plan.Type_M3U8_Live:
                    M3U8MergeData liveTsData = M3U8LiveTask.buildMergeData(taskId, taskDir);
                    liveTsData.plan = plan;
                    M3u8Merger.mergeWithMode(getContext(), liveTsData, type, audioCodec, callback);
                    break;
                case Plan.Type_Mpd:
                    MPDMergeData basicMpdData = MpdDownloadTask.buildMergeData(taskId, taskDir);
                    basicMpdData.plan = plan;
                    MpdMerger.merge(getContext(), basicMpdData, type, audioCodec, callback);
                    break;
                case Plan.Type_Mpd_Live:
                    MPDMergeData liveData = MpdLiveTask.buildMergeData(taskId, taskDir);
                    liveData.plan = plan;
                    MpdMerger.merge(getContext(), liveData, type, audioCodec, callback);
                    break;
                default:
                    DialogHelper.dismissDialog(progressDialog);
                    Toast.makeText(getContext(), "merge fail: not support", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelper.dismissDialog(progressDialog);
            Toast.makeText(getContext(), "merge fail: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void start(Context context, long taskId, String type) {
        Intent intent = BaseActivity.createIntent(context, TaskFilesActivity.class);
        intent.putExtra("taskId", taskId);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }
}
