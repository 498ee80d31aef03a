/*
 * Drives the account, order, social, about and image screens against a Backend started before each
 * test. setUp installs an ApiClient header provider that sends the signed-in user's sid, and a
 * login hook that clears the user and runs TokenVerifier. tearDown stops the backend and clears
 * both hooks, so static state does not carry over between tests. The account tests begin with
 * signInAndOpenAccount, which leaves a signed-in user and an account screen with exactly one
 * loaded order.
 */
package app.ui;

import static app.base.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.photoview.PhotoView;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JViewPager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.base.BaseActivity;
import app.base.TestApp;
import app.base.TestHost;
import app.net.AdActions;
import app.net.ApiClient;
import app.net.AuthManager;
import app.resources.IdRes;
import backend.Backend;

/** The account, order, about, social and image screens, against the backend stand-in (stubs/backend). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class UiScreensTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own Backend.
     */
    private final Backend backend = new Backend();

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        backend.start();
        host = Robolectric.buildActivity(TestHost.class).setup().get();
        // the Sid header and the login hook, as AppBootstrap.initApp sets them
        ApiClient.setHeaderProvider(headers -> {
            UserInfo user = AuthManager.getUserInfo();
            if (user != null) {
                headers.put("Sid", user.sid);
            }
        });
        AdActions.registerLoginHook(activity -> {
            AuthManager.setUserInfo(null);
            // verify needs a BaseActivity, so the hook's activity is cast; any other activity type
            // would throw here.
            TokenVerifier.verify((BaseActivity) activity, () -> { });
        });
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        ApiClient.setHeaderProvider(null);
        AdActions.registerLoginHook(null);
    }

    /**
     * Reads the text of the view with this id; a view that is not a TextView would throw
     * ClassCastException.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Signs in as a user does, then opens the account screen as AppBootstrap.startSession does. */
    private OrderListActivity signInAndOpenAccount(Runnable afterSignOut) throws Exception {
        // launchLogin opens the sign-in prompt, input types the email into it, and the wait ends
        // once AuthManager holds a user.
        AdActions.launchLogin(host);
        input("me@mail.example");
        await(() -> AuthManager.getUserInfo() != null);
        // afterSignOut goes with the account screen; the sign-out test shows it runs once the
        // screen's result reaches the host.
        OrderListActivity.startForResult(host, afterSignOut);
        OrderListActivity account = started(host, OrderListActivity.class);
        JListView orders = account.findViewById(IdRes.listView);
        // Waits for the one order so callers can use row 0 at once.
        await(() -> orders.getAdapter().getCount() == 1);
        return account;
    }

    @Test
    public void signInShowsTheAccountAndItsOrders() throws Exception {
        OrderListActivity account = signInAndOpenAccount(() -> { });
        await(() -> "me@mail.example".equals(text(account, IdRes.emailView)));
        assertEquals("Not Premium User", text(account, IdRes.expiryView));
        JListView orders = account.findViewById(IdRes.listView);
        assertEquals("Order ID: 1001", orders.getAdapter().getItem(0).data.getString("orderIdDisplay"));
        assertEquals("$4.99", orders.getAdapter().getItem(0).data.getString("price"));
    }

    @Test
    public void signOutForgetsTheAccountAndRunsTheFollowUp() throws Exception {
        AtomicBoolean followUp = new AtomicBoolean();
        OrderListActivity account = signInAndOpenAccount(() -> followUp.set(true));
        account.signout(null);
        confirm();
        // Confirming sign-out finishes the account screen.
        await(account::isFinishing);
        // The result is handed back to the host by hand; without this the follow-up never runs and
        // followUp stays false.
        returnResult(host, account.getIntent(), account);
        assertTrue(followUp.get());
        assertNull(AuthManager.getUserInfo());
    }

    @Test
    public void unpaidOrderIsCanceledThenDeleted() throws Exception {
        OrderListActivity account = signInAndOpenAccount(() -> { });
        JListView orders = account.findViewById(IdRes.listView);
        tap(orders, 0);
        OrderDetailActivity detail = started(account, OrderDetailActivity.class);
        // The detail loads asynchronously; until then the status text is something else.
        await(() -> "Pending".equals(text(detail, IdRes.statusView)));
        assertEquals("Order ID: 1001", text(detail, IdRes.titleView));
        detail.findViewById(IdRes.cancelButton).performClick();
        confirm();
        // After a confirmed cancel, the status reads Canceled, the notice shows and the cancel
        // button is hidden.
        await(() -> "Canceled".equals(text(detail, IdRes.statusView)));
        assertEquals(View.VISIBLE, detail.findViewById(IdRes.canceledNoticeView).getVisibility());
        assertEquals(View.GONE, detail.findViewById(IdRes.cancelButton).getVisibility());
        detail.delete(null);
        confirm();
        await(detail::isFinishing);
        // Resuming the account reloads its list, which is empty once the only order is deleted.
        resume(account);
        await(() -> orders.getAdapter().getCount() == 0);
    }

    @Test
    public void payingAnUnpaidOrderUnlocksNothing() throws Exception {
        OrderListActivity account = signInAndOpenAccount(() -> { });
        tap(account.findViewById(IdRes.listView), 0);
        OrderDetailActivity detail = started(account, OrderDetailActivity.class);
        await(() -> detail.findViewById(IdRes.payButton).getVisibility() == View.VISIBLE);
        detail.findViewById(IdRes.payButton).performClick();
        // Paying only shows this toast: the user does not become pro, and after a resume the order
        // is still Pending.
        assertEquals("payment is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(AdActions.isProUser());
        resume(detail);
        await(() -> "Pending".equals(text(detail, IdRes.statusView)));
        assertEquals("Not Premium User", text(account, IdRes.expiryView));
    }

    @Test
    public void socialLinksAreCopiedAndOpened() throws Exception {
        SocialActivity.start(host);
        SocialActivity social = started(host, SocialActivity.class);
        JListView links = social.findViewById(IdRes.listView);
        // The backend's social list has three links.
        await(() -> links.getAdapter().getCount() == 3);
        // getView with a null convertView inflates a fresh row whose button can be clicked.
        links.getAdapter().getView(0, null, links).findViewById(IdRes.copyLinkButton).performClick();
        ClipboardManager clipboard = social.getSystemService(ClipboardManager.class);
        assertEquals("https://forum.example/tincat", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        links.getAdapter().getView(1, null, links).findViewById(IdRes.openUrlButton).performClick();
        // The started intent wraps the view intent in EXTRA_INTENT, so the URL is read from the
        // inner one.
        Intent view = shadowOf(social).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://news.example/tincat", view.getDataString());
    }

    @Test
    public void imageViewerPagesThroughTwoImages() {
        ImageViewerActivity.start(host, new String[] {"file:///first.png", "file:///second.png"}, 0);
        ImageViewerActivity viewer = started(host, ImageViewerActivity.class);
        JViewPager pager = viewer.findViewById(IdRes.pagerView);
        assertEquals("1", text(viewer, IdRes.currentIndexView));
        assertEquals("2", text(viewer, IdRes.totalCountView));
        pager.setCurrentItem(1);
        // Idling lets the page-change listener update the index text from 1 to 2.
        idle();
        assertEquals("2", text(viewer, IdRes.currentIndexView));
        assertTrue(pager.getAdapter().getItem(1).getView().findViewById(IdRes.photoView) instanceof PhotoView);
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity.start(host);
        AboutActivity about = started(host, AboutActivity.class);
        assertEquals("Version 1.0", text(about, IdRes.versionView));
        assertEquals("Tincat", text(about, IdRes.appNameView));
        about.joinUs(null);
        // joinUs opens the social screen.
        assertEquals(SocialActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }
}
