/*
 * Shows kiosk titles as swipeable pages below a collapsible header (the category carousel) and an
 * optional tab row. onCreate takes the category and the selected title from saved state or from
 * the arguments, queries the matching titles (favourites, one category, or all in-catalog titles)
 * and copies them into titleList, the detached list that feeds the pager adapter. Realm changes
 * only set a flag. A five-second timer started in onStart recopies the list and refreshes the
 * pager, tabs and empty overlay, and it stops at onStop. Vertical drags shift the header and tabs
 * up by at most the header height while the pager follows beneath. A finished carousel sync
 * rebuilds the header.
 */
package com.evdarix.mlks.module.kiosk;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.operations.CarouselSyncOperation;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.core.ui.loading.LoadingOverlay;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.kiosk.title.TitleFragment;
import com.evdarix.mlks.module.kiosk.title.TitleFragment2;
import com.evdarix.mlks.module.kiosk.title.views.BannerAdPool;
import com.evdarix.mlks.module.web.CoreFragment;
import com.evdarix.mlks.module.web.Marker;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class KioskTitlesFragment extends CoreFragment implements CarouselSyncOperation.CarouselSyncListener, Marker, RealmChangeListener<RealmResults<KCTitle>> {

    /**
     * FragmentStatePagerAdapter needs the pager to have an id to hold its page fragments; one
     * generated id is shared by every instance.
     */
    private static final int viewPagerId = View.generateViewId();


    private LoadingOverlay emptyView;
    private LinearLayout headerContainer;
    private LinearLayout contentContainer;
    private View headerView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private KCCategory category;
    private RealmResults<KCTitle> titles;
    private String titleObjectId;

    // Private data
    private int selectedIndex = 0;
    /**
     * The page index reported to analytics in onStart; it changes only at the initial selection
     * and through the tab page listener.
     */
    private int currentPosition = 0;
    /**
     * Detached copy of the titles query; the adapter reads it at call time, so reassigning it and
     * then calling notifyDataSetChanged shows the new data.
     */
    private List<KCTitle> titleList = Collections.emptyList();
    /**
     * Width from the last measure pass; the height helpers measure with it as an EXACTLY width,
     * and it is 0 before the first pass.
     */
    private int lastWidth = 0;
    /**
     * Vertical shift of the content, kept between minus the header height (header hidden) and 0
     * (fully shown).
     */
    private int scrollOffset = 0;
    /**
     * Set by the Realm listener and cleared by the timer after it has refreshed, so several
     * changes within five seconds cause one refresh.
     */
    private boolean dataHasChanged = false;

    /**
     * Either id may be left out; without a category every in-catalog title is listed, and without
     * a title the pager starts on the first page.
     */
    public static KioskTitlesFragment newInstance(KCCategory category, KCTitle title) {
        // Limit titles to one category
        KioskTitlesFragment fragment = new KioskTitlesFragment();
        Bundle args = new Bundle();
        if (category != null) {
            args.putString("CATEGORY_OBJECTID", category.getObjectId());
        }
        if (title != null) {
            args.putString("TITLE_OBJECTID", title.getObjectId());
        }
        args.putBoolean("IS_FAVORITE", false);
        fragment.setArguments(args);
        return fragment;
    }

    // Favoris fragment
    public static KioskTitlesFragment newFavoriteInstance(KCTitle title) {
        // The title must be non-null because its id is read; the pager lists all favourite titles
        // and starts on this one when it is found.
        KioskTitlesFragment fragment = new KioskTitlesFragment();
        Bundle args = new Bundle();
        args.putBoolean("IS_FAVORITE", true);
        args.putString("TITLE_OBJECTID", title.getObjectId());

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (activity != null) {
            // Both registrations are undone in onDestroy.
            activity.getPurchaseManager().addListener(this);
            activity.addListener(this);
        }

        KCTitle selectedTitle = null;

        Realm realm = RealmManager.getRealm();
        // On first creation the arguments are read in place of saved state; both bundles use the
        // same keys.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            category = realm.where(KCCategory.class).equalTo("objectId", savedInstanceState.getString("CATEGORY_OBJECTID", null)).findFirst();
            titleObjectId = savedInstanceState.getString("TITLE_OBJECTID", null);
            // Used only to find the starting page index below.
            selectedTitle = realm.where(KCTitle.class).equalTo("objectId", titleObjectId).findFirst();

            // onSaveInstanceState here writes the title and category ids and this flag.
            if (savedInstanceState.getBoolean("IS_FAVORITE", false)) {
                titles = realm.where(KCTitle.class).equalTo("mIsFavorite", true).findAll();
            } else {
                if (category != null) {
                    // Titles linked to this category's mid that are in the catalog, sorted by
                    // position.
                    titles = realm.where(KCTitle.class).equalTo("categories.mid", category.getMid()).equalTo("inCatalog", true).findAll().sort("position");
                }
            }
        }
        // Load all titles (in case of no category provided)
        if (titles == null) {
            titles = realm.where(KCTitle.class).equalTo("inCatalog", true).findAll().sort("position");
        }
        // Copy local data
        titleList = realm.copyFromRealm(titles);

        // Set initial selected index on the selected title
        if (selectedTitle != null) {
            // Matches by objectId in the copied list; e.g. a selected title in third place gives
            // selectedIndex 2, and no match leaves it at 0.
            for (int i = 0; i < titleList.size(); i++) {
                KCTitle title = titleList.get(i);
                if (title.getObjectId().equals(selectedTitle.getObjectId())) {
                    selectedIndex = i;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getContext();
        if (context == null || activity == null) {
            return null;
        }
        KioskConfig config = activity.getKioskConfig();
        Context applicationContext = activity.getApplicationContext();

        // Scroll gesture detector
        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The flag is static on TitleFragment and is cleared at each ACTION_DOWN in the
                // parent below.
                TitleFragment.setScrolling(true);

                // Only mostly vertical moves collapse the header. distanceY is positive when the
                // finger moves up, so the offset falls: from 0 with a 300 px header, a 120 px drag
                // gives -120 and a further 250 px gives -370, which is clamped to -300.
                if (Math.abs(distanceX) < Math.abs(distanceY)) {
                    int newScrollOffset = scrollOffset - Math.round(distanceY);
                    int minOffset = -measureHeaderHeight();
                    if (newScrollOffset < minOffset) {
                        // Minimum position
                        scrollOffset = minOffset;
                    } else if (newScrollOffset > 0) {
                        // Maximum position
                        scrollOffset = 0;
                    } else {
                        scrollOffset = newScrollOffset;
                    }
                    if (contentContainer != null) {
                        contentContainer.setY(scrollOffset);
                    }
                    if (viewPager != null) {
                        // The pager sits directly under the content (header plus tabs); e.g.
                        // content 400 px at offset -300 puts the pager at y = 100.
                        viewPager.setY(scrollOffset + measureContentHeight());
                    }
                }

                return true;
            }

        });

        // The parent feeds every touch to the gesture detector and then dispatches normally, so
        // pages and tabs still get their touches.
        FrameLayout parent = new FrameLayout(activity) {

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touch down, reset title fragment scrolling state
                        TitleFragment.setScrolling(false);
                        break;

                    default:
                        break;
                }
                // Touch move/down/up => gesture communication
                gestureDetector.onTouchEvent(ev);
                // Continue touch event
                return super.dispatchTouchEvent(ev);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Defensive scrollOffset reset on screen width change (not triggered by scrolling)
                int height = MeasureSpec.getSize(heightMeasureSpec);
                int width = MeasureSpec.getSize(widthMeasureSpec);
                // A width change (such as a rotation) resets the collapse and stores the new width
                // for the measure helpers.
                if (width != lastWidth) {
                    scrollOffset = 0;
                    lastWidth = width;
                }
                if (contentContainer != null) {
                    contentContainer.setY(scrollOffset);
                }
                if (viewPager != null) {
                    viewPager.setY(scrollOffset + measureContentHeight());
                    // The pager is taller than the space below the content by the header height,
                    // so it still reaches the bottom when the header is scrolled away: height
                    // 1000, content 400 and header 300 give 900, and at offset -300 it spans 100
                    // to 1000.
                    viewPager.getLayoutParams().height = (height - measureContentHeight()) + measureHeaderHeight();
                }
                // The layout-param height is changed before super.onMeasure, so this same pass
                // measures the pager at the new height.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        };
        FrameLayout.LayoutParams parentLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parent.setLayoutParams(parentLayoutParams);
        parent.setBackgroundColor(config.getBackgroundColor());

        // Content container
        contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        parent.addView(contentContainer);

        // Header container
        headerContainer = new LinearLayout(context);
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        headerContainer.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentContainer.addView(headerContainer);

        // Register Carousel
        setupHeaderView();

        // Tabs
        if (!config.isTitleTabsHidden()) {
            // Tabs are built only when the config allows them; updateTabVisibility then hides them
            // unless there are at least two titles.
            tabLayout = new TabLayout(context);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setSelectedTabIndicatorColor(config.getTabIndicatorColor());
            tabLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tabLayout.setBackgroundColor(config.getTabBackgroundColor(applicationContext));
            tabLayout.setTabTextColors(config.getTabTextColor(), config.getTabTextColor());
            contentContainer.addView(tabLayout);
        }

        // Title view pager
        viewPager = new ViewPager(context);
        viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewPager.setBackgroundColor(0xFFFFFFFF);
        viewPager.setId(viewPagerId);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // With the tab row hidden each page is a TitleFragment2, otherwise a
                // TitleFragment.
                CoreFragment fragment = config.isTitleTabsHidden() ? TitleFragment2.newInstance(titleList.get(position)) : TitleFragment.newInstance(titleList.get(position));
                if (config.isTitleTabsHidden()) {
                }
                return fragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titleList.get(position).getName();
            }

            @Override
            public int getCount() {
                return titleList.size();
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes notifyDataSetChanged rebuild every page, so a recopied list
                // shows even when titles move position.
                return POSITION_NONE;
            }
        });
        parent.addView(viewPager);

        // Listen for title changes
        if (titles != null) {
            // Added on each view creation and removed in onDestroyView, so only one registration
            // exists at a time.
            titles.addChangeListener(this);
        }

        // Index 0 needs no move; after use it becomes -1 until onDestroyView saves the current
        // page, so a recreated view reopens that page, e.g. index 2 gives pager item 2 and
        // currentPosition 2.
        if (selectedIndex > 0) {
            viewPager.setCurrentItem(selectedIndex, false);
            currentPosition = selectedIndex;
            selectedIndex = -1;
        }

        if (tabLayout != null) {
            // Tabs are built from getPageTitle, and the true flag makes them refresh when the
            // adapter data changes.
            tabLayout.setupWithViewPager(viewPager, true);

            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
                @Override
                public void onPageSelected(int position) {
                    // The super call keeps the tab indicator in step with the pager.
                    super.onPageSelected(position);

                    currentPosition = position;
                    if (activity != null) {
                        Map<String, Object> map = new HashMap<>(1);
                        map.put("title", titleList.get(position));
                        activity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.KIOSK_PRESENT_TITLE, map));
                    }
                }

            });
        }

        updateTabVisibility();

        // The overlay is added only when there are no titles at view creation; updateEmptyView can
        // later hide it but never shows it again.
        if (titleList.size() == 0) {
            emptyView = new LoadingOverlay(activity);
            emptyView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            parent.addView(emptyView);
        }

        return parent;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Ticks every 5 s after an initial 5 s, stop at onStop, drop ticks that arrive while one
        // is still being handled, and run on the main thread because they touch views.
        io.reactivex.Flowable.interval(5000, 5000, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.STOP))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Object>() {
                    @Override
                    public void accept(Object ignored) throws Exception {
                        // Update titleList
                        if (dataHasChanged) {
                            Realm realm = RealmManager.getRealm();
                            // Copy local data
                            titleList = realm.copyFromRealm(titles);
                            if (viewPager != null) {
                                viewPager.getAdapter().notifyDataSetChanged();
                            }
                            updateTabVisibility();
                            updateEmptyView();
                            dataHasChanged = false;
                        }
                    }
                });

        Context context = getContext();
        if (context != null) {
            // Uses the category name when a category is set, else the default kiosk title.
            getActivity().setTitle(getTitle(context));
        }

        // Analytics for displayed category
        if (activity != null) {
            io.reactivex.subjects.PublishSubject<AnalyticsEvent> events = activity.getEventBus();
            if (category != null) {
                Map<String, Object> map = new HashMap<>(1);
                map.put("category", category);
                events.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.KIOSK_PRESENT_CATEGORY, map));
            }

            // The guard covers a list that has shrunk below the saved position; with no titles, no
            // title event is sent.
            if (currentPosition < titleList.size()) {
                Map<String, Object> map = new HashMap<>(1);
                map.put("title", titleList.get(currentPosition));
                events.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.KIOSK_PRESENT_TITLE, map));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (titles != null) {
            titles.removeChangeListener(this);
        }
        // Save the current tab as selectedIndex
        if (viewPager != null) {
            // Keeps the current page so the next onCreateView can reopen it.
            selectedIndex = viewPager.getCurrentItem();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clear banner ad cache
        BannerAdPool.getInstance(activity).clear();

        if (activity != null) {
            activity.getPurchaseManager().removeListener(this);
            activity.removeListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the title id given at creation, not the page now shown; the favourite flag is
        // taken from the arguments.
        outState.putString("TITLE_OBJECTID", titleObjectId);
        Bundle args = getArguments();
        outState.putBoolean("IS_FAVORITE", args != null && args.getBoolean("IS_FAVORITE", false));
        if (category != null) {
            outState.putString("CATEGORY_OBJECTID", category.getObjectId());
        }
    }

    @Override
    public void onStarted(CarouselSyncOperation operation) {

    }

    @Override
    public void onFailed(CarouselSyncOperation operation) {

    }

    @Override
    public void onFinished(CarouselSyncOperation operation) {
        // Only the header is rebuilt; title data refreshes through the timer.
        refresh();
    }

    @Override
    public void onChange(RealmResults<KCTitle> element) {
        // The work is deferred to the timer in onStart.
        dataHasChanged = true;
    }

    /**
     * Measures with the last width and an UNSPECIFIED height to get the natural height of header
     * plus tabs; a GONE tab row adds nothing, and the result is 0 before the view exists.
     */
    private int measureContentHeight() {
        int offset = 0;

        if (contentContainer != null) {
            contentContainer.measure(View.MeasureSpec.makeMeasureSpec(lastWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.UNSPECIFIED);
            offset = contentContainer.getMeasuredHeight();
        }

        return offset;
    }

    /**
     * Gives the maximum collapse distance. A configured WRAP_CONTENT height is measured as
     * UNSPECIFIED, any other height exactly, and the result is 0 when no header is shown.
     */
    private int measureHeaderHeight() {
        int offset = 0;

        if (headerView != null && activity != null) {
            KioskConfig config = activity.getKioskConfig();
            int height = config.getCategoryCarouselHeight(activity.getApplicationContext(), category);
            headerView.measure(View.MeasureSpec.makeMeasureSpec(lastWidth, View.MeasureSpec.EXACTLY),
                    height == ViewGroup.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            offset = headerView.getMeasuredHeight();
        }

        return offset;
    }

    private void updateTabVisibility() {
        if (tabLayout != null) {
            // Single title ==> no tabs
            if (titleList.size() > 1) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        }
    }

    private void updateEmptyView() {
        // Only ever hides the overlay.
        if (titleList.size() > 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getTitle(Context context) {
        return (category != null && activity != null) ? activity.getKioskConfig().getCategoryName(category) : context.getString(R.string.ks_kiosk_title);
    }

    /**
     * Rebuilds the header from the config each time. It is skipped when the config hides the
     * carousel for members and a member is signed in.
     */
    private void setupHeaderView() {
        if (headerContainer != null) {
            if (activity != null) {
                if (headerContainer.getChildCount() > 0) {
                    headerContainer.removeAllViews();
                }
                KioskConfig config = activity.getKioskConfig();
                headerView = null;
                if (!config.isCarouselHiddenForMembers() || KCMember.getMainAuthenticatedMember() == null) {
                    headerView = config.getCategoryCarouselView(activity, category);
                }
                if (headerView != null) {
                    // A view that still has a parent must be detached first, because addView
                    // throws for a view that already has a parent.
                    if (headerView.getParent() != null) {
                        ViewParent viewParent = headerView.getParent();
                        if (viewParent instanceof ViewGroup) {
                            ((ViewGroup) viewParent).removeView(headerView);
                        }
                    }
                    // A listener is added only when none is set, so the carousel's own click
                    // handling is kept.
                    if (!headerView.hasOnClickListeners()) {
                        // Consume clicks so they don't reach the views below
                        headerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                    }
                    // The configured height may be WRAP_CONTENT, which measureHeaderHeight
                    // handles.
                    headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, config.getCategoryCarouselHeight(activity, category)));
                    headerContainer.addView(headerView);
                }
            }
        }
    }

    public void refresh() {
        setupHeaderView();
    }

}
