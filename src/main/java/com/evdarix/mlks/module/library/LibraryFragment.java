/*
 * Builds the library screen in code: a vertical layout with an optional scrollable tab strip above
 * a ViewPager whose pages are library page fragments. The page count and each page's type both
 * come from KioskConfig, through getCount and tabAt, so the tabs, titles and pages always agree.
 * Page changes and each onStart send a library analytics event on the activity's event bus. The
 * selected index lives in selectedTab, which both the page listener and onStart read. The start
 * page comes from the "SCREEN_SELECTED" argument set by newInstance.
 */
package com.evdarix.mlks.module.library;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evdarix.mlks.R;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.module.web.CoreFragment;

public final class LibraryFragment extends CoreFragment {

    /**
     * Generated once per process, so every instance gives its pager the same id;
     * FragmentPagerAdapter tags its child fragments with the container id, so a fixed id lets them
     * be found again when the view is rebuilt.
     */
    private static final int PAGER_ID = View.generateViewId();

    /**
     * Puts the requested start page index into the arguments; onCreateView applies it only if it
     * is below the adapter's page count.
     */
    public static LibraryFragment newInstance(int screenSelected) {
        final Bundle arg = new Bundle();
        arg.putInt("SCREEN_SELECTED", screenSelected);
        final LibraryFragment fragment = new LibraryFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Index of the page last reported by onPageSelected; it starts at 0 and is not saved across
     * recreation, so a new instance reports index 0 until a page is selected.
     */
    private int selectedTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup view, Bundle bundle) {
        // Without the host activity there is no KioskConfig or event bus, so no view is created.
        if (activity == null) {
            return null;
        }

        final Context context = getContext();
        if (context == null) {
            return null;
        }

        final KioskConfig kioskConfig = activity.getKioskConfig();

        // initiate root view
        final LinearLayout rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        // Both dimensions are MATCH_PARENT.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        ViewGroup tabs = null;

        // categories tab view
        if (kioskConfig.isAnyCategoryEnabled()) {
            // The tab strip exists only when a category is enabled; when tabs stays null, the
            // setup after the pager is skipped.
            tabs = new TabLayout(getContext());
            ((TabLayout) tabs).setTabMode(TabLayout.MODE_SCROLLABLE);
            ((TabLayout) tabs).setTabGravity(TabLayout.GRAVITY_FILL);
            ((TabLayout) tabs).setSelectedTabIndicatorColor(kioskConfig.getSurfaceColor());

            // Full width and wrap_content height, so the strip takes only the height of its tabs.
            final ViewGroup.LayoutParams tabsLayoutParams = new ViewGroup.LayoutParams(-1, -2);
            tabs.setLayoutParams(tabsLayoutParams);
            tabs.setBackgroundColor(kioskConfig.getTintColor(context));
            ((TabLayout) tabs).setTabTextColors(kioskConfig.getOverlayColor(), kioskConfig.getOverlayColor());
            rootView.addView(tabs);
        }

        // content view pager
        final ViewPager pager = new ViewPager(context);
        // wrap_content height with weight 1 inside the vertical layout makes the pager fill all
        // height left below the tab strip.
        pager.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1));
        pager.setBackgroundColor(0xFFFFFFFF);
        pager.setId(PAGER_ID);
        rootView.addView(pager);

        // view pager data feed
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                // The page type comes from tabAt, so the page content and its tab title use the
                // same mapping.
                return KSLibraryPageFragment.Companion.newInstance(tabAt(kioskConfig, i));
            }

            @Override
            public int getCount() {
                // One page per enabled flag: for example, with a category enabled and cover zoom
                // off this is 1 + 1 = 2 pages, and with cover zoom on and no category it is 0 + 0
                // = 0.
                return 0 + (kioskConfig.isAnyCategoryEnabled() ? 1 : 0) + (kioskConfig.isCoverZoomEnabled() ? 0 : 1);
            }

            @Override
            public CharSequence getPageTitle(int i) {
                // Purchases pages get the purchases label; every other type, including
                // MY_EDITIONS, gets the local label.
                switch (tabAt(kioskConfig, i)) {

                    case MY_PURCHASES:
                        return LibraryFragment.this.getString(R.string.ks_library_navigation_filter_purchases);
                    case MY_EDITIONS:
                    default:
                        return LibraryFragment.this.getString(R.string.ks_library_navigation_filter_local);
                }
            }
        });

        // callback triggered upon page state change (scrolling / changing / ...)
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int tabPosition) {
                // Index 0 reports LIBRARY_PRESENT_LOCAL and any other index reports
                // LIBRARY_PRESENT_REMOTE, whatever page type tabAt gave that index.
                selectedTab = tabPosition;
                if (activity != null) {
                    activity.getEventBus().onNext(new AnalyticsEvent(selectedTab == 0 ?
                            AnalyticsEvent.EventType.LIBRARY_PRESENT_LOCAL :
                            AnalyticsEvent.EventType.LIBRARY_PRESENT_REMOTE, null));
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // setupWithViewPager fills the strip with one tab per adapter page, labelled by
        // getPageTitle.
        if (tabs != null) {
            ((TabLayout) tabs).setupWithViewPager(pager);
            ((TabLayout) tabs).addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));
        }

        final Bundle args = getArguments();
        if (args != null) {
            final int screenSelected = args.getInt("SCREEN_SELECTED");
            // The page listener is already attached here, so moving to a non-zero start page fires
            // onPageSelected, which updates selectedTab and sends its event.
            if (pager.getAdapter() != null && screenSelected < pager.getAdapter().getCount()) {
                pager.setCurrentItem(screenSelected, false);
            }
        }

        return rootView;
    }

    /**
     * Position 0 is MY_EDITIONS unless cover zoom is enabled, in which case it is MY_PURCHASES;
     * position 1 and any other value give MY_PURCHASES. For example, with cover zoom off, pages 0
     * and 1 are editions and purchases.
     */
    private KSLibraryPageFragment.Type tabAt(KioskConfig kioskConfig, int position) {
        switch (position) {
            default:
            case 1:
                return KSLibraryPageFragment.Type.MY_PURCHASES;

            case 0:
                return kioskConfig.isCoverZoomEnabled() ?
                        KSLibraryPageFragment.Type.MY_PURCHASES :
                        KSLibraryPageFragment.Type.MY_EDITIONS;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (activity != null) {
            // Runs on every start, so coming back to the screen reports the last selected index
            // again.
            activity.getEventBus().onNext(new AnalyticsEvent(selectedTab == 0 ?
                    AnalyticsEvent.EventType.LIBRARY_PRESENT_LOCAL :
                    AnalyticsEvent.EventType.LIBRARY_PRESENT_REMOTE, null));
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.ks_library_title);
    }
}
