/*
 * Runs bookmark sync end to end under Robolectric against the in-process Backend server, which is
 * started before each test and stopped after it. The first test signs in through ApiClient and
 * installs a header provider that adds the returned sid. It then builds folders and bookmarks and
 * lets Bookmark.sync push them, polling the sync endpoint until no push is wanted. Finally it
 * wipes the local bookmarks, restores them from the server snapshot and expects the same JSON as
 * before. The second test expects a request without a valid signature to be refused, with the
 * refusal shown as a toast. setUp makes any sign-in prompt fail the test, and tearDown clears the
 * static ApiClient hooks.
 */
package com.jalriro.tincat.entity;

import static app.base.Screens.await;
import static org.junit.Assert.*;


import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.KeyValueUtil;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.base.TestApp;
import app.net.ApiClient;
import app.net.AuthManager;
import backend.Backend;
import http.ApiResult;
import http.ApiSender;
import http.JsonCallback;

/** Bookmark sync against the backend stand-in (stubs/backend), at the URLs in the code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class BookmarkSyncTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own server,
     * and its in-memory accounts and sessions never carry over between tests.
     */
    private final Backend backend = new Backend();

    /**
     * The context passed to every ApiClient and ApiSender call below; it is built in setUp and
     * given the app theme.
     */
    private AppCompatActivity activity;

    /** Deletes every bookmark and folder, leaving the database as a fresh install has it. */
    private static void wipe() {
        // Listing level 0 gives the root entries only, so this relies on deleting a folder also
        // removing its bookmarks, as EntityTest checks with a search after a folder delete.
        for (Bookmark bookmark : Bookmark.getBookmarkList(0)) {
            Bookmark.deleteBookmark(RuntimeEnvironment.getApplication(), bookmark.getId());
        }
    }

    @Before
    public void setUp() throws Exception {
        backend.start();
        // Any code path that would ask the user to sign in fails the test at once; both tests must
        // get through without a prompt.
        ApiClient.setSignInCallback(context -> fail("sign-in asked"));
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(app.R.style.AppTheme);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        // ApiClient keeps these hooks statically, so they are reset here to keep one test's sid
        // out of the next test.
        ApiClient.setHeaderProvider(null);
        ApiClient.setSignInCallback(null);
    }

    /** Sends one signed request through ApiClient (0 POST, 1 PUT) and returns the reply's data. */
    private JSONObject call(int method, String url, JSONObject body) throws InterruptedException {
        // await polls this reference until the callback has stored a reply, so a request that
        // never succeeds leaves it null and the wait runs out.
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        JsonCallback callback = new JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, int code) {
                reply.set(data);
            }
        };
        // Method 0 posts with a fresh ApiResult, and any other value goes through the PUT helper,
        // which is why the sync and snapshot calls below pass 1.
        if (method == 0) {
            ApiClient.sendRequestPost(activity, url, body, new ApiResult(), callback);
        } else {
            ApiClient.sendRequestPutDefault(activity, url, body, callback);
        }
        await(() -> reply.get() != null);
        return reply.get();
    }

    @Test
    public void pushedBookmarksComeBackOnAFreshDatabase() throws Exception {
        JSONObject signIn = new JSONObject();
        signIn.put("account", "me@mail.example");
        // Backend signs in any non-blank account name and returns a new sid in the reply's data.
        String sid = call(0, "https://api.backend.example/user/v1/account/signin", signIn).getString("sid");
        // From here on every ApiClient request carries the sid as the Sid header, which is how
        // Backend finds the account for push, sync and snapshot.
        ApiClient.setHeaderProvider(headers -> headers.put("Sid", sid));
        // signed in, as the sign-in hook leaves it
        UserInfo user = new UserInfo();
        user.sid = sid;
        AuthManager.setUserInfo(user);

        long work = Bookmark.addFolder("Work");
        Bookmark.addBookmark("Mail", "https://mail.example/", null, work);
        Bookmark.addBookmark("Docs", "https://docs.example/", null, work);
        Bookmark.addFolder("Empty");
        Bookmark.addBookmark("News", "https://news.example/", null, 0);
        // The JSON is captured before sync so that the restored tree can later be compared string
        // for string with what was pushed.
        String pushed = Bookmark.getSnapshot().toJSONString();
        // This is the local counter, read as 1 when unset; the sync URL below is built from it,
        // and EntityTest shows that edits raise it.
        long version = KeyValueUtil.getLong("BookmarkVersion", 1);

        Bookmark.sync(activity);
        // the push that sync starts has landed once the server asks for none at this version
        String syncUrl = "https://sync.example/v1/bookmark/sync/" + version;
        // Backend answers canPush true while this version is above the one it stores for the
        // account, so the loop ends once the push has landed. It makes at most 50 tries 20 ms
        // apart, about a second; if the push never lands, the version check below fails.
        for (int i = 0; i < 50 && call(1, syncUrl, null).getBooleanValue("canPush"); i++) {
            Thread.sleep(20);
        }

        // With the local data gone, a matching tree afterwards can only have come from the server.
        wipe();
        assertTrue(Bookmark.getSnapshot().isEmpty());

        // as BookmarkFolderActivity.sync fetches it
        JSONObject snapshot = call(1, "https://sync.example/v1/bookmark/snapshot", null);
        // Backend stores the version the push carried, so it equals the local counter read before
        // sync.
        assertEquals(version, snapshot.getLongValue("version"));
        // The snapshot travels as a JSON string inside data, so it is parsed a second time here.
        Bookmark.fromSnapshot(JSON.parseArray(snapshot.getString("snapshot")));
        assertEquals(pushed, Bookmark.getSnapshot().toJSONString());
        // Two folders, Work and Empty, are expected, so a folder with no bookmarks must survive
        // the round trip too.
        assertEquals(2, Bookmark.getFolderList().size());
    }

    @Test
    public void unsignedRequestIsRefused() throws Exception {
        // The request goes through ApiSender directly with an empty body and no headers. The test
        // expects it to reach Backend without a valid signature, so Backend answers HTTP 200 with
        // code 1 and msg "bad signature", and onSuccess must never run.
        new ApiSender().send(activity, 1, "https://sync.example/v1/bookmark/snapshot", new JSONObject(), new HashMap<>(),
                new ApiResult(), new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject data, int code) {
                        fail("no success expected");
                    }
                });
        // The refusal's msg is expected to reach the user as the latest toast.
        await(() -> "bad signature".equals(ShadowToast.getTextOfLatestToast()));
    }
}
