/*
 * Adds a new search engine or edits an existing one, by name and URL template. An id above zero
 * loads that engine into the fields. save either updates that id or adds a new entry. The fields
 * can also be prefilled from the remote chooser.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.ids.LayoutIds;
import app.ids.ViewIds;
import app.base.BaseActivity;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.tincat.entity.SearchEngine;

import org.apache.commons.lang3.StringUtils;

public final class SearchEngineEditActivity extends BaseActivity {
    private EditText nameEdit;
    private EditText urlEdit;

    /**
     * Gets the item chosen in SearchEngineChooserActivity and overwrites both fields with its
     * "name" and "url".
     */
    private void fillFields(JSONObject jsonObject) {
        nameEdit.setText(jsonObject.getString("name"));
        urlEdit.setText(jsonObject.getString("url"));
    }

    public static void start(Context context, long id) {
        Intent intent = BaseActivity.createIntent(context, SearchEngineEditActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.searchEngineEdit);
        nameEdit = findViewById(ViewIds.title);
        urlEdit = findViewById(ViewIds.url);
        long id = getIntent().getLongExtra("id", 0);
        // An unknown id leaves the fields empty, and they are still saved under that id later.
        if (id > 0) {
            SearchEngine searchEngine = SearchEngine.get(id);
            if (searchEngine != null) {
                nameEdit.setText(searchEngine.title);
                urlEdit.setText(searchEngine.url);
            }
        }
    }

    public void save(View view) {
        String name = nameEdit.getText().toString().trim();
        String url = urlEdit.getText().toString().trim();
        // Both fields are required after trimming. Either one empty stops the save.
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(url)) {
            Toast.makeText(getContext(), "not null", Toast.LENGTH_SHORT).show();
            return;
        }
        // The id is read again from the intent, so save follows the same new-or-existing rule as
        // onCreate.
        long id = getIntent().getLongExtra("id", 0);
        if (id > 0) {
            SearchEngine.update(id, name, url);
        } else {
            SearchEngine.add(name, url, true);
        }
        Toast.makeText(getContext(), "save success", Toast.LENGTH_SHORT).show();
        finish();
    }

    public void searchEngineList(View view) {
        SearchEngineChooserActivity.startActivity(getActivity(), this::fillFields);
    }
}
