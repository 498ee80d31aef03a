/*
 * Shows a splash with the mini app's name and icon, then after 500 ms launches it in
 * MiniAppActivity at its url and finishes itself.
 */
package app.miniapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriro.common.util.AsyncTaskUtil;
import com.jalriro.tincat.module.miniapp.MiniApp;
import com.jalriro.tincat.module.miniapp.core.MiniAppActivity;

import app.res.AppLayoutIds;
import app.res.AppViewIds;

import app.base.BaseActivity;
import app.miniapp3.MiniAppRepo;

/**
 * 打开一个应用
 */
public class OpenAppActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppLayoutIds.openApp);

        // A missing extra defaults to id 0, and the result is used without a null check.
        final var miniApp = MiniAppRepo.findById(getIntent().getLongExtra("appId", 0));
        getView(AppViewIds.name, TextView.class).setText(miniApp.name);
        getView(AppViewIds.icon, ImageView.class).setImageBitmap(miniApp.queryIcon(getActivity()));
        // The delay keeps the splash visible. openApp's finish() removes it from the back stack,
        // so going back skips it.
        AsyncTaskUtil.runAfterDelay(getActivity(), 500, () -> openApp(miniApp));
    }

    private void openApp(MiniApp miniApp) {
        MiniAppActivity.launch(getActivity(), miniApp, miniApp.url);
        finish();
    }

    /**
     * Stores the id under "appId", the key onCreate reads.
     */
    public static void start(Context context, long appId) {
        final var intent = BaseActivity.createIntent(context, OpenAppActivity.class);
        intent.putExtra("appId", appId);
        context.startActivity(intent);
    }
}
