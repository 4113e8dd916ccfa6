package com.evdarix.mlks.core.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evdarix.app.AppLauncher;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResult;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.search.manager.SearchManager;
import com.evdarix.mlks.module.kiosk.KioskTitlesFragment;
import com.evdarix.stubs.server.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The search screen from the running app (as the toolbar's search button opens it), against the
 * backend stand-in's sample articles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {

    private ActivityController<? extends Activity> controller;
    private BaseKioskActivity activity;

    @Before
    public void openSearch() throws Exception {
        KioskServer.start();
        KioskServer.reset();
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        controller = AppLauncher.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        activity = (BaseKioskActivity) controller.get();
        AppLauncher.settle(activity, () -> RealmManager.getRealm().where(KCIssue.class).count() > 0);
        tap(activity.getString(R.string.tutorial_button_skip));
        activity.pushFragment(new SearchFragment());
        AppLauncher.settle(activity, 0, null);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void tap(String text) throws Exception {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue(text + " not in " + AppLauncher.visibleTexts(activity), view != null);
        view.performClick();
        AppLauncher.settle(activity, 0, null);
    }

    /** The shown view with the text, or the shown row that holds it. */
    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found.isClickable() || !(view.getParent() instanceof RecyclerView) ? found : view;
                }
            }
        }
        return null;
    }

    /** Shows the articles tab, types the query and presses the keyboard's search key. */
    private void searchArticles(String query) throws Exception {
        ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(1).select();
        EditText field = activity.findViewById(R.id.editTextSearch);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppLauncher.settle(activity, 0, null);
    }

    /** Opens the filters with the floating button, ticks the one with the label and goes back to the results. */
    private void filter(String label) throws Exception {
        activity.findViewById(R.id.floatingButton).performClick();
        AppLauncher.settle(activity, 0, null);
        tap(label);
        activity.onBackPressed();
        AppLauncher.settle(activity, 0, null);
    }

    private static Map<String, Object> lastSearch() throws Exception {
        List<Map<String, Object>> calls = KioskServer.recorded("search.search");
        return calls.get(calls.size() - 1);
    }

    private static List<String> hits() {
        List<String> mids = new ArrayList<>();
        for (SearchResult result : SearchManager.getInstance().getResults()) {
            mids.add(result.getIssueMid() + "/" + result.getMid());
        }
        return mids;
    }

    @Test
    public void aWordListsItsArticlesPageByPageAndTheFiltersNarrowThem() throws Exception {
        searchArticles("week");

        // the Tech Monthly issue was unknown and is paid: stored with its price from the store
        assertEquals("[I-TECH-0601/a2, I-COURIER-0501/a2]", hits().toString());
        assertTrue(AppLauncher.visibleTexts(activity).contains("Five phones tested"));
        // scrolled to the end, the list asks for the next page
        ((RecyclerView) activity.findViewById(R.id.recyclerViewArticles)).scrollToPosition(2);
        AppLauncher.settle(activity, 0, null);
        assertEquals(2, ((Number) lastSearch().get("page")).intValue());

        filter("Daily Courier");
        assertEquals("[I-COURIER-0501/a2]", hits().toString());
        assertEquals("T-COURIER", ((Map<?, ?>) ((List<?>) lastSearch().get("filters")).get(0)).get("value"));
        assertTrue(AppLauncher.visibleTexts(activity).contains("A dry and windy week"));

        // the sample issues are older than a week
        filter(activity.getString(R.string.search_filter_date_1_week));
        // one search from its first page (and the next page of the shown list), no endless paging
        List<Object> pages = new ArrayList<>();
        for (Map<String, Object> call : KioskServer.recorded("search.search")) {
            if (call.get("date") != null) {
                pages.add(((Number) call.get("page")).intValue());
            }
        }
        assertTrue(pages.size() + " pages", pages.contains(1) && pages.size() <= 2);
        assertTrue(AppLauncher.visibleTexts(activity).contains(activity.getString(R.string.search_no_results, "week")));
        assertFalse(activity.findViewById(R.id.recyclerViewArticles).isShown());
    }

    @Test
    public void anEmptyQueryIsRefusedAndAMisspelledOneOffersSuggestionsThatSearch() throws Exception {
        searchArticles("");

        assertEquals(activity.getString(R.string.search_err_text_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(KioskServer.recorded("search.search").isEmpty());

        searchArticles("wek");
        assertTrue(hits().isEmpty());
        assertTrue(AppLauncher.visibleTexts(activity).contains(activity.getString(R.string.search_no_results, "wek")));
        tap("week");
        assertEquals("week", lastSearch().get("search_text"));
        assertEquals("[I-TECH-0601/a2, I-COURIER-0501/a2]", hits().toString());
    }

    @Test
    public void aTitleOpensItsKioskPageAndAnArticleOpensItsIssueAtTheArticle() throws Exception {
        EditText field = activity.findViewById(R.id.editTextSearch);
        field.setText("dai");
        AppLauncher.settle(activity, 0, null);
        RecyclerView titles = activity.findViewById(R.id.recyclerView);
        assertEquals(1, titles.getAdapter().getItemCount());
        tap("Daily Courier");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container) instanceof KioskTitlesFragment);
        // a new search, from the toolbar's button
        activity.pushFragment(new SearchFragment());
        AppLauncher.settle(activity, 0, null);
        searchArticles("week");
        // the first tap downloads the issue, the next one opens it at the article
        tap("A dry and windy week");
        KCIssue issue = RealmManager.getRealm().where(KCIssue.class).equalTo("mid", "I-COURIER-0501").findFirst();
        AppLauncher.settle(activity, () -> KCIssueRelease.getStatus(KCIssue.getDefaultRelease(activity.getPurchaseManager(), issue)) == KCIssueRelease.Status.AVAILABLE);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        tap("A dry and windy week");
        AppLauncher.settle(activity, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("a2", reader.getStringExtra("target_article_mid"));
        PdfReader.getCurrentReader().close();
    }
}
