/*
 * Takes a mini app through its whole life as a user would: create it from the app list, see its
 * detail, find it in the list, open it, and uninstall it. Opening goes through OpenAppActivity,
 * which must start MiniAppActivity.Activity0, whose web view has to load the URL that was saved.
 * Each screen is taken from the one that started it, so the steps only work in this order. After
 * uninstalling, the detail screen finishes and the repository holds no apps.
 */
package app.miniapp;

import static app.base.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.jalriro.juicer.view.JRecyclerView;
import com.jalriro.tincat.module.miniapp.MiniApp;
import com.jalriro.tincat.module.miniapp.core.MiniAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.R;
import app.miniapp3.MiniAppRepo;

@RunWith(RobolectricTestRunner.class)
public class MiniAppTest {

    @Test
    public void miniAppCreatedListedOpenedAndDeleted() throws Exception {
        // the app starts as a user starts it, on its main screen
        com.jalriro.tincat.component.MainActivity host = Robolectric.buildActivity(com.jalriro.tincat.component.MainActivity.class).setup().get();
        AppListActivity.launch(host);
        AppListActivity list = started(host, AppListActivity.class);
        // Click handlers are called directly with a null view, in place of a button tap.
        list.addApp(null);
        CreateAppActivity create = started(list, CreateAppActivity.class);
        ((EditText) create.findViewById(R.id.title)).setText("Notes");
        ((EditText) create.findViewById(R.id.url)).setText("file:///android_asset/config.json");
        create.save(null);
        AppDetailActivity detail = started(create, AppDetailActivity.class);
        assertEquals("Notes", ((android.widget.TextView) detail.findViewById(R.id.name)).getText().toString());

        // Resuming the list makes it show the app just created; the adapter is read only after
        // this.
        resume(list);
        JRecyclerView apps = list.findViewById(R.id.list);
        assertEquals(1, apps.getAdapter().getItemCount());
        assertEquals("Notes", apps.getAdapter().getItems().get(0).data.getString("name"));

        detail.open(null);
        OpenAppActivity open = started(detail, OpenAppActivity.class);
        java.util.concurrent.atomic.AtomicReference<Intent> started = new java.util.concurrent.atomic.AtomicReference<>();
        // Each poll drains every intent the opener has started, keeping one whose class name
        // contains MiniAppActivity and dropping the rest.
        await(() -> {
            for (Intent next; (next = shadowOf(open).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().contains("MiniAppActivity")) started.set(next);
            }
            return started.get() != null;
        });
        Intent app = started.get();
        assertEquals(MiniAppActivity.Activity0.class.getName(), app.getComponent().getClassName());
        // Robolectric only records started intents, so the page is built by hand from the captured
        // one.
        MiniAppActivity page = Robolectric.buildActivity(MiniAppActivity.Activity0.class, app).setup().get();
        com.jalriro.common.webview.CommonWebView webView = page.findViewById(R.id.webView);
        assertEquals("file:///android_asset/config.json", shadowOf(webView).getLastLoadedUrl());

        detail.uninstall(null);
        // Accepts the uninstall confirmation dialog.
        confirm();
        assertTrue(detail.isFinishing());
        assertTrue(MiniAppRepo.findAll().isEmpty());
    }
}
