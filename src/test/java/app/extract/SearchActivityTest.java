/*
 * Drives the search screen from a TestHost. The screen is opened with a starting url, the user
 * types into its input and fires the Go action, and the finished screen's result is handed back to
 * the host, whose callback receives the url to load. The test checks how typed text becomes either
 * an address or a search query. It also checks that the history list keeps only non-incognito
 * entries, filters as the user types, and empties once cleared.
 */
package app.extract;

import static app.base.Screens.*;
import static org.junit.Assert.*;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.jalriro.juicer.view.JListView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.base.TestApp;
import app.base.TestHost;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SearchActivityTest {

    /**
     * Returns the url given to the callback; it stays null if the result never reaches the host.
     */
    private String enter(TestHost host, boolean incognito, String typed) {
        AtomicReference<String> loaded = new AtomicReference<>();
        SearchActivity.open(host, "https://page.example/", incognito, loaded::set);
        SearchActivity screen = started(host, SearchActivity.class);
        EditText input = screen.findViewById(R.id.searchInput);
        assertEquals("https://page.example/", input.getText().toString());
        input.setText(typed);
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        returnResult(host, screen.getIntent(), screen);
        return loaded.get();
    }

    @Test
    public void addressesOpenAndTextIsSearchedWithTheCurrentEngine() {
        TestHost host = host();
        assertEquals("https://www.google.com/search?q=cats+and+dogs", enter(host, false, " cats and dogs "));
        assertEquals("http://news.example/today", enter(host, false, "news.example/today"));
        assertEquals("https://a.example/x?y=1", enter(host, true, "https://a.example/x?y=1"));

        // earlier searches are offered; incognito ones are not kept
        SearchActivity.open(host, null, false, url -> { });
        SearchActivity screen = started(host, SearchActivity.class);
        JListView history = screen.findViewById(R.id.list);
        // Two entries, because the third, incognito search was not stored.
        assertEquals(2, history.getAdapter().getCount());
        ((EditText) screen.findViewById(R.id.searchInput)).setText("cat");
        // Typing filters the history down to the single matching entry.
        assertEquals(1, history.getAdapter().getCount());
        tap(history, 0);
        // Tapping a history entry finishes the screen.
        assertTrue(screen.isFinishing());

        SearchActivity.clearSearchHistory();
        SearchActivity.open(host, null, false, url -> { });
        assertEquals(0, ((JListView) started(host, SearchActivity.class).findViewById(R.id.list)).getAdapter().getCount());
    }
}
