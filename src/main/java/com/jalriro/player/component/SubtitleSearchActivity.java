/*
 * First screen of the subtitle search flow. It shows a keyword field, prefilled from the "title"
 * extra, and a list of language names. Tapping a language searches with the keyword and a
 * three-letter code taken from that name, then opens SubtitleDownloadActivity with the results.
 * When that activity returns a SubtitleUri, this one passes it back under the same "subtitleUri"
 * key and finishes. launchSearch connects the caller's callback to that final result.
 */
package com.jalriro.player.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.LanguageUtil;
import com.jalriro.juicer.view.JListView;

import java.util.function.Consumer;

import app.base.ResultCallback;
import app.base.BaseActivity;
import app.player.ui.LayoutIds;
import app.player.ui.ViewIds;
import app.subtitle.SubtitleApi;

import org.apache.commons.lang3.StringUtils;

public final class SubtitleSearchActivity extends BaseActivity {
    private EditText keywordInput;
    private JListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.subtitleSearch);
        keywordInput = getView(ViewIds.keywordInput, EditText.class);
        listView = getView(ViewIds.listView, JListView.class);
        keywordInput.setText(getIntent().getStringExtra("title"));
        // Each language name becomes a row whose "text" value the click handler reads back.
        LanguageUtil.getLanguageNames().forEach(this::addItem);
        listView.getAdapter().notifyDataSetChanged();
        listView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onListClick(View view, JSONObject jo, int pos) {
                // The keyword is read at tap time, so the user's edits count; trimming makes a
                // spaces-only entry count as empty.
                String keyword = getKeywordInput(SubtitleSearchActivity.this).getText().toString().trim();
                // the language code is taken from the first three letters of the language name
                String language = jo.getString("text").toLowerCase().substring(0, 3);
                // An empty keyword stops the search with a toast.
                if (StringUtils.isEmpty(keyword)) {
                    Toast.makeText(getActivity(), "keyword is null", Toast.LENGTH_SHORT).show();
                    return;
                }
                SubtitleApi.searchSubtitles(getActivity(), true, keyword, language, (subtitleInfos) -> {
                    // The results screen is started from this activity, so its OK result comes
                    // back here as returnResult's argument.
                    SubtitleDownloadActivity.launchForResult(SubtitleSearchActivity.this.getActivity(), subtitleInfos, (subtitle) -> returnResult(subtitle));
                });
            }

            private void returnResult(SubtitleDownloadActivity.SubtitleUri subtitle) {
                Intent intent = new Intent();
                // The same key that SubtitleDownloadActivity uses is kept, so launchSearch's
                // parseResult reads it the same way.
                intent.putExtra("subtitleUri", subtitle);
                SubtitleSearchActivity.this.getActivity().setResult(Activity.RESULT_OK, intent);
                // Finishing here sends the subtitle past the search screen to the original caller.
                SubtitleSearchActivity.this.finish();
            }
        });
    }

    /**
     * This static accessor gives the anonymous click listener access to the private input field.
     */
    static EditText getKeywordInput(SubtitleSearchActivity host) {
        return host.keywordInput;
    }

    private void addItem(String language) {
        JSONObject obj = new JSONObject();
        obj.put("text", language);
        listView.addItem(obj, LayoutIds.languageItem, false);
    }

    public static void launchSearch(BaseActivity activity, String title,
                                    Consumer<SubtitleDownloadActivity.SubtitleUri> callback) {
        activity.launchForResult(new ResultCallback<SubtitleDownloadActivity.SubtitleUri>() {
            @Override
            public Intent createIntent(Context activity) {
                Intent intent = BaseActivity.createIntent(activity, SubtitleSearchActivity.class);
                intent.putExtra("title", title);
                return intent;
            }

            @Override
            public void onActivityResult(boolean ok, SubtitleDownloadActivity.SubtitleUri data) {
                if (ok) {
                    // The callback runs only when the chain ends with an OK result.
                    callback.accept(data);
                }
            }

            @Override
            public SubtitleDownloadActivity.SubtitleUri parseResult(int resultCode, Intent data) {
                // This reads the extra set in returnResult.
                return (SubtitleDownloadActivity.SubtitleUri) data.getSerializableExtra("subtitleUri");
            }
        });
    }
}
