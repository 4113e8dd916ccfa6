/*
 * UI tests of the press review module in the app started from its launcher: the drawer entry,
 * section and article deep links, recreation of the activity, and the sign-in offer for an article
 * without reading rights. Before each test KioskServer is started and reset and the app's external
 * files directory is marked mounted. start then launches the app and waits until Realm holds the
 * three press review articles, and deep links reach the same activity as new intents. Checks look
 * at the fragment in the main container, the visible texts and the intents started for result. The
 * activity is paused, stopped and destroyed after each test.
 */
package com.evdarix.mlks.module.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.evdarix.app.AppLauncher;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.account.AccountFragment;
import com.evdarix.mlks.module.review.article.ReviewArticleFragment;
import com.evdarix.mlks.module.review.article.ReviewPagerFragment;
import com.evdarix.stubs.server.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class PressReviewTest {

    /**
     * The controller is kept so tests can send new intents and recreate the activity; it stays
     * null when a test ends before start, which the after method checks.
     */
    private ActivityController<? extends Activity> app;

    @Before
    public void server() throws Exception {
        // The server is reset before every test, after start.
        KioskServer.start();
        KioskServer.reset();
        // the app's external files directory is mounted, as on a device
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
    }

    @After
    public void destroy() {
        if (app != null) {
            app.pause().stop().destroy();
        }
    }

    /**
     * The app from its launcher, once the refresh has brought the press review (3 articles).
     */
    private BaseKioskActivity start() throws Exception {
        // A MAIN intent with the LAUNCHER category starts the app as a launcher tap would.
        app = AppLauncher.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        BaseKioskActivity activity = (BaseKioskActivity) app.get();
        // The first wait ends when the refresh has stored the three press review articles; the
        // second lets the screen settle with no condition.
        AppLauncher.settle(activity, () -> RealmManager.getRealm().where(RealmPressReviewArticle.class).count() == 3);
        AppLauncher.settle(activity, 0, null);
        return activity;
    }

    /**
     * A deep link brought to the running app (singleTop), whose store holds the press review.
     */
    private BaseKioskActivity link(BaseKioskActivity activity, String link) throws Exception {
        // newIntent hands the link to the running activity instead of starting another one.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evdarix+dailynews://press-review/" + link)));
        AppLauncher.settle(activity, 0, null);
        return activity;
    }

    private static Fragment shown(BaseKioskActivity activity) {
        // The fragment in the main container is the screen the user sees.
        return activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container);
    }

    @Test
    public void theDrawerEntryListsTheSectionsAndTheirActiveArticlesAndOpensAnArticle() throws Exception {
        BaseKioskActivity activity = start();
        AppLauncher.openDrawer(activity);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view_left)).getMenu();
        // The drawer item is found at the index of the module's label in the drawer entries, which
        // requires the menu to keep that same order.
        MenuItem entry = menu.getItem(AppLauncher.drawerEntries(activity).indexOf(activity.getString(R.string.module_item_review)));
        assertTrue(entry.isVisible());
        // performIdentifierAction acts as a tap on the entry.
        menu.performIdentifierAction(entry.getItemId(), 0);
        AppLauncher.settle(activity, 0, null);

        PressReviewFragment review = (PressReviewFragment) shown(activity);
        // The section titles are read straight from the pager adapter field.
        assertEquals("Politics", review.pagerAdapter.getPageTitle(0));
        assertEquals("Culture", review.pagerAdapter.getPageTitle(1));
        List<String> texts = AppLauncher.visibleTexts(activity);
        assertTrue(texts.containsAll(Arrays.asList("Harbour bridge reopens", "A novel about lighthouses")));
        // PR-2 is active but its hideBefore/hideAfter window is over.
        assertFalse(texts.contains("Campaign opens with the school debate"));

        // The pager makes the page it shows (Politics) first.
        RecyclerView politics = review.viewPager.findViewById(R.id.recyclerView);
        // Politics holds a single article because PR-2 is outside its display window.
        assertEquals(1, politics.getAdapter().getItemCount());
        // Tapping the cover is expected to open the article pager titled with the section's name.
        politics.getChildAt(0).findViewById(R.id.reviewCover).performClick();
        AppLauncher.settle(activity, 0, null);

        assertTrue(shown(activity) instanceof ReviewPagerFragment);
        assertEquals("Politics", activity.getTitle());
        texts = AppLauncher.visibleTexts(activity);
        assertTrue(texts.containsAll(Arrays.asList("Harbour bridge reopens", "Courier desk", "Eight months of repairs end on Tuesday.")));

        // The section's articles change while the pager shows them: its page follows.
        Realm realm = RealmManager.getRealm();
        // PR-1 is made inactive and PR-2 loses its hideAfter limit in one transaction; the open
        // page is expected to show PR-2 and drop PR-1 without being reopened.
        realm.beginTransaction();
        realm.where(RealmPressReviewArticle.class).equalTo("mid", "PR-1").findFirst().setActive(false);
        realm.where(RealmPressReviewArticle.class).equalTo("mid", "PR-2").findFirst().setHideAfter(null);
        realm.commitTransaction();
        AppLauncher.settle(activity, 0, null);
        texts = AppLauncher.visibleTexts(activity);
        assertTrue(texts.contains("Campaign opens with the school debate"));
        assertFalse(texts.contains("Harbour bridge reopens"));

        // The app comes back when it is recreated on the pager.
        app.recreate();
        // After recreate the controller holds a new activity instance, so it is read again.
        activity = (BaseKioskActivity) app.get();
        AppLauncher.settle(activity, 0, null);
        // The tagged root fragment being resumed shows the screen was rebuilt.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ROOT_FRAGMENT_TAG").isResumed());
    }

    @Test
    public void aSectionLinkOpensThePressReviewAtThatSectionAndAnUnknownSectionOpensNothing() throws Exception {
        // The Culture section link is expected to select page 1 of the pager.
        BaseKioskActivity activity = link(start(), "section/SEC-CULTURE");

        PressReviewFragment review = (PressReviewFragment) shown(activity);
        assertEquals(1, review.viewPager.getCurrentItem());
        // An unknown section id and a link with no id are both expected to keep the same fragment
        // instance on screen.
        link(activity, "section/SEC-NONE");
        assertSame(review, shown(activity));
        link(activity, "section");
        assertSame(review, shown(activity));
    }

    @Test
    public void theAppComesBackWhenItIsRecreatedOnThePressReview() throws Exception {
        link(start(), "section/SEC-CULTURE");

        // the press review is made again from its saved state
        app.recreate();
        BaseKioskActivity activity = (BaseKioskActivity) app.get();
        AppLauncher.settle(activity, 0, null);

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ROOT_FRAGMENT_TAG").isResumed());
    }

    @Test
    public void anArticleLinkOpensItsIssueInTheReaderAtTheArticleAndSoDoesItsActionOnceDownloaded() throws Exception {
        // The article link first shows the article's own screen with its title and text.
        BaseKioskActivity activity = link(start(), "article/PR-1");
        assertTrue(shown(activity) instanceof ReviewArticleFragment);
        assertTrue(AppLauncher.visibleTexts(activity).containsAll(Arrays.asList("Harbour bridge reopens", "Eight months of repairs end on Tuesday.")));

        // Not downloaded yet: the link downloads the free issue, then the reader opens at the article.
        AppLauncher.settle(activity, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The reader is expected to open at article a1 with target_page 1.
        assertReaderAt(activity, "a1", 1);
        // The download left the issue's release AVAILABLE.
        assertEquals(KCIssueRelease.Status.AVAILABLE, KCIssueRelease.getStatus(RealmManager.getRealm().where(KCIssueRelease.class)
                .equalTo("parentIssue.mid", "I-COURIER-0501").findFirst()));

        // Downloaded: once the reader is left, the action opens it at once, and so does the link.
        PdfReader.getCurrentReader().close();
        // With the issue downloaded, the main action is expected to open the reader again at the
        // same article and page.
        shown(activity).getView().findViewById(R.id.buttonMainAction).performClick();
        AppLauncher.settle(activity, 0, null);
        assertReaderAt(activity, "a1", 1);
        PdfReader.getCurrentReader().close();
        // Through the link, the reader intent is expected to carry target_page -1 rather than 1.
        link(activity, "article/PR-1");
        assertReaderAt(activity, "a1", -1);
    }

    @Test
    public void signedOutAnArticleOfAnIssueWithoutRightOffersTheSignIn() throws Exception {
        // PR-3's issue gives no reading right when signed out, so the account screen is expected
        // and no reader starts.
        BaseKioskActivity activity = link(start(), "article/PR-3");

        assertTrue(shown(activity) instanceof AccountFragment);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private static void assertReaderAt(BaseKioskActivity activity, String articleMid, int page) {
        // Each call takes the next intent started for result from the queue; a missing target_page
        // reads as 0.
        Intent reader = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(articleMid, reader.getStringExtra("target_article_mid"));
        assertEquals(page, reader.getIntExtra("target_page", 0));
    }
}
