/*
 * Lists subtitle search results and lets the user act on one. launchForResult puts the results
 * into the intent as one JSON string under "subtitleInfoList", and onCreate parses that string
 * back into the private Subtitle class, adding one row per entry. Tapping a row opens a two-item
 * dialog, and both choices first download the entry's zip link. After that, option 0 finishes with
 * a SubtitleUri result, and the other option copies the file to a document the user creates. The
 * caller's callback runs only for an OK result.
 */
package com.jalriro.player.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.DocumentPicker;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.TextUtil;
import com.jalriro.juicer.view.JListView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

import app.base.ResultCallback;
import app.base.BaseActivity;
import app.player.ui.LayoutIds;
import app.player.ui.ViewIds;
import app.subtitle.SubtitleApi;

public final class SubtitleDownloadActivity extends BaseActivity {
    private JListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.subtitleDownload);
        listView = getView(ViewIds.listView, JListView.class);
        listView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onListClick(View view, JSONObject jo, int pos) {
                // addSubtitleRow stores each Subtitle in its row under "obj", so a click gets the
                // object back without searching the list.
                onSubtitleClicked(SubtitleDownloadActivity.this, jo.getObject("obj", Subtitle.class));
            }
        });
        // Subtitle fields are filled from the same-named JSON properties written by
        // launchForResult.
        List<Subtitle> subtitleList = JSON.parseArray(getIntent().getStringExtra("subtitleInfoList"), Subtitle.class);
        subtitleList.forEach(this::addSubtitleRow);
        // All rows are added first, and the adapter is then notified once.
        listView.getAdapter().notifyDataSetChanged();
    }

    static void onSubtitleClicked(SubtitleDownloadActivity host, Subtitle subtitle) {
        host.showActionDialog(subtitle);
    }

    private void showActionDialog(Subtitle subtitle) {
        // The lambda gets the tapped index, 0 for "Download" and 1 for "Save As", and passes it on
        // as the option.
        DialogHelper.showItemsDialog(getActivity(), null,
                new String[]{"Download", "Save As"},
                (i) -> downloadSubtitle(subtitle, i));
    }

    private void downloadSubtitle(Subtitle subtitle, Integer optionPosition) {
        // handleAction runs only in the download callback, once the file exists.
        SubtitleApi.downloadSubtitle(getActivity(), true, subtitle.zipDownloadLink,
                (file) -> handleAction(optionPosition, subtitle, file));
    }

    // option 0 returns the downloaded file to the caller, any other option saves it to a chosen document
    private void handleAction(Integer optionPosition,
                              Subtitle subtitle,
                              File subtitleFile) {
        // Comparing the Integer with an int literal unboxes it, so this is a value comparison.
        if (optionPosition == 0) {
            SubtitleUri subtitleUri = new SubtitleUri();
            // The result carries the local file as a file Uri string plus the display name, both
            // plain strings in a Serializable holder.
            subtitleUri.uri = Uri.fromFile(subtitleFile).toString();
            subtitleUri.name = subtitle.fileName;
            Intent intent = new Intent();
            intent.putExtra("subtitleUri", subtitleUri);
            // The result must be set before finish so that the caller's parseResult finds
            // "subtitleUri".
            getActivity().setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // The MIME type and suggested name both come from the subtitle's file name.
            DocumentPicker.createDocument(getActivity(), FileReset.toMimeType(subtitle.fileName),
                    subtitle.fileName, (uri) -> saveSubtitleFile(subtitleFile, uri));
        }
    }

    private void saveSubtitleFile(File subtitleFile, Uri uri) {
        try {
            // A copy failure is caught and shown as a toast. With either outcome the activity
            // stays open, unlike option 0.
            FileReset.copyFileToUri(getActivity(), subtitleFile, uri, null);
            Toast.makeText(getActivity(), "save success", Toast.LENGTH_SHORT).show();
        } catch (IOException err) {
            err.printStackTrace();
            Toast.makeText(getActivity(), "save file error: " + err.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void addSubtitleRow(Subtitle subtitle) {
        JSONObject data = new JSONObject();
        data.put("title", subtitle.fileName);
        // Each row shows display strings; for example, a rating of 8.5 becomes "rating 8.5".
        data.put("rating", "rating " + subtitle.subtitleRating);
        data.put("downloadNum", "download " + subtitle.downloadsNo);
        // The format and the formatted size are joined by a slash.
        data.put("format", subtitle.format + "/" + TextUtil.formatSize(subtitle.subtitleSize));
        data.put("obj", subtitle);
        listView.addItem(data, LayoutIds.subtitleItem, false);
    }

    public static void launchForResult(BaseActivity activity,
                                       List<SubtitleInfo> subtitleInfos,
                                       Consumer<SubtitleUri> callback) {
        activity.launchForResult(new ResultCallback<SubtitleUri>() {
            @Override
            public Intent createIntent(Context activity) {
                Intent intent = BaseActivity.createIntent(activity, SubtitleDownloadActivity.class);
                // The whole list travels as a single JSON string, which onCreate reads back.
                intent.putExtra("subtitleInfoList", JSON.toJSONString(subtitleInfos));
                return intent;
            }

            @Override
            public void onActivityResult(boolean ok, SubtitleUri data) {
                if (ok) {
                    // A cancelled or non-OK return never reaches the callback.
                    callback.accept(data);
                }
            }

            @Override
            public SubtitleUri parseResult(int resultCode, Intent data) {
                // This reads the extra set in handleAction.
                return (SubtitleUri) data.getSerializableExtra("subtitleUri");
            }
        });
    }

    /**
     * This is the result payload passed back through intents. SubtitleSearchActivity returns it
     * under the same key.
     */
    public static class SubtitleUri implements Serializable {
        public String uri;
        public String name;
    }

    /**
     * This class receives the JSON fields of each search result and is stored in the row data
     * under "obj".
     */
    private static class Subtitle implements Serializable {
        public String zipDownloadLink;
        public int subtitleSize;
        public String format;
        public String language;
        public String fileName;
        public double subtitleRating;
        public int downloadsNo;
    }
}
