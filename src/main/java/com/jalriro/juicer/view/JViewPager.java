/*
 * Keeps an ordered list of Page objects that the pager's FragmentPagerAdapter turns into fragments
 * on demand, remembering each page's live fragment in a weak reference so it is made once and
 * reused. The adapter is made for a given fragment manager by setFragmentManager, or for the
 * activity's manager on the first getAdapter, so the manager must be chosen before pages are
 * added.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A pager of titled pages, each page making its own fragment.
 */
public class JViewPager extends ViewPager {

    public abstract static class Page {

        public final String title;

        // the page's live fragment, once made
        public WeakReference<Fragment> fragment = new WeakReference<>(null);

        public Page(String title) {
            this.title = title;
        }

        public abstract Fragment createFragment(int position, String title);
    }

    public abstract static class PageItem extends Page {
        public PageItem(String title) {
            super(title);
        }
    }

    public class Adapter extends FragmentPagerAdapter {

        private final List<Page> pages = new ArrayList<>();

        Adapter(FragmentManager manager) {
            // Only the current page's fragment is moved to the resumed state; the others are held
            // at started.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public List<Page> getPageItems() {
            return pages;
        }

        public void clear(boolean notify) {
            pages.clear();
            if (notify) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        /**
         * The page's live fragment, made on first use.
         */
        @NonNull
        @Override
        public Fragment getItem(int position) {
            Page page = pages.get(position);
            Fragment fragment = page.fragment.get();
            // A fragment that was collected or never made is rebuilt through the page.
            if (fragment == null) {
                fragment = page.createFragment(position, page.title);
                page.fragment = new WeakReference<>(fragment);
            }
            return fragment;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The manager may hand back a fragment it restored by tag instead of calling getItem,
            // so the reference is updated to whichever fragment is live.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pages.get(position).fragment = new WeakReference<>(fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages.get(position).title;
        }

        @Override
        public long getItemId(int position) {
            // The id names the page's fragment in the manager, so it follows the Page object
            // rather than its position.
            return System.identityHashCode(pages.get(position));
        }
    }

    private Adapter adapter;

    public JViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pages of a pager inside a fragment take that fragment's child manager; by default they go to
     * the activity's.
     */
    public void setFragmentManager(FragmentManager manager) {
        // Replaces the adapter with an empty one, so pages added earlier are dropped; call this
        // before addPage.
        adapter = new Adapter(manager);
        setAdapter(adapter);
    }

    @Override
    public Adapter getAdapter() {
        if (adapter == null) {
            // Works only when the context is a FragmentActivity, because of the cast.
            setFragmentManager(((FragmentActivity) getContext()).getSupportFragmentManager());
        }
        return adapter;
    }

    public void addPage(Page page, boolean notify) {
        getAdapter().pages.add(page);
        if (notify) {
            adapter.notifyDataSetChanged();
        }
    }
}
