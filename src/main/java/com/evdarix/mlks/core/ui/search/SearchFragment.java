/*
 * Hosts the search screen: a tab pager of result pages plus a search text field, with
 * SearchManager holding the query and results that every page reads. Text and submit events from
 * the field and selections from the pages arrive here through the listener methods, and each is
 * routed to the page the pager currently shows. Pages that the pager builds later start with the
 * text stored in the manager, so onTextChanged2 stores it before pages are created or swiped to.
 * onDestroy releases the adapter and resets the manager, so the next search screen starts empty.
 */
package com.evdarix.mlks.core.ui.search;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.core.ui.search.articles.ArticleAdapter;
import com.evdarix.mlks.core.ui.search.manager.SearchManager;
import com.evdarix.mlks.core.ui.search.titles.TitleAdapter;
import com.evdarix.mlks.core.ui.search.views.SearchEditText;
import com.evdarix.mlks.module.kiosk.KioskTitlesFragment;
import com.evdarix.mlks.module.web.BaseFragment;

import java.util.HashMap;
import java.util.Map;

public class SearchFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ArticleAdapter.ArticleListener, TitleAdapter.TitleListener,
        SearchEditText.TextListener {
    private SearchPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private SearchEditText searchEditText;
    private SearchManager searchManager;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a host activity there is nothing to build the manager or the pages from, so no
        // view is created.
        if (coreActivity == null) {
            return null;
        }

        // The manager is a singleton that the adapter and the pages also use, so it is initialised
        // before the adapter creates any page.
        searchManager = SearchManager.getInstance();
        searchManager.init(coreActivity, coreActivity.getPurchaseManager());

        View rootView = inflater.inflate(R.layout.search_fragment, container, false);
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tablayout);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        pagerAdapter = new SearchPagerAdapter(coreActivity, this, this);

        tabLayout.setupWithViewPager(viewPager, true);
        // With a single enabled search type, or none, the tab strip is hidden.
        if (pagerAdapter.getCount() < 2) {
            tabLayout.setVisibility(View.GONE);
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        searchEditText = rootView.findViewById(R.id.editText);
        searchEditText.setListener(this);

        // Runs after inflation, so every view in the finished tree gets the listener.
        setupTouchToClear(rootView);

        return rootView;
    }

    /**
     * Walks the view tree recursively and gives each view that is not an EditText a touch listener
     * that hides the keyboard, so a tap anywhere except a text field dismisses it. The listener
     * returns false, so the touch is not consumed and the view still handles it. It replaces any
     * touch listener the view already had.
     */
    protected void setupTouchToClear(View baseView) {
        if (!(baseView instanceof EditText)) {
            baseView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (searchEditText != null) {
                        searchEditText.hideKeyboard();
                    }
                    return false;
                }
            });
        }

        // If a layout container, iterate over children
        if (baseView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) baseView).getChildCount(); i++) {
                View innerView = ((ViewGroup) baseView).getChildAt(i);
                setupTouchToClear(innerView);
            }
        }
    }

    @Override
    public void onOutsideTouch() {
        if (searchEditText != null) {
            searchEditText.hideKeyboard();
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.search_title);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // getPage returns null for a position the pager has not instantiated yet; such a page
        // searches when it is created instead.
        SearchPage page = pagerAdapter.getPage(position);
        if (page != null) {
            // Re-runs the current text on the newly shown tab; ArticleSearchView skips the request
            // when the text and filters match its last search.
            page.search(searchEditText.getText());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onDestroy() {
        // These null checks cover the case where createContentView returned early without an
        // activity.
        if (pagerAdapter != null) {
            pagerAdapter.release();
        }
        if (searchManager != null) {
            searchManager.reset();
        }
        super.onDestroy();
    }

    @Override
    public void onNewSearch2() {
        searchEditText.setText("");
        searchEditText.showKeyboard();
    }

    @Override
    public void onTextChanged2(String query) {
        // Stored first, so pages created later and a rebuilt article page see the same text.
        searchManager.setSearchText(query);

        SearchPage page = pagerAdapter.getPage(viewPager.getCurrentItem());
        // Only pages that report type 0 react to each change of text; ArticleSearchView reports 1
        // and waits for a submit.
        if (page!=null && page.getType() == 0) {
            page.onQuerySubmitted(searchEditText.getText());
        }
    }

    @Override
    public void onSubmit(String query) {
        submitSearch(query);
    }

    private void submitSearch(String query) {
        // When there is no current page nothing happens, not even the empty-text toast.
        SearchPage page = pagerAdapter.getPage(viewPager.getCurrentItem());
        if (page!=null) {
            if (!TextUtils.isEmpty(query)) {
                // The field's own text is sent, not the argument; onSuggestionSelected fills the
                // field first, so the two match there.
                page.onQueryChanged(searchEditText.getText());
                searchEditText.hideKeyboard();
            } else {
                Toast.makeText(coreActivity, R.string.search_err_text_empty, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean hasBackNavigation() {
        return true;
    }

    @Override
    public void onSuggestionSelected(String suggestionText) {
        // Filling the field first keeps it in step with the query that the page searches.
        searchEditText.setText(suggestionText);
        submitSearch(suggestionText);
    }

    @Override
    public void onNewSearch() {
        searchEditText.setText("");
    }

    @Override
    public void onTitleSelected(KCTitle kcTitle) {
        // Titles without categories are ignored; otherwise the first category is passed to the
        // kiosk screen together with the title.
        if (coreActivity != null && kcTitle.getCategories()!=null) {
            searchEditText.hideKeyboard();
            coreActivity.showFragment(KioskTitlesFragment.newInstance((KCCategory) kcTitle.getCategories().first(), kcTitle),
                    "SEARCH_FRAGMENT_TAG");

            // One analytics event is sent for each opened title, carrying its mid under
            // "titleMid".
            Map<String,Object> map = new HashMap<>(1);
            map.put("titleMid", kcTitle.getMid());
            coreActivity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.SEARCH_TITLE_ON_CLICK_TITLE, map));
        }
    }
}
