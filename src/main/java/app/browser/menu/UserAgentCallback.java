/*
 * Receives the result of the custom user-agent input dialog. On confirm it stores the typed text
 * as the custom agent, selects agent (the "Customize" label) as the user agent, then resumes and
 * reloads the tab's current page; on cancel nothing changes.
 */
package app.browser.menu;

import com.jalriro.common.util.DialogHelper;

class UserAgentCallback extends DialogHelper.InputCallback {
    final String agent;
    final BrowserDialogs.MenuFragment fragment;

    UserAgentCallback(BrowserDialogs.MenuFragment d, String agent) {
        this.agent = agent;
        this.fragment = d;
    }

    @Override
    public void onResult(boolean confirmed, String input) {
        if (confirmed) {
            SettingsStore.setCustomUserAgent(input);
            SettingsStore.setUserAgent(agent);
            BrowserDialogs.MenuFragment.getTab(fragment).resumeCurrPage();
            BrowserDialogs.MenuFragment.getTab(fragment).reloadPage();
        }
    }
}
