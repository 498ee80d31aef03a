/*
 * Shows one level of bookmarks, the root or one folder, as a draggable list, with root actions,
 * back handling and home-screen shortcut creation. The folder on screen lives in the static
 * currentFolderId, where zero means root; intents, folder taps in BookmarkItemHandler and back
 * presses change it. loadBookmarks rebuilds the list from it on every resume and after each edit.
 * The package-private static helpers give the item handler and input callbacks access to the list
 * and the reload.
 */
package app.list;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.BitmapUtils;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.juicer.view.JRecyclerView;
import com.jalriro.tincat.component.LaunchParam;
import com.jalriro.tincat.component.MainActivity;
import com.jalriro.tincat.entity.Bookmark;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import http.JsonCallback;
import app.net.ApiClient;
import app.base.BaseActivity;
import app.res.Defaults;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

public final class BookmarkFolderActivity extends BaseActivity {

    /**
     * Static, so every instance shares it and it outlives the activity; zero selects the root, and
     * a launch without a folderId extra keeps the folder shown last.
     */
    private static long currentFolderId = 0;

    private JRecyclerView recyclerView;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(LayoutIds.bookmarkFolder);

        // Only a positive id replaces the current folder, so openFolder with 0 does not reset the
        // view to root.
        long folderId = getIntent().getLongExtra("folderId", 0);
        if (folderId > 0) {
            currentFolderId = folderId;
        }

        this.recyclerView = findViewById(ViewIds.list);
        recyclerView.setDragListener(new JRecyclerView.DragListener() {
            @Override
            public void onDragStart(View view) {

            }

            @Override
            public void clearView(View view) {
                // After a drag ends, every row is renumbered from 1 in on-screen order and each
                // number is written, so rows shown as A, C, B get sorts 1, 2, 3 even if only one
                // moved.
                int sort = 1;
                for (JRecyclerView.Item item : recyclerView.getAdapter().getItems()) {
                    Bookmark.updateSort(item.data.getLongValue("id"), sort);
                    sort++;
                }
            }
        });

        recyclerView.setOnListClickListener(new BookmarkItemHandler(this));

	}

    @Override
    protected void onResume() {
        super.onResume();
        loadBookmarks();
    }

    private void loadBookmarks() {
        // Inside a folder the header shows a slash and that folder's title, or a bare slash when
        // the folder is missing or untitled, and the root-only actions are hidden.
        if (currentFolderId > 0) {
            Bookmark currentFolder = Bookmark.getBookmark(currentFolderId);
            String path = "/";
            if (currentFolder != null && StringUtils.isNotEmpty(currentFolder.title)) {
                path = "/" + currentFolder.title;
            }
            getView(ViewIds.pathText, TextView.class).setText(path);
            getView(ViewIds.rootActions).setVisibility(View.GONE);
        } else {
            getView(ViewIds.pathText, TextView.class).setText(getString(StringIds.rootFolder));
            getView(ViewIds.rootActions).setVisibility(View.VISIBLE);
        }

        recyclerView.getAdapter().clear(false);
        List<Bookmark> list = Bookmark.getBookmarkList(currentFolderId);
        for (Bookmark bookmark : list) {
            // Round-tripping through JSON turns the entity into the map the row layout binds to;
            // the integer isFolder becomes a boolean, and an empty or absent icon falls back to
            // the default.
            JSONObject data = JSON.parseObject(JSON.toJSONString(bookmark));
            data.put("isFolder", bookmark.isFolder == 1);
            if (StringUtils.isEmpty(data.getString("icon"))) {
                data.put("icon", Defaults.bookmarkIcon);
            }
            recyclerView.addItem(data, LayoutIds.bookmarkItem, false);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scrollTo(0, 0);
    }

    public static void openFolder(Context context, long folderId) {
        Intent intent = BaseActivity.createIntent(context,
                BookmarkFolderActivity.class);
        intent.putExtra("folderId", folderId);
        context.startActivity(intent);
    }

    /**
     * The name is stored as typed, with no check for empty or repeated names, and the list reloads
     * only when the dialog is confirmed.
     */
    public void addFolder(View view) {
        DialogHelper.showInput(getActivity(), "input folder name", "", new DialogHelper.InputCallback() {
            @Override
            public void onResult(boolean ok, String input) {
                if (ok) {
                    Bookmark.addFolder(input);
                    loadBookmarks();
                }
            }
        });
    }

    /**
     * The response's snapshot field is itself a JSON string and is parsed a second time; local
     * data is untouched unless the user confirms, after which the snapshot is applied and the list
     * reloaded.
     */
    public void sync(View view) {
        ApiClient.sendRequestPutDefault(getActivity(), "https://sync.example/v1/bookmark/snapshot", null, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject body, int code) {
                long version = body.getLongValue("version");
                JSONArray snapshot = JSON.parseArray(body.getString("snapshot"));
                DialogHelper.showConfirm(getActivity(),
                        "Are you sure to replace your local bookmarks? This will delete all your local bookmarks.", ok -> {
                    if (ok) {
                        Bookmark.fromSnapshot(snapshot);
                        Toast.makeText(getContext(), "sync finish", Toast.LENGTH_SHORT).show();
                        loadBookmarks();
                    }
                });
            }
        });
    }

    @Override
    public boolean onBack() {
        // Back goes straight to the root from any depth and returns false; only at the root does
        // it return true.
        if (currentFolderId > 0) {
            currentFolderId = 0;
            loadBookmarks();
            return false;
        }
        return true;
    }

    /**
     * Uses the given icon when it is a non-numeric string, otherwise draws a coloured tile with
     * the site's initial, then asks ShortcutManager to pin a shortcut that opens the url in
     * MainActivity.
     */
    public static void createShortcut(Context context, String title, String url, String iconUrl) {
        Icon icon;
        // A row's drawable id stands for no icon of the page's own.
        if (StringUtils.isNotEmpty(iconUrl) && !StringUtils.isNumeric(iconUrl)) {
            icon = Icon.createWithBitmap(BitmapUtils.decode(iconUrl));
        } else {
            String[] colors = new String[]{"#00bcd4", "#64b5f6", "#e91e63", "#d32f2f", "#ff5722", "#0d47a1", "#607d8b", "#00b8d4"};
            String name = title;
            try {
                // the site name: the second label, the first in a bare domain such as example.org
                String[] labels = Uri.parse(url).getHost().split("\\.");
                name = labels[labels.length == 2 ? 0 : 1];
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(name.trim())) {
                name = "A";
            } else {
                name = name.toUpperCase().charAt(0) + "";
            }

            Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888); // 创建一个空白Bitmap
            // A 21-character url gives index 5, so a given url always gets the same colour.
            bitmap.eraseColor(Color.parseColor(colors[url.length() % 8])); // 按网址长度选择背景颜色
            Canvas canvas = new Canvas(bitmap); // 在Bitmap上创建画布
            Paint paint = new Paint(); // 创建画笔
            paint.setStyle(Paint.Style.FILL); // 设置填充样式
            paint.setStrokeWidth(8); // 设置描边宽度
            paint.setTextSize(120);
            paint.setColor(Color.WHITE); // 设置画笔颜色为白色
            paint.setTextAlign(Paint.Align.CENTER);
            RectF rectF = new RectF(0, 0, 256, 256); // 创建一个矩形对象，用于居中文本
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Adding half the font box height minus its descent to the centre centres the whole
            // glyph box, not the baseline, at y 128.
            float baseline = rectF.centerY() + ((fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom);
            canvas.drawText(name, rectF.centerX(), baseline, paint); // 在Bitmap中间画首字母

            icon = Icon.createWithBitmap(bitmap);
        }

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        // When pinning is not supported the method returns without any message.
        if (shortcutManager.isRequestPinShortcutSupported()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("LaunchParam", LaunchParam.getOpenUrl(url, false));

            // A random id without dashes makes each call a new shortcut, even for a url already
            // pinned.
            ShortcutInfo shortcut = new ShortcutInfo.
                    Builder(context, UUID.randomUUID().toString().replace("-", "")).setShortLabel(title)
                    .setIcon(icon).setIntent(intent).build();

            // The result intent is sent through this immutable broadcast PendingIntent when the
            // pin is accepted; request code 0 is reused on every call.
            Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(shortcut);
            PendingIntent successCallback = PendingIntent.getBroadcast(context, 0,
                    pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE);
            shortcutManager.requestPinShortcut(shortcut, successCallback.getIntentSender());
        }
    }

    /**
     * These statics let BookmarkItemHandler and the input callbacks reach the private list and
     * reload from inside the package.
     */
    static JRecyclerView getRecyclerView(BookmarkFolderActivity folder) {
        return folder.recyclerView;
    }

    static void refreshBookmarks(BookmarkFolderActivity folder) {
        folder.loadBookmarks();
    }

    static void setCurrentFolderId(long folderId) {
        BookmarkFolderActivity.currentFolderId = folderId;
    }
}
