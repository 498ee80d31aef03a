/*
 * Offers a two-item choice and closes tabs through the Browser: index 0 closes every tab except
 * the current one, and any other index closes all tabs.
 */
package menu;


import com.jalriro.common.util.DialogHelper;
import com.jalriro.tincat.browser.Browser;
import com.jalriro.tincat.browser.BrowserTab;

import java.util.ArrayList;

/**
 * Closes tabs in one go: the other tabs, or all of them.
 */
public final class TabsDialog {

    public static void show(Browser browser) {
        DialogHelper.select(browser.getContext(), null, new String[]{"Close other tabs", "Close all tabs"}, which -> {
            if (which == 0) {
                BrowserTab current = browser.getCurrTab();
                // Loops over a copy so the loop does not walk the list that closeTab may shrink; a
                // tab is kept by comparing it with the current tab by reference.
                for (BrowserTab tab : new ArrayList<>(browser.getTabList())) {
                    if (tab != current) {
                        browser.closeTab(tab.getTabId());
                    }
                }
            } else {
                browser.closeAllTabs();
            }
        });
    }
}
