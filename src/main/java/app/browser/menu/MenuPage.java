/*
 * One pager entry in the tab menu: when the pager asks for a fragment at a position, it returns a
 * MenuFragment for that position's layout, sharing the tab and dialog given at construction.
 */
package app.browser.menu;

import android.app.Dialog;

import androidx.fragment.app.Fragment;

import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tincat.browser.BrowserTab;

import app.res.LayoutIds;

class MenuPage extends JViewPager.Page {
    final BrowserTab tab;
    final Dialog dialog;

    MenuPage(String title, BrowserTab tab, Dialog dialog) {
        super(title);
        this.tab = tab;
        this.dialog = dialog;
    }

    @Override
    public Fragment createFragment(int i, String title) {
        // Positions 0, 1 and 2 map to menuPage1, menuPage2 and menuPage3; the title is ignored and
        // any other position returns null.
        switch (i) {
            case 0: {
                return BrowserDialogs.MenuFragment.newInstance(LayoutIds.menuPage1, tab, dialog);
            }
            case 1: {
                return BrowserDialogs.MenuFragment.newInstance(LayoutIds.menuPage2, tab, dialog);
            }
            case 2: {
                return BrowserDialogs.MenuFragment.newInstance(LayoutIds.menuPage3, tab, dialog);
            }
        }
        return null;
    }
}
