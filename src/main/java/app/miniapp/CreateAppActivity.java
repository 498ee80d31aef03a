/*
 * Form for creating a mini app from a title and a URL, optionally prefilled from intent extras.
 * Saving creates the app in MiniAppRepo and replaces this screen with the app's detail page.
 */
package app.miniapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalriro.common.util.ObjectUtil;
import com.jalriro.tincat.module.miniapp.MiniApp;

import org.apache.commons.lang3.StringUtils;

import app.miniapp3.MiniAppRepo;
import app.base.BaseActivity;

import app.res.LayoutIds;
import app.res.ViewIds;

public final class CreateAppActivity extends BaseActivity {

    private EditText titleInput;
    private EditText urlInput;

    public static void start(Context context, String title, String url) {

        Intent intent = BaseActivity.createIntent(context, CreateAppActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityCreateApp);

        titleInput = getView(ViewIds.title, EditText.class);
        urlInput = getView(ViewIds.url, EditText.class);

        // Only non-empty extras are copied into the inputs, so a missing title or URL leaves that
        // field as laid out.
        ObjectUtil.ifNotEmpty(getIntent().getStringExtra("title"), this::setTitle);
        ObjectUtil.ifNotEmpty(getIntent().getStringExtra("url"), this::setUrl);
    }

    private void setTitle(String title) {
        titleInput.setText(title);
    }

    private void setUrl(String url) {
        urlInput.setText(url);
    }

    /**
     * Both fields are trimmed, and if either is then empty the method returns silently. Finishing
     * after starting AppDetailActivity keeps Back from returning to the filled form.
     */
    public void save(View view) {

        String title = titleInput.getText().toString().trim();
        String url = urlInput.getText().toString().trim();

        if (StringUtils.isAnyEmpty(title, url)) return;

        MiniApp app = MiniAppRepo.create(getActivity(), title, url, null);
        Toast.makeText(getActivity(), "create success", Toast.LENGTH_SHORT).show();
        AppDetailActivity.start(getActivity(), app.id);
        finish();
    }
}
