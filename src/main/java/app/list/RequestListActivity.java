/*
 * Shows the network requests recorded for the current browser page, grouped into tabs by type. The
 * user can filter them by URL, copy a URL, turn it into a user ad-block rule, or download it.
 * launch must run before the activity starts: it keeps the tab in a static field and writes the
 * request map as JSON to a cache file, which onCreate reads once and deletes. populateTabs builds
 * one RequestFragment per type name, each with its own copy of that type's array, and the filter
 * box and clear button reach every fragment through the pager adapter.
 */
package app.list;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.UriHelper;
import com.jalriro.common.webview.RequestInfo;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tincat.browser.BrowserPage;
import com.jalriro.tincat.browser.BrowserTab;
import com.jalriro.tincat.entity.AdblockRule;

import app.base.BaseActivity;
import app.res.LayoutIds;
import app.res.ViewIds;
import app.ui.LayoutBinder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public final class RequestListActivity extends BaseActivity {
    /**
     * Static so the activity can reach the tab that launch received. clear needs it, and onDestroy
     * drops it.
     */
    private static BrowserTab browser;
    private EditText filterInput;
    private JViewPager viewPager;
    private TabLayout tabLayout;

    private void populateTabs(JSONObject requests) {
        // These names are looked up as keys of the request map. A missing key gives an empty tab,
        // as does every tab after clear.
        String[] typeNames = new String[]{"XHR", "Doc","JS","CSS","Image","Video","Audio","Font","Block"};

        // The limit of 9 equals the number of type names, so the pager can keep every page while
        // the filter loop in onCreate walks all of them.
        viewPager.setOffscreenPageLimit(9);
        for (int i = 0, len = typeNames.length; i < len; i++) {
            String typeName = typeNames[i];
            JSONArray array = requests.getJSONArray(typeNames[i]);
            if(array == null) {
                array = new JSONArray();
            }
            // The tab title carries the count, for example three script requests give "JS (3)".
            viewPager.addPage(new JViewPager.PageItem(typeName + " (" + array.size() + ")") {
                @Override
                public Fragment createFragment(int i, String title) {
                    String url = getIntent().getStringExtra("pageUrl");
                    String pageTitle = getIntent().getStringExtra("pageTitle");
                    // The array is looked up again using the index the pager passes in, and null
                    // becomes an empty array because newInstance serialises it.
                    JSONArray array = requests.getJSONArray(typeNames[i]);
                    return RequestFragment.newInstance(pageTitle ,url, array == null ? new JSONArray():array);
                }
            }, false);
        }

        viewPager.getAdapter().notifyDataSetChanged();

        tabLayout.setupWithViewPager(viewPager);
    }

    public static void launch(Context context, BrowserTab browserTab) {
        browser = browserTab;
        Map<String, List<RequestInfo>> requests = browserTab.getCurrPage().getWebView().getRequestMonitor().getRequestMap();
        // the request data is handed over through a cache file instead of the intent extras
        try {
            // Every launch uses one fixed file name, so a newer launch replaces data that has not
            // been read yet. Any existing file is deleted before writing.
            File dataFile = new File(context.getCacheDir().getAbsolutePath() + "/intent_data.json");
            if(dataFile.exists()) {
                dataFile.delete();
            }
            FileUtils.writeStringToFile(dataFile, JSON.toJSONString(requests), "utf-8");
        } catch (IOException e) {
            // A failed write is rethrown unchecked, so startActivity is never reached.
            throw new RuntimeException(e);
        }
        Intent intent = BaseActivity.createIntent(context, RequestListActivity.class);
        intent.putExtra("pageUrl", browserTab.getUrl());
        intent.putExtra("pageTitle", browserTab.getTitle());
        context.startActivity(intent);
    }

    public void clear(View view) {
        if(browser == null) {
            return;
        }
        BrowserPage currPage = browser.getCurrPage();
        if(currPage == null) {
            return;
        }

        currPage.getWebView().getRequestMonitor().clear();
        // Each fragment's list is emptied before the pages are dropped. They are then rebuilt from
        // an empty object, so all nine tabs show a count of 0.
        viewPager.getAdapter().getPageItems().forEach(entry -> ((RequestFragment)entry.fragment.get()).clearList());
        viewPager.getAdapter().clear(true);
        populateTabs(new JSONObject());
        Toast.makeText(getActivity(), "clear finish", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_request_list);

        String dataJson;
        try {
            File dataFile = new File(getContext().getCacheDir().getAbsolutePath() + "/intent_data.json");
            // Without the cache file there is nothing to show and the screen closes. This happens,
            // for example, when onCreate runs again after the file was already read and deleted.
            if(!dataFile.exists()) {
                finish();
                return;
            }
            dataJson = FileUtils.readFileToString(dataFile, "utf-8");
            // Deleting the file right after reading it makes the data single-use.
            dataFile.delete();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        tabLayout = getView(ViewIds.tab_layout, TabLayout.class);
        viewPager = getView(ViewIds.view_pager, JViewPager.class);
        filterInput = getView(ViewIds.filter_input, EditText.class);

        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Surrounding spaces are trimmed, and an empty result shows every request again.
                String filter = filterInput.getText().toString().trim();
                for(int i = 0, len = viewPager.getAdapter().getCount(); i < len; i++) {
                    ((RequestFragment)viewPager.getAdapter().getItem(i)).setFilter(filter);
                }
            }
        });

        populateTabs(JSON.parseObject(dataJson));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dropping the static reference on destroy keeps the tab from outliving this screen. After
        // that, clear returns without doing anything.
        if(browser != null) {
            browser = null;
        }
    }

    /**
     * One tab's request list. The array arrives as a JSON string in the arguments and is parsed in
     * onCreateView. The filter may be set before the view exists.
     */
    public static class RequestFragment extends Fragment {
        private LayoutBinder listHolder;
        private JListView listView;
        private JSONArray requests;
        private String pageUrl;
        private String pageTitle;

        private String filter;

        public static Fragment newInstance(String pageTitle, String pageUrl,JSONArray requests) {
            Fragment fragment = new RequestFragment();
            Bundle bundle = new Bundle();
            bundle.putString("pageUrl", pageUrl);
            bundle.putString("pageTitle", pageTitle);
            bundle.putString("requestArray", requests.toJSONString());
            fragment.setArguments(bundle);
            return fragment;
        }

        private void applyFilter() {
            // setFilter can arrive before onCreateView; the stored filter is then applied when
            // onCreateView runs.
            if(listView == null) {
                return;
            }
            listView.getAdapter().clear(false);

            if(StringUtils.isEmpty(filter)) {
                listView.addItems(requests, LayoutIds.item_request, true);
                return;
            }

            JSONArray filtered = new JSONArray();
            for(int i = 0, len = requests.size(); i < len; i++) {
                JSONObject request = requests.getJSONObject(i);
                String url = request.getString("url");
                if(!url.contains(filter)) {
                    continue;
                }

                filtered.add(request);
            }

            listView.addItems(filtered, LayoutIds.item_request, true);
        }

        public void clearList() {
            listView.getAdapter().clear(true);
        }

        public void setFilter(String filter) {
            this.filter = filter;
            applyFilter();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            this.pageTitle = getArguments().getString("pageTitle");
            this.pageUrl = getArguments().getString("pageUrl");
            // The full array is parsed from the arguments on each view creation, so filtering
            // works on the complete list.
            this.requests = JSON.parseArray(getArguments().getString("requestArray"));
            listHolder = new LayoutBinder(inflater.getContext(), LayoutIds.fragment_request_list);

            listView = listHolder.findTypedView(ViewIds.list_view, JListView.class);
            listView.setOnListClickListener(new JListView.OnListClickListener() {
                       private void copyUrl(JSONObject request, EditText urlEdit, View v) {
                           String url = request.getString("url");
                           // The copied URL also replaces the rule field, so the full URL can then
                           // be added as a rule.
                           urlEdit.setText(url);
                           DeviceUtils.copyToClipboard(getContext(), url);
                           Toast.makeText(getContext(), "copy success", Toast.LENGTH_SHORT).show();
                       }

                       private void addUserRule(EditText urlEdit, Dialog dialog, View v) {
                           String url = urlEdit.getText().toString();
                           // An empty rule field adds nothing and keeps the dialog open.
                           if(StringUtils.isEmpty(url)) {
                               return;
                           }
                           AdblockRule.addUserRule(getContext(), url, pageUrl, pageTitle);
                           DialogHelper.dismiss(dialog);
                           Toast.makeText(getContext(), "add success", Toast.LENGTH_SHORT).show();
                       }

                       // The dialog closes before the task is added. The hosting activity is this
                       // screen, a BaseActivity.
                       private void downloadRequest(Dialog dialog, JSONObject request, View v) {
                           DialogHelper.dismiss(dialog);

                           DownloadInfo downloadInfo = new DownloadInfo(
                                   pageUrl, request.getString("url")
                           );
                           DownloadActivity.addDownloadTask((BaseActivity) getActivity(), downloadInfo);
                       }

                       @Override
                       public void onItemClick(View view, JSONObject request, int position) {
                           Dialog dialog = DialogHelper.createDialog(getActivity(), LayoutIds.dialog_request);
                           View dialogView = dialog.getWindow().getDecorView();

                           EditText urlEdit = dialogView.findViewById(ViewIds.rule_input);
                           urlEdit.setText(UriHelper.toUri(request.getString("url")).getHost());

                           TextView requestUrlTv = dialogView.findViewById(ViewIds.url);
                           requestUrlTv.setText(request.getString("url"));

                           View changeLevelBtn = dialogView.findViewById(ViewIds.change_level);
                           changeLevelBtn.setOnClickListener(v -> {
                               Uri uri = Uri.parse(request.getString("url"));
                               urlEdit.setText(uri.getHost() + uri.getPath());
                           });

                           View copyUrlBtn = dialogView.findViewById(ViewIds.copy_url);
                           copyUrlBtn.setOnClickListener(v-> copyUrl(request, urlEdit, v));

                           View addUserRuleBtn = dialogView.findViewById(ViewIds.add_rule);
                           addUserRuleBtn.setOnClickListener(v-> addUserRule(urlEdit, dialog, v));

                           View downloadBtn = dialogView.findViewById(ViewIds.download);
                           downloadBtn.setOnClickListener(v-> downloadRequest(dialog, request, v));

                           DialogHelper.show(dialog);
                       }
                   }
            );

            // Fills the list before the view is returned, using any filter that was already set.
            applyFilter();
            return listHolder.getRoot();
        }
    }
}
