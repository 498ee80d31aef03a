/*
 * Provides an in-page find bar for a CommonWebView. Typing starts an asynchronous search, and the
 * web view's find listener writes the current match position into a counter. The buttons step
 * backward or forward through the matches or close the bar. While open, the bar holds the web
 * view's single find listener, and it sets that listener to null on close.
 */
package app.find;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalriro.common.util.DisplayUtil;
import com.jalriro.common.util.ViewUtil;
import com.jalriro.common.webview.CommonWebView;

import webres.Defaults;
import webres.LayoutIds;
import webres.ViewIds;

public class FindBar extends FrameLayout{
    private EditText queryInput;
    private TextView countView;
    private CommonWebView webView;

    public FindBar(CommonWebView webView) {
        super(webView.getContext());

        // In the layout editor the constructor stops here, leaving the fields and listeners unset.
        if(isInEditMode()) {
          return;
        }
        this.webView = webView;

        // The layout is inflated without a parent, so its root's own layout attributes are
        // ignored. It is then added as the bar's only child.
        View vi = LayoutInflater.from(getContext()).inflate(LayoutIds.findBar, null);
        addView(vi);

        countView = vi.findViewById(ViewIds.countText);

        queryInput = vi.findViewById(ViewIds.findInput);
        queryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                String query = queryInput.getText().toString();
                // Every edit, including deleting the last character, starts a new search with the
                // full current text.
                webView.findAllAsync(query);
            }
        });
        // This replaces any find listener already set on this web view; close later sets it to
        // null.
        webView.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                // The ordinal is zero-based, so the first of five matches shows "1 / 5"; no match
                // shows "0 / 0".
                countView.setText((numberOfMatches == 0 ? 0 : activeMatchOrdinal + 1) + " / " + numberOfMatches);
            }
        });

        setElevation(DisplayUtil.dpToPx(getContext(), 10));
        setBackgroundResource(Defaults.panelBackground);
        // Being clickable makes the bar consume taps, so they do not reach the views under it.
        setClickable(true);

        //previous
        vi.findViewById(ViewIds.previousButton).setOnClickListener(v -> {
            // false searches backward and true searches forward.
            webView.findNext(false);
        });
        //next
        vi.findViewById(ViewIds.nextButton).setOnClickListener(v -> {
            webView.findNext(true);
        });

        //close
        vi.findViewById(ViewIds.closeButton).setOnClickListener(v -> {
            close(webView, v);
        });
    }


    private void close(CommonWebView webView, View v) {
        // The bar detaches itself from whichever parent it was added to before it releases the
        // find listener.
        ViewUtil.removeFromParent((ViewGroup) getParent(), this, null);
        webView.setFindListener(null);
    }
}
