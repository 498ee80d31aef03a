/*
 * Collects the settings for a new download and returns them to the caller as a DownloadInfo. A
 * caller starts it through startForResult with a seed DownloadInfo and two feature flags. If the
 * seed has a URL, onCreate fills the form and fetches the response headers in the background to
 * suggest a file name and size. The file name is set on the UI thread. The user may edit the form
 * and confirm with ok, or instead take a magnet link, a torrent file or a local m3u8 file. Every
 * path ends in returnResult, which checks the save directory before sending the result back.
 */
package app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import app.base.BaseActivity;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.DocumentPicker;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.HttpClientUtil;
import com.jalriro.common.util.TextUtil;
import com.jalriro.common.util.ThreadUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.core.Plan;
import com.jalriro.download.enums.TaskType;
import com.jalriro.download.torrent.TorrentMeta;

import app.base.ResultCallback;
import app.download.task.DownloadDir;
import app.download.task.DownloadTasks;

import res.ids.LayoutIds;
import res.ids.ViewIds;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class AddDownloadActivity extends BaseActivity {
    /**
     * Read once from the intent extras and never changed. enableParallel also decides whether the
     * switch is set from the response size and whether ok asks the server for the content length.
     */
    private boolean enableLocal, enableParallel;
    /**
     * The caller's seed. ok edits this object in place and returns it, while the magnet and file
     * paths return new DownloadInfo objects.
     */
    private DownloadInfo downloadInfo;
    private EditText urlInput, fileNameInput, headersInput;
    private TextView headersView, sizeView, locationView, taskTypeView;
    private SwitchCompat parallelSwitch;
    /**
     * Starts as the saved download directory and is replaced by selectLocation. returnResult
     * checks it before any result is sent.
     */
    private DocumentFile saveLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutAddDownload);
        downloadInfo = (DownloadInfo) getIntent().getSerializableExtra("downloadInfo");
        enableLocal = getIntent().getBooleanExtra("enableLocal", false);
        enableParallel = getIntent().getBooleanExtra("enableParallel", false);
        urlInput = getView(ViewIds.urlInput, EditText.class);
        fileNameInput = getView(ViewIds.fileNameInput, EditText.class);
        headersInput = getView(ViewIds.headersInput, EditText.class);
        headersView = getView(ViewIds.headersView, TextView.class);
        sizeView = getView(ViewIds.sizeView, TextView.class);
        locationView = getView(ViewIds.locationView, TextView.class);
        taskTypeView = getView(ViewIds.taskTypeView, TextView.class);
        parallelSwitch = getView(ViewIds.parallelSwitch, SwitchCompat.class);
        // The local and parallel rows are shown or hidden only by the flags the caller passed.
        getView(ViewIds.localOptionsRow).setVisibility(enableLocal ? View.VISIBLE : View.GONE);
        getView(ViewIds.parallelOptionsRow).setVisibility(enableParallel ? View.VISIBLE : View.GONE);
        getView(ViewIds.parallelCountRow).setVisibility(enableParallel ? View.VISIBLE : View.GONE);
        DownloadTasks.getListener().setupThreadNumberView(getActivity());
        DocumentFile dir = DownloadDir.getSavedDir(getContext());
        // saveLocation may end up null here; returnResult rejects that case with a toast.
        saveLocation = dir;
        locationView.setText(DownloadDir.getDirName(dir));
        // With no seed URL, the text watcher, header prefill, remote lookup and type detection are
        // all skipped.
        if (StringUtils.isEmpty(downloadInfo.url)) {
            return;
        }
        urlInput.setText(downloadInfo.url);
        // Added after setText, so the initial fill does not fire it. The explicit detectTaskType
        // call below covers the first value.
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                detectTaskType();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        if (downloadInfo.headers != null) {
            StringBuilder sb = new StringBuilder();
            for (String key : downloadInfo.headers.keySet()) {
                // Range headers are kept out of the editable text, so parseHeaders never carries
                // one into the returned request.
                if (key.trim().toLowerCase().equals("range")) {
                    continue;
                }
                // Writes one "key:value" line per header, which is the format parseHeaders reads
                // back.
                sb.append(key.trim()).append(":").append(downloadInfo.headers.get(key).trim()).append("\n");
            }
            headersInput.setText(sb.toString());
            headersView.setText(sb.toString());
        }
        loadRemoteInfo();
        detectTaskType();
    }

    /**
     * Shows any size and name the seed already has, then starts the header request. fillFileName
     * may later overwrite the size and fill the name if it is still empty.
     */
    private void loadRemoteInfo() {
        if (downloadInfo.fileLength > 0L) {
            sizeView.setText(TextUtil.formatSize(downloadInfo.fileLength));
        }
        if (StringUtils.isNotEmpty(downloadInfo.fileName)) {
            fileNameInput.setText(downloadInfo.fileName);
        }
        HttpClientUtil.fetchHeaders(downloadInfo.url, downloadInfo.headers, new Consumer<Map>() {
            @Override
            public void accept(Map map) {
                applyHeaders(map);
            }
        });
    }

    /**
     * The extension check runs first, so a URL that both callbacks accept is labelled FLV Live.
     */
    private void detectTaskType() {
        String url = urlInput.getText().toString().trim();
        if (StringUtils.isEmpty(url)) {
            taskTypeView.setText(TaskType.Automatic.name());
        } else {
            if (DownloadTasks.getListener().acceptExtension(url)) {
                // The underscore becomes a space for display; ok turns it back with replace(" ",
                // "_") before TaskType.valueOf.
                taskTypeView.setText(TaskType.FLV_Live.name().replace("_", " "));
            } else if (DownloadTasks.getListener().acceptUrl(url)) {
                taskTypeView.setText(TaskType.TS_Live.name().replace("_", " "));
            } else {
                taskTypeView.setText(TaskType.Automatic.name());
            }
        }
    }

    private void applyHeaders(Map headers) {
        // The header callback only reaches the views through this UI-thread hop, as Android views
        // must be touched from that thread.
        ThreadUtil.runOnUiThread(getActivity(), () -> {
            fillFileName(headers);
        });
    }

    private void fillFileName(Map headers) {
        String fileName = null;
        String mimeType = null;
        if (fileNameInput == null) {
            return;
        }
        try {
            for (Object key : headers.keySet()) {
                // Header names are compared case-insensitively, but the value is looked up with
                // the original key.
                if ("content-type".equals(key.toString().toLowerCase())) {
                    mimeType = headers.get(key.toString()).toString().trim();
                } else if ("content-disposition".equals(key.toString().toLowerCase())) {
                    String[] values = headers.get(key.toString()).toString().split(";");
                    for (String v : values) {
                        if (v.toLowerCase().trim().startsWith("filename=")) {
                            // For "attachment; filename=\"report.pdf\"", the part "
                            // filename=\"report.pdf\"" is trimmed, split at "=" and stripped of
                            // quotes, which gives report.pdf.
                            fileName = v.trim().split("=")[1].trim()
                                    .replace("\"", "").replace("'", "");
                        }
                    }
                } else if ("content-length".equals(key.toString().toLowerCase())) {
                    // A value that is not a number throws into the catch below, which also skips
                    // all later naming steps.
                    long len = Long.parseLong(headers.get(key.toString()).toString().trim());
                    sizeView.setText(TextUtil.formatSize(len));
                    if (enableParallel) {
                        // The threshold is 52,428,800 bytes: a 60 MiB response turns the switch
                        // on, and a 10 MiB one turns it off.
                        parallelSwitch.setChecked(len > 50 * 1024 * 1024);
                    }
                }
            }
            // The header loop has already updated size and switch; only the name is left alone
            // when one is already typed.
            if (StringUtils.isNotEmpty(fileNameInput.getText().toString())) {
                return;
            }
            if (StringUtils.isNotEmpty(fileName)) {
                // Manifest names are replaced by video.mp4.
                if (fileName.endsWith(".m3u8") || fileName.endsWith(".mpd")) {
                    fileName = "video.mp4";
                }
                fileNameInput.setText(fileName);
                return;
            }
            String[] paths = downloadInfo.url.split("\\?")[0].split("#")[0].split("/");
            String name = paths[paths.length - 1];
            if (name.contains(".m3u8") || name.contains(".mp4") || name.contains(".mpd")) {
                name = "video.mp4";
                fileNameInput.setText(name);
                return;
            }
            if (name.contains(".flv")) {
                // An .flv name becomes video.mp4 only when the listener accepts the URL; otherwise
                // it falls through to suffix handling.
                if (DownloadTasks.getListener().acceptExtension(downloadInfo.url)) {
                    name = "video.mp4";
                    fileNameInput.setText(name);
                    return;
                }
            }
            // The response Content-Type takes precedence; the seed's mimeType is only the
            // fallback.
            String suffix = FileReset.extensionFor(mimeType);
            if (StringUtils.isEmpty(suffix)) {
                suffix = FileReset.extensionFor(downloadInfo.mimeType);
            }
            if (StringUtils.isNotEmpty(suffix)) {
                // With suffix ".zip", "archive" becomes "archive.zip" and "archive.zip" stays as
                // it is; ".html" is never appended.
                if (!name.endsWith(suffix) && !suffix.equals(".html")) {
                    name = name + suffix;
                }
            }
            fileNameInput.setText(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the form, writes it into downloadInfo, and decides on parallel mode before returning
     * the result.
     */
    public void ok(View view) {
        String url = urlInput.getText().toString().trim();
        String name = fileNameInput.getText().toString().trim();
        String taskType = taskTypeView.getText().toString().trim();
        String headers = headersInput.getText().toString().trim();
        if (StringUtils.isEmpty(url)) {
            Toast.makeText(getContext(), "url is null", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(name)) {
            Toast.makeText(getContext(), "filename is null", Toast.LENGTH_SHORT).show();
            return;
        }
        // A name with no dot is rejected, so "movie" must be entered as e.g. "movie.mp4".
        if (!name.contains(".")) {
            Toast.makeText(getContext(), "error filename without extension", Toast.LENGTH_LONG).show();
            return;
        }
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        downloadInfo.url = url;
        downloadInfo.fileName = name;
        downloadInfo.headers = parseHeaders(headers);
        // The label must be one of the three that detectTaskType and selectTaskType write, or
        // valueOf throws.
        downloadInfo.taskType = TaskType.valueOf(taskType.replace(" ", "_"));
        // Parallel mode is only requested when enabled and switched on, and it is confirmed by a
        // fresh content-length request using the parsed headers.
        if (enableParallel && parallelSwitch.isChecked()) {
            Dialog progressDialog = DialogHelper.createProgressDialog(getActivity(), null, false, null);
            DialogHelper.showDialog(progressDialog);
            HttpClientUtil.fetchContentLength(downloadInfo.url, downloadInfo.headers, new Consumer<Long>() {
                @Override
                public void accept(Long length) {
                    ThreadUtil.runOnUiThread(getActivity(), () -> {
                        DialogHelper.dismissDialog(progressDialog);
                        // A missing length leaves the activity open, so the user can turn parallel
                        // off and retry.
                        if (length <= 0L) {
                            Toast.makeText(getContext(), "fail to read content length, disable parallel and try again", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // At or above 52,428,800 bytes the task is parallel; below that it runs
                        // single.
                        if (length >= 50 * 1024 * 1024) {
                            downloadInfo.parallel = true;
                        } else {
                            downloadInfo.parallel = false;
                        }
                        returnResult(downloadInfo);
                    });
                }
            });
        } else {
            downloadInfo.parallel = false;
            returnResult(downloadInfo);
        }
    }

    /**
     * The clipboard is only used to prefill the dialog when it holds a magnet: link.
     */
    public void magnetLink(View view) {
        String clipboardText = DeviceUtils.getClipboardText(getContext());
        if (StringUtils.isEmpty(clipboardText) || !clipboardText.startsWith("magnet:")) {
            clipboardText = null;
        }
        DialogHelper.showInputDialog(getActivity(), "input magnet link", clipboardText, new DialogHelper.InputCallback() {
            @Override
            public void onInputResult(boolean ok, String inputText) {
                if (ok) {
                    DownloadTasks.fetchMagnet(getActivity(), inputText, new Consumer<DownloadInfo>() {
                        @Override
                        public void accept(DownloadInfo downloadInfo) {
                            // This returns the DownloadInfo from fetchMagnet, not the form's
                            // downloadInfo, so the URL, name and headers typed in the form are not
                            // used.
                            returnResult(downloadInfo);
                        }
                    });
                }
            }
        });
    }

    public void selectTorrent(View view) {
        DocumentPicker.openDocument(getActivity(), null, new DocumentPicker.DocumentCallback() {
            @Override
            public void onFile(Uri uri, String name, long size) {
                // The file is accepted only if its name ends with ".torrent" (case-sensitive); the
                // user then picks file priorities before a result is built.
                if (name.endsWith(".torrent")) {
                    TorrentPriorityDialog.selectPriorities(getActivity(), uri.toString(), priorities -> {
                        TorrentMeta torrentMeta = new TorrentMeta();
                        torrentMeta.torrentUri = uri.toString();
                        torrentMeta.priorities = priorities;
                        DownloadInfo downloadInfo = new DownloadInfo(null, uri.toString());
                        JSONObject extrals = new JSONObject();
                        // extral holds a JSON object whose type is Plan.Extral_Type_TorrentId and
                        // whose data is the serialized TorrentMeta string.
                        extrals.put("type", Plan.Extral_Type_TorrentId);
                        extrals.put("data", JSON.toJSONString(torrentMeta));
                        downloadInfo.extral = extrals.toJSONString();
                        returnResult(downloadInfo);
                    });
                } else {
                    Toast.makeText(getContext(), "error file", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    public void selectM3u8(View view) {
        DocumentPicker.openDocument(getActivity(), null, new DocumentPicker.DocumentCallback() {
            @Override
            public void onFile(Uri uri, String name, long size) {
                if (name.endsWith(".m3u8")) {
                    // Only playlists up to 5 MiB (5,242,880 bytes) are accepted, and the output
                    // name is always video.mp4.
                    if (size <= 5 * 1024 * 1024) {
                        DownloadInfo downloadInfo = new DownloadInfo(null, uri.toString());
                        downloadInfo.fileName = "video.mp4";
                        returnResult(downloadInfo);
                    } else {
                        Toast.makeText(getContext(), "error file", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), "error file", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    public void selectTaskType(View view) {
        // Uses the same labels as detectTaskType, so a choice here round-trips through ok's
        // valueOf.
        String[] types = new String[]{TaskType.Automatic.name(),
                TaskType.FLV_Live.name().replace("_", " "),
                TaskType.TS_Live.name().replace("_", " ")};
        DialogHelper.showSingleChoice(getActivity(), "Select Task Type", types, index -> {
            setTaskType(types, index);
        });
    }

    public void selectLocation(View view) {
        DownloadDir.pickDirectory(getActivity(), false, dir -> {
            setSaveLocation(dir);
        });
    }

    private void setSaveLocation(DocumentFile dir) {
        saveLocation = dir;
        locationView.setText(DownloadDir.getDirName(dir));
    }

    private void setTaskType(String[] types, Integer index) {
        taskTypeView.setText(types[index]);
    }

    /**
     * Splits on newlines and cuts each line at its first colon. Lines with no colon, or one at
     * position 0, are skipped. A repeated key keeps its last value.
     */
    private Map<String, String> parseHeaders(String headers) {
        if (StringUtils.isEmpty(headers)) {
            return new HashMap<String, String>();
        }
        Map<String, String> map = new HashMap<String, String>();
        String[] lines = headers.split("\n");
        for (String line : lines) {
            int index = line.indexOf(":");
            if (index > 0) {
                String key = line.split(":")[0].trim();
                String value = line.substring(index + 1).trim();
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Shared exit for every path. On any failed check it only shows a toast and the activity stays
     * open.
     */
    private void returnResult(DownloadInfo downloadInfo) {
        if (saveLocation == null) {
            Toast.makeText(getContext(), "please select location directory to save file", Toast.LENGTH_LONG).show();
            return;
        }
        if (!saveLocation.exists() || !saveLocation.isDirectory()) {
            Toast.makeText(getContext(), "location directory is not exists", Toast.LENGTH_LONG).show();
            return;
        }
        if (!saveLocation.canWrite()) {
            Toast.makeText(getContext(), "location directory does not have write permission", Toast.LENGTH_LONG).show();
            return;
        }
        // The directory is sent as its URI string, and the whole object goes back under the same
        // "downloadInfo" key that parseResult reads.
        downloadInfo.location = saveLocation.getUri().toString();
        Intent intent = new Intent();
        intent.putExtra("downloadInfo", downloadInfo);
        getActivity().setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The three extras use the keys onCreate reads. The callback runs only when the result is OK.
     */
    public static void startForResult(BaseActivity activity, DownloadInfo downloadInfo, boolean enableLocal, boolean enableParallel, Consumer<DownloadInfo> callback) {
        activity.launchForResult(new ResultCallback<DownloadInfo>() {
            @Override
            public void onActivityResult(boolean ok, DownloadInfo result) {
                if (ok) {
                    callback.accept(result);
                }
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = BaseActivity.createIntent(activity, AddDownloadActivity.class);
                intent.putExtra("enableLocal", enableLocal);
                intent.putExtra("enableParallel", enableParallel);
                intent.putExtra("downloadInfo", downloadInfo);
                return intent;
            }

            @Override
            public DownloadInfo parseResult(int resultCode, Intent data) {
                return (DownloadInfo) data.getSerializableExtra("downloadInfo");
            }
        });
    }
}
