/*
 * UI tests of the running app's search screen: article search with paging and filters, empty and
 * misspelled queries, and opening a title or an article from the results. Before each test the app
 * starts and the search fragment is opened with the toolbar's end-aligned image button; after each
 * test the app is closed. The helpers act as a user would, picking the articles tab, typing,
 * pressing the keyboard's search key and ticking filters behind the floating button, and call
 * app.settle so pending work finishes. Checks compare the hits SearchManager holds with the
 * search.search calls KioskServer recorded, including their page numbers and filters.
 */
package com.evdarix.mlks.module.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import com.evdarix.app.AppLauncher;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResult;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.ui.search.SearchFragment;
import com.evdarix.mlks.core.ui.search.manager.SearchManager;
import com.evdarix.mlks.module.kiosk.KioskTitlesFragment;
import com.evdarix.stubs.server.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The search screen from the running app, opened with the toolbar's search button, against the
 * backend stand-in's sample articles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {

    /**
     * Set in openSearch before each test and closed in close after it.
     */
    private App app;

    @Before
    public void openSearch() throws Exception {
        app = new App().start(null);
        tapSearchButton();
    }

    /** Taps the search button at the end of the toolbar. */
    private void tapSearchButton() throws Exception {
        Toolbar toolbar = app.activity.findViewById(R.id.toolbar);
        // Every end-gravity ImageButton of the toolbar is checked for being shown and clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((Toolbar.LayoutParams) child.getLayoutParams()).gravity == Gravity.END) {
                assertTrue(child.isShown());
                child.performClick();
            }
        }
        // Settling first lets the fragment transaction finish before the main container is
        // checked.
        app.settle();
        assertTrue(app.activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container) instanceof SearchFragment);
    }

    @After
    public void close() {
        app.close();
    }

    /** Shows the articles tab, types the query and presses the keyboard's search key. */
    private void searchArticles(String query) throws Exception {
        ((TabLayout) app.activity.findViewById(R.id.tablayout)).getTabAt(1).select();
        // The articles tab is selected first, so the query goes to article search.
        EditText field = app.activity.findViewById(R.id.editTextSearch);
        field.setText(query);
        // Calling onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key without
        // sending a key event.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
    }

    /** Opens the filters with the floating button, ticks the one with the label and goes back to the results. */
    private void filter(String label) throws Exception {
        // Going back from the filters to the results makes the list search again with the ticked
        // filter.
        app.activity.findViewById(R.id.floatingButton).performClick();
        app.settle();
        app.tap(label);
        app.activity.onBackPressed();
        app.settle();
    }

    private static List<Map<String, Object>> searches() throws Exception {
        return KioskServer.recorded("search.search");
    }

    private static Map<String, Object> lastSearch() throws Exception {
        // The most recent search.search call; it throws when no search has been recorded.
        return searches().get(searches().size() - 1);
    }

    /**
     * Each hit is written as issue mid and article mid joined by a slash, so a whole result list
     * compares as one string, for example "[I-TECH-0601/a2, I-COURIER-0501/a2]".
     */
    private static List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (SearchResult result : SearchManager.getInstance().getResults()) {
            hits.add(result.getIssueMid() + "/" + result.getMid());
        }
        return hits;
    }

    @Test
    public void aWordListsItsArticlesPageByPageAndTheFiltersNarrowThem() throws Exception {
        searchArticles("week");

        // the Tech Monthly issue is unknown and paid: the app's billing manager prices it
        assertEquals("[I-TECH-0601/a2, I-COURIER-0501/a2]", hits().toString());
        assertNotNull(app.find("Five phones tested"));
        // scrolled to its end, the list asks for the next page
        ((RecyclerView) app.activity.findViewById(R.id.recyclerViewArticles)).scrollToPosition(2);
        app.settle();
        // Scrolling to position 2 reaches the end of the list, so the last recorded call is
        // expected to ask for page 2.
        assertEquals(2, ((Number) lastSearch().get("page")).intValue());

        filter("Daily Courier");
        assertEquals("[I-COURIER-0501/a2]", hits().toString());
        // The title filter is sent as the first entry of the call's filters, with the value
        // T-COURIER.
        assertEquals("T-COURIER", ((Map<?, ?>) ((List<?>) lastSearch().get("filters")).get(0)).get("value"));
        assertNotNull(app.find("A dry and windy week"));

        // the sample issues are older than a week
        filter(app.activity.getString(R.string.search_filter_date_1_week));
        assertNotNull(app.find(app.activity.getString(R.string.search_no_results, "week")));
        assertFalse(app.activity.findViewById(R.id.recyclerViewArticles).isShown());
        // its first page (and the next page of the list shown before), no endless paging
        List<Object> pages = new ArrayList<>();
        // Only calls carrying a date filter are counted; allowing the first page plus at most one
        // more shows the empty result does not keep asking for pages.
        for (Map<String, Object> call : searches()) {
            if (call.get("date") != null) {
                pages.add(((Number) call.get("page")).intValue());
            }
        }
        // The page count is the failure message, so a failing run shows how many pages were asked
        // for.
        assertTrue(pages.size() + " pages", pages.contains(1) && pages.size() <= 2);
    }

    @Test
    public void theListBuiltAgainAfterTheFiltersPagesOnFromItsLastPage() throws Exception {
        // ten more articles with the word: two pages of results
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> articles = (List<Map<String, Object>>) ((List<Map<String, Object>>) KioskServer.catalog().get("issues")).get(0).get("articles");
        // The original article count is kept so the finally block removes exactly the ten articles
        // added here.
        int given = articles.size();
        // Each added article has "week" in its title and text; with the two sample hits that makes
        // 12 results, enough for two pages.
        for (int i = 0; i < 10; i++) {
            Map<String, Object> article = new HashMap<>();
            article.put("name", "w" + i);
            article.put("page", 1);
            article.put("title", "Week " + i);
            article.put("text", "A week at sea.");
            articles.add(article);
        }
        try {
            searchArticles("week");
            ((RecyclerView) app.activity.findViewById(R.id.recyclerViewArticles)).scrollToPosition(10);
            app.settle();
            // All 12 hits are held after the scroll has loaded the second page.
            assertEquals(12, hits().size());

            // the filters opened and closed without a change
            app.activity.findViewById(R.id.floatingButton).performClick();
            app.settle();
            app.activity.onBackPressed();
            app.settle();
            ((RecyclerView) app.activity.findViewById(R.id.recyclerViewArticles)).scrollToPosition(12);
            // After the filters were opened and closed with no change, the next scroll asks for
            // page 3, not page 1 again, and the hit count stays at 12 with no duplicates.
            app.settle();
            assertEquals(3, ((Number) lastSearch().get("page")).intValue());
            assertEquals(12, hits().size());
        } finally {
            // Clearing the sublist from the saved count removes the added articles from the shared
            // catalogue.
            articles.subList(given, articles.size()).clear();
        }
    }

    @Test
    public void anEmptyQueryIsRefusedAndAMisspelledOneOffersSuggestionsThatSearch() throws Exception {
        // An empty query is expected to show the empty-text toast and to send no search.
        searchArticles("");

        assertEquals(app.activity.getString(R.string.search_err_text_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(searches().isEmpty());

        // The misspelled query returns no hits; the test then taps the suggestion "week", which is
        // expected to search that word.
        searchArticles("wek");
        assertTrue(hits().isEmpty());
        assertNotNull(app.find(app.activity.getString(R.string.search_no_results, "wek")));
        app.tap("week");
        assertEquals("week", lastSearch().get("search_text"));
        assertEquals("[I-TECH-0601/a2, I-COURIER-0501/a2]", hits().toString());
    }

    @Test
    public void aTitleOpensItsKioskPageAndAnArticleOpensItsIssueAtTheArticle() throws Exception {
        EditText field = app.activity.findViewById(R.id.editTextSearch);
        // the titles tab answers the text as typed
        field.setText("qq");
        // Settling after typing is enough here; no search key is pressed.
        app.settle();
        assertNotNull(app.find(app.activity.getString(R.string.search_no_results, "qq")));
        field.setText("dai");
        app.settle();
        // "dai" is expected to leave exactly one title in the titles list.
        assertEquals(1, ((RecyclerView) app.activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        app.tap("Daily Courier");
        // Tapping the title replaces search with that title's kiosk page in the main container.
        assertTrue(app.activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container) instanceof KioskTitlesFragment);

        // Search is opened again before the article half of the test.
        tapSearchButton();
        searchArticles("week");
        // the first tap downloads the issue, the next one opens it at the article
        app.tap("A dry and windy week");
        // This settle waits until the issue's release reaches AVAILABLE.
        app.settle("I-COURIER-0501", KCIssueRelease.Status.AVAILABLE);
        // The first tap only downloads, so no activity has been started yet.
        assertNull(shadowOf(app.activity).peekNextStartedActivity());
        app.tap("A dry and windy week");
        AppLauncher.settle(app.activity, () -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent reader = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The reader intent names the tapped article by its mid.
        assertEquals("a2", reader.getStringExtra("target_article_mid"));
        // the reader opens on the article's page, the second
        ActivityController<PdfReaderActivity> opened = Robolectric.buildActivity(PdfReaderActivity.class, reader).setup();
        // The reader is built from the captured intent, and the test waits until it shows the
        // article.
        AppLauncher.settle(app.activity, () -> opened.get().isArticleShown());
        // The page index is zero-based, so 1 is the second page.
        assertEquals(1, opened.get().getReaderView().getCurrentPageIndex());
        opened.pause().stop().destroy();
        // The activity is torn down and the current reader is closed, so no reader stays open
        // after this test.
        PdfReader.getCurrentReader().close();
    }
}
