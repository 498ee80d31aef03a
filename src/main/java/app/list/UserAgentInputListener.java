/*
 * Receives the result of the custom user-agent input dialog. On confirmation it stores the entered
 * text as the custom agent, stores the choice it was created with (from the settings screen,
 * "Customize") as the active agent, and refreshes the settings screen. Cancelling changes nothing.
 */
package app.list;

import app.browser.menu.SettingsStore;
import com.jalriro.common.util.DialogHelper;

class UserAgentInputListener extends DialogHelper.InputCallback {
    final String agent;

    final SettingsActivity settings;

    @Override
    public void onInput(boolean ok, String text) {
        if (ok) {
            SettingsStore.setCustomUserAgent(text);
            SettingsStore.setUserAgent(agent);
            settings.refresh();
        }
    }

    UserAgentInputListener(SettingsActivity settings, String agent) {
        this.agent = agent;
        this.settings = settings;
    }
}
