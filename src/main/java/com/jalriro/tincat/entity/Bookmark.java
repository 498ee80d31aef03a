/*
 * Keeps bookmarks and folders in one table. folderId 0 marks the top level, isFolder=1 marks a
 * folder, and sortValue orders entries within a folder. Methods that change rows call submit,
 * which raises a local version counter kept under the key BookmarkVersion. sync sends that version
 * to the server, and when the reply sets canPush, push uploads the version together with a JSON
 * snapshot built by getSnapshot. fromSnapshot goes the other way and rebuilds the whole table from
 * such a snapshot.
 */
package com.jalriro.tincat.entity;

import http.ApiResult;
import http.JsonCallback;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.net.ApiClient;
import app.net.AuthManager;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DbLockHelper;
import com.jalriro.common.util.KeyValueUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table(name = "t_bookmark")
public final class Bookmark extends Model {

    /**
     * 1 for a folder, 0 for a bookmark.
     */
    @Column(name = "isFolder")
    public int isFolder;

    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    @Column(name = "icon")
    public String icon;

    @Column(name = "sortValue")
    public int sortValue;

    /**
     * Id of the containing folder; 0 means top level.
     */
    @Column(name = "folderId", index = true)
    public long folderId;

    //添加书签
    public static long addBookmark(String title, String url, String icon, long folderId) {
        Bookmark bookmark = new Bookmark();
        bookmark.title = title;
        bookmark.icon = icon;
        bookmark.url = url;
        // New entries go after the current last entry of their folder.
        bookmark.sortValue = getLastSortValue(folderId);
        bookmark.folderId = folderId;
        DbLockHelper.insert(bookmark);

        // The id is set by the insert, so it is read only after it.
        long id = bookmark.getId();
        submit();
        return id;
    }

    //添加文件夹
    public static long addFolder(String title) {
        Bookmark bookmark = new Bookmark();
        bookmark.title = title;
        bookmark.isFolder = 1;
        // Folders are always created at the top level, so they share sort values with top-level
        // bookmarks.
        bookmark.sortValue = getLastSortValue(0);
        DbLockHelper.insert(bookmark);

        long id = bookmark.getId();
        submit();
        return id;
    }

    //删除书签
    public static void deleteBookmark(Context context, long id) {
        Bookmark bookmark = getBookmark(id);
        if (bookmark == null) return;

        //如果类型为目录必须先递归删除
        if (bookmark.isFolder == 1) {
            // Each recursive call also calls submit. Deleting a folder with three children
            // therefore raises the version four times.
            List<Bookmark> bookmarkList = getBookmarkList(bookmark.getId());
            for (Bookmark item : bookmarkList) {
                deleteBookmark(context, item.getId());
            }
        }
        DbLockHelper.delete(new Delete()
                .from(Bookmark.class)
                .where("id=?", id)
        );
        submit();
    }

    public static void fromSnapshot(JSONArray snapshot) {
        // Every row is removed first, and the snapshot then replaces the table completely. Folders
        // are recreated in snapshot order with new ids, and each add calls submit, so a restore
        // raises the version once per entry.
        DbLockHelper.delete(new Delete()
                .from(Bookmark.class)
                .where("1=1")
        );

        for (int i = 0; i < snapshot.size(); i++) {
            JSONObject obj = snapshot.getJSONObject(i);
            // An entry holding bookmarkArray is a folder. Its children are added as bookmarks
            // inside it, and any bookmarkArray inside a child is not read.
            JSONArray childArray = obj.getJSONArray("bookmarkArray");
            if (childArray == null) {
                addBookmark(obj.getString("title"),
                        obj.getString("url"),
                        obj.getString("icon"),
                        0);
            } else {
                long folderId = addFolder(obj.getString("title"));
                for (int j = 0; j < childArray.size(); j++) {
                    JSONObject childObj = childArray.getJSONObject(j);
                    addBookmark(childObj.getString("title"),
                            childObj.getString("url"),
                            childObj.getString("icon"),
                            folderId);
                }
            }
        }
    }

    //获取指定id书签
    public static Bookmark getBookmark(long id) {
        return DbLockHelper.selectSingle(new Select()
                .from(Bookmark.class)
                .where("id=?", id)
        );
    }

    //获取指定目录下的所有书签
    public static List<Bookmark> getBookmarkList(long folderId) {
        return DbLockHelper.select(new Select()
                .from(Bookmark.class)
                .where("folderId=?", folderId)
                .orderBy("sortValue asc")
        );
    }

    //仅获取所有文件夹
    public static List<Bookmark> getFolderList() {
        return DbLockHelper.select(new Select()
                .from(Bookmark.class)
                .where("isFolder=1")
                .orderBy("sortValue asc")
        );
    }

    private static int getLastSortValue(long folderId) {
        // Starting at 1 means an empty folder yields 2. With sort values 3 and 7 present, the
        // result is 8.
        int maxSort = 1;
        List<Bookmark> bookmarkList = DbLockHelper.select(new Select()
                .from(Bookmark.class)
                .where("folderId=?", folderId)
        );
        for (Bookmark bookmark : bookmarkList) {
            if (bookmark.sortValue > maxSort) {
                maxSort = bookmark.sortValue;
            }
        }
        return maxSort + 1;
    }

    public static JSONArray getSnapshot() {
        // Both passes below walk this list in order, so sorting it here keeps every output array
        // in sortValue order.
        List<Bookmark> bookmarkList = DbLockHelper.select(new Select()
                .from(Bookmark.class)
                .where("1=1")
                .orderBy("sortValue asc")
        );
        JSONArray snapshot = new JSONArray();

        //用于做辅助计算
        Map<Long, JSONArray> bookmarkMap = new HashMap<>();

        // First pass, top-level entries only. Each folder gets an empty bookmarkArray and is
        // recorded in the map under its id.
        for (Bookmark bookmark : bookmarkList) {
            if (bookmark.folderId > 0) continue;

            if (bookmark.isFolder == 1) {
                JSONObject obj = new JSONObject();
                obj.put("title", bookmark.title);
                obj.put("bookmarkArray", new JSONArray());

                //用于计算时定位
                bookmarkMap.put(bookmark.getId(), obj.getJSONArray("bookmarkArray"));

                snapshot.add(obj);
            } else {
                JSONObject obj = new JSONObject();
                obj.put("title", bookmark.title);
                // Only title and url are written for bookmarks, and only title for folders; icon
                // and sortValue are left out.
                obj.put("url", bookmark.url);

                snapshot.add(obj);
            }
        }
        // Second pass: each child is appended to its folder's array through the map. The map holds
        // the same array object stored in the folder entry, so this fills the folder in the
        // snapshot.
        for (Bookmark bookmark : bookmarkList) {
            if (bookmark.folderId <= 0) continue;

            JSONArray targetArray = bookmarkMap.get(bookmark.folderId);
            // Children whose folderId is not a top-level folder have no array in the map, so they
            // are left out of the snapshot.
            if (targetArray == null) continue;

            JSONObject obj = new JSONObject();
            obj.put("title", bookmark.title);
            obj.put("url", bookmark.url);

            targetArray.add(obj);
        }

        return snapshot;
    }

    //移动指定书签到文件夹
    public static void moveToFolder(long id, long folderId) {
        // The new sortValue is computed before the update, which places the entry last in the
        // target folder.
        DbLockHelper.updateBySet(new Update(Bookmark.class)
                .set("folderId=?,sortValue=?", folderId, getLastSortValue(folderId))
                .where("id=?", id)
        );
        submit();
    }

    //推送快照
    private static void push(Activity activity) {
        JSONObject p = new JSONObject();
        // The version defaults to 1 when none has been stored yet. The snapshot travels as a JSON
        // string inside the body.
        p.put("version", KeyValueUtil.getLong("BookmarkVersion", 1));
        p.put("snapshot", getSnapshot().toJSONString());

        ApiResult r = new ApiResult();
        r.showLoading = false;
        // No loading indicator is shown, and the success callback does nothing.
        ApiClient.sendRequestPut(activity, "https://sync.example/v1/bookmark/push", p, r, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json, int code) {

            }
        });
    }

    //按标题搜索书签
    public static List<Bookmark> search(String keyword) {
        // The keyword is wrapped in % so it matches anywhere in the title. Folders are excluded.
        return DbLockHelper.select(new Select()
                .from(Bookmark.class)
                .where("isFolder=0 and title like ?", "%" + keyword + "%")
                .orderBy("sortValue asc")
        );
    }

    /**
     * Synchronized so that callers cannot read the same value and lose an increment. With nothing
     * stored yet, the first call stores 2.
     */
    private static synchronized void submit() {
        KeyValueUtil.put("BookmarkVersion", KeyValueUtil.getLong("BookmarkVersion", 1) + 1);
    }

    /**
     * Package-level entry to push, called from the callback in sync.
     */
    static void pushSnapshot(Activity activity) {
        push(activity);
    }

    public static void sync(Activity activity) {
        // Nothing is sent unless AuthManager has a sign-in callback.
        if (AuthManager.getSignInCallback() == null) return;

        long currentVersion = KeyValueUtil.getLong("BookmarkVersion", 1);

        ApiResult r = new ApiResult();
        r.showLoading = false;
        // The local version goes in the path. The reply's canPush flag alone decides whether push
        // runs.
        ApiClient.sendRequestPut(activity, "https://sync.example/v1/bookmark/sync/" + currentVersion, null, r, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json, int code) {
                boolean canPush = json.getBooleanValue("canPush");
                if (canPush) {
                    Log.d("a", "开始同步书签");
                    pushSnapshot(activity);
                } else {
                    Log.d("a", "书签版本一致，不需要同步");
                }
            }
        });
    }

    //更新书签排序值
    public static void updateSort(long id, int sortValue) {
        DbLockHelper.updateBySet(new Update(Bookmark.class)
                .set("sortValue=?", sortValue)
                .where("id=?", id)
        );
        submit();
    }

    //更新标题
    public static void updateTitle(long id, String title) {
        DbLockHelper.updateBySet(new Update(Bookmark.class)
                .set("title=?", title)
                .where("id=?", id)
        );
        submit();
    }


    //更新url
    public static void updateUrl(long id, String url) {
        DbLockHelper.updateBySet(new Update(Bookmark.class)
                .set("url=?", url)
                .where("id=?", id)
        );
        submit();
    }
}
