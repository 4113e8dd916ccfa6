/*
 * Robolectric tests of the kiosk screens on a fixed phone-sized screen, run against KioskServer.
 * Every test calls launch, which starts the app from its icon, waits for the catalog and dismisses
 * the tutorial; open then sends deep links to that same activity, and tap clicks the view around a
 * shown text. The reader tests download the free issue, tap Read and build the PdfReaderActivity
 * from the intent the kiosk started, keeping it in reader. The fields app, activity and reader are
 * shared with end, which unregisters the billing store, closes the reader and the app, then waits
 * until no task beyond the earlier snapshot remains.
 */
package com.evdarix.mlks.module.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingStore;
import com.evdarix.app.AppLauncher;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.pager.PdfPagerView;
import com.evdarix.lib.pdfreader.ui.slideshow.DocumentPager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.issue.IssueCardView;
import com.evdarix.mlks.core.ui.issue.IssueCoverView;
import com.evdarix.mlks.core.ui.issue.IssueStatusView2;
import com.evdarix.mlks.core.ui.selection.SelectableItem;
import com.evdarix.mlks.module.kiosk.catalog.KioskCatalogFragment;
import com.evdarix.mlks.module.kiosk.title.TitleFragment2;
import com.evdarix.stubs.server.KioskServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The kiosk screens as the user drives them in the app started from its manifest, against the
 * backend stand-in: catalog, title pages, issue page, summary, and the buy, download, read and
 * delete actions with the messages the kiosk activity shows for their results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class KioskScreensTest {

    /**
     * The tasks running before this test, so end can wait out only the ones the test started.
     */
    private List<Task> earlier;
    private ActivityController<? extends Activity> app;
    private BaseKioskActivity activity;
    /**
     * Null unless read ran; end destroys it only then.
     */
    private ActivityController<PdfReaderActivity> reader;

    @Before
    public void server() throws Exception {
        // Taken before the new process, so tasks left from it are awaited in end.
        earlier = Task.getAllTasks();
        // each test is a new process of the app
        AppLauncher.newProcess();
        KioskServer.start();
        KioskServer.reset();
        // external storage is mounted, as on a device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The second call also marks the app's external files directory as mounted, not only the
        // default storage.
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
    }

    @After
    public void end() throws Exception {
        // Unregisters even when the test registered no store.
        IInAppBillingService.Binding.register(null);
        if (reader != null) {
            reader.pause().stop().destroy();
        }
        // PdfReader keeps a static current reader; closing it keeps it from leaking into the next
        // test.
        if (PdfReader.getCurrentReader() != null) {
            PdfReader.getCurrentReader().close();
        }
        app.pause().stop().destroy();
        // Only after the app is destroyed does this wait for every running task to be among those
        // seen before the test.
        AppLauncher.settle(activity, () -> earlier.containsAll(Task.getAllTasks()));
    }

    /** The app from its launcher icon, once the kiosk is in, its first-start tutorial dismissed. */
    private void launch() throws Exception {
        app = AppLauncher.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        activity = (BaseKioskActivity) app.get();
        // The issue appears in Realm once the catalog has synced; the back press then closes the
        // first-start tutorial.
        AppLauncher.settle(activity, () -> issue("I-TECH-0601") != null);
        activity.onBackPressed();
        settle();
    }

    private void settle() throws Exception {
        // Every step in this class settles with the same arguments.
        AppLauncher.settle(activity, 300, null);
    }

    private void open(String link) throws Exception {
        // newIntent delivers the link to the running activity instead of building a new one, so
        // the back stack and fields stay.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evdarix+dailynews://" + link)));
        settle();
    }

    private List<String> texts() {
        return AppLauncher.visibleTexts(activity);
    }

    private static <T extends View> List<T> shown(View view, Class<T> type, List<T> found) {
        if (view.isShown() && type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // Unlike ScreenTest.views, hidden groups are still walked, but isShown on each child
        // filters out their contents.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private <T extends View> List<T> shown(Class<T> type) {
        return shown(activity.getWindow().getDecorView(), type, new ArrayList<T>());
    }

    /** Taps the shown text (the first one), that is the view around it that takes the tap. */
    private void tap(String text) throws Exception {
        for (TextView view : shown(TextView.class)) {
            // Compares plain strings with equals, so a styled text is matched by its characters.
            if (view.getText().toString().equals(text)) {
                View target = view;
                // Climbs from the text to the first ancestor with a click listener; a text with
                // none ends in a cast or null pointer exception instead of the AssertionError
                // below.
                while (!target.hasOnClickListeners()) {
                    target = (View) target.getParent();
                }
                target.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + texts());
    }

    private void pickInDialog(int item) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        settle();
    }

    private static KCIssue issue(String mid) {
        // The first Realm issue with that mid, or null while the catalog has not brought it.
        return RealmManager.getRealm().where(KCIssue.class).equalTo("mid", mid).findFirst();
    }

    private KCIssueRelease release(String mid) {
        return KCIssue.getDefaultRelease(activity.getPurchaseManager(), issue(mid));
    }

    /** The free issue from its page: Download, then Read once it is installed. */
    private void download() throws Exception {
        // I-COURIER-0501 is the free issue; its downloadable status label is the button that
        // starts the download.
        open("catalog/issue/I-COURIER-0501");
        tap(activity.getString(R.string.ks_core_issue_status_downloadable));
        AppLauncher.settle(activity, () -> KCIssueRelease.getStatus(release("I-COURIER-0501")) == KCIssueRelease.Status.AVAILABLE);
        // One more settle lets the page turn its button into Read after the status reaches
        // AVAILABLE.
        settle();
    }

    /** The downloaded free issue read from its page: the reader the kiosk starts, once it shows the first page. */
    private PdfReaderActivity read() throws Exception {
        download();
        tap(activity.getString(R.string.ks_core_issue_status_read));
        // The kiosk starts the reader for a result; peeking leaves the intent so the next line can
        // take it.
        AppLauncher.settle(activity, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        reader = Robolectric.buildActivity(PdfReaderActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        // onPage needs the pager shown and its zoom view present, so the test waits for all three.
        AppLauncher.settle(activity, () -> reader.get().reader.isReady() && pager() != null && pager().getCurrentZoomView() != null);
        return reader.get();
    }

    private PdfPagerView pager() {
        List<PdfPagerView> pagers = shown(reader.get().getWindow().getDecorView(), PdfPagerView.class, new ArrayList<PdfPagerView>());
        // Null while the reader shows no pager.
        return pagers.isEmpty() ? null : pagers.get(0);
    }

    /** The point of the shown page at the fractions of its width and height, in the reader view. */
    private PointF onPage(float x, float y) {
        RectF page = pager().getCurrentZoomView().getDisplayRect();
        // Turns fractions into view coordinates: a page drawn at left 20 and 400 wide gives x 20 +
        // 400 × 0.5 = 220 for the fraction 0.5.
        return new PointF(page.left + page.width() * x, page.top + page.height() * y);
    }

    // Catalog and title pages

    @Test
    public void theCatalogListsTheCategoriesWithTheirTitlesAndATitleOpensItsIssues() throws Exception {
        launch();
        // the catalog is the home of brands that sign in first; this brand's home has the titles of its first category
        activity.replaceFragment(new KioskCatalogFragment());
        settle();

        // The order is the title bar, then each category heading with its See all and its titles;
        // Weekend Review is listed in both categories.
        assertEquals(Arrays.asList("[title] Kiosk", "Kiosk", "News", "See all", "Daily Courier", "Weekend Review",
                "Magazines", "See all", "Weekend Review", "Tech Monthly"), texts());
        tap("Daily Courier");
        // A title opens on a page named after its category.
        assertEquals("News", activity.getTitle().toString());
        assertTrue(texts().containsAll(Arrays.asList("Daily Courier", "Weekend Review", "Thursday, May 2, 2024")));
        List<String> covers = new ArrayList<>();
        for (IssueStatusView2 cover : shown(IssueStatusView2.class)) {
            covers.add(cover.getIssue().getMid());
        }
        assertTrue(covers.toString(), covers.contains("I-COURIER-0501"));

        activity.onBackPressed();
        settle();
        // tap takes the first See all, the one for News, which lists only that category's titles.
        tap("See all");
        assertEquals("News", activity.getTitle().toString());
        assertTrue(texts().containsAll(Arrays.asList("Daily Courier", "Weekend Review")));
        assertFalse(texts().contains("Tech Monthly"));
    }

    @Test
    public void theVersionPickerSwitchesTheTitleToAnotherEdition() throws Exception {
        launch();
        // the home pages the first category's titles as soon as they are in
        AppLauncher.settle(activity, () -> texts().contains("National edition"));

        tap("National edition");
        assertEquals(Arrays.asList("[dialog] Choose an edition", "[dialog] National edition", "[dialog] South edition",
                "[dialog] Cancel"), texts().subList(texts().indexOf("[dialog] Choose an edition"), texts().size()));
        // Index 1 is the second edition in the list, South edition.
        pickInDialog(1);

        assertTrue(texts().contains("South edition"));
        // The title's card now carries the South edition's issue.
        assertEquals("I-COURIER-SOUTH-0502", shown(IssueCardView.class).get(0).getIssue().getMid());
    }

    @Test
    public void theTabLessTitlePageShowsTheFrontIssueAndSwitchesIssueAndEdition() throws Exception {
        launch();
        // the title page of brands that hide the title tabs
        activity.pushFragment(TitleFragment2.newInstance(issue("I-COURIER-0502").getParentVersion().getParentTitle()));
        settle();

        // A gone progress bar shows the page finished loading.
        assertEquals(View.GONE, activity.findViewById(R.id.progressLoading).getVisibility());
        assertTrue(texts().containsAll(Arrays.asList("Daily Courier", "May 2, 2024", "National edition", "All issues", "May 1, 2024")));

        tap("National edition");
        pickInDialog(1);
        assertTrue(texts().containsAll(Arrays.asList("South edition", "May 2, 2024")));
        // The South edition has no older issue, so the National edition's older date leaves the
        // page.
        assertFalse(texts().contains("May 1, 2024"));
        assertEquals(View.GONE, activity.findViewById(R.id.progressLoading).getVisibility());

        tap("South edition");
        // Index 0 picks National edition again, which brings back its list of other issues.
        pickInDialog(0);
        RecyclerView others = activity.findViewById(R.id.recyclerOtherIssues);
        // The first other issue's image opens that issue as the front one, free and downloadable.
        others.getChildAt(0).findViewById(R.id.image).performClick();
        settle();
        assertTrue(texts().containsAll(Arrays.asList("May 1, 2024", activity.getString(R.string.ks_core_issue_status_downloadable))));
        assertEquals(View.GONE, activity.findViewById(R.id.progressLoading).getVisibility());
    }

    // Issue page and its actions

    @Test
    public void aFreeIssueDownloadsShowsReadyAndOpensInTheReaderFromTheKiosk() throws Exception {
        launch();
        download();
        assertTrue(texts().contains(activity.getString(R.string.ks_core_issue_status_read)));

        activity.onBackPressed();
        // Waits for the covers to be shown again after leaving the issue page.
        AppLauncher.settle(activity, () -> !shown(IssueStatusView2.class).isEmpty());
        for (IssueStatusView2 cover : shown(IssueStatusView2.class)) {
            if (cover.getIssue().getMid().equals("I-COURIER-0501")) {
                cover.performClick();
            }
        }
        AppLauncher.settle(activity, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The reader gets the installed release's content path as its content_path extra.
        assertEquals(release("I-COURIER-0501").getContentPath(), reader.getStringExtra("content_path"));
    }

    @Test
    public void aLongPressOnAnArticleBoxOfTheReaderOpensTheArticle() throws Exception {
        launch();
        PdfReaderActivity opened = read();
        View screen = opened.getWindow().getDecorView();
        // A screen-sized bitmap, so the whole reader can be drawn into it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));

        // held on the box of a1: the page draws the growing ripple, which opens the article once full
        PointF box = onPage(0.5f, 0.26f);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the press is still held when the wait begins.
        opened.getReaderView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, box.x, box.y, 0));
        AppLauncher.settle(activity, () -> {
            // Drawing on every check lets the ripple grow until it opens the article.
            screen.draw(canvas);
            return opened.isArticleShown();
        });
        assertTrue(opened.isArticleShown());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSlideshowBoxOfTheReaderShowsItsPicture() throws Exception {
        launch();
        PdfReaderActivity opened = read();

        PointF box = onPage(0.33f, 0.6f);
        long now = SystemClock.uptimeMillis();
        opened.getReaderView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, box.x, box.y, 0));
        // Down and up at the same instant and point make a tap on the slideshow box.
        opened.getReaderView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, box.x, box.y, 0));
        settle();

        DocumentPager slideshow = shown(opened.getWindow().getDecorView(), DocumentPager.class, new ArrayList<DocumentPager>()).get(0);
        // The slideshow has been laid out with a real size.
        assertTrue(slideshow.getWidth() > 0 && slideshow.getHeight() > 0);
        ImageView picture = shown(slideshow, ImageView.class, new ArrayList<ImageView>()).get(0);
        // the release's picture, 40 by 30
        assertEquals(40, picture.getDrawable().getIntrinsicWidth());
        assertEquals(30, picture.getDrawable().getIntrinsicHeight());
        List<String> texts = new ArrayList<>();
        for (TextView text : shown(slideshow, TextView.class, new ArrayList<TextView>())) {
            texts.add(text.getText().toString());
        }
        // The slides' captions, in order.
        assertEquals(Arrays.asList("The harbour bridge", "The bridge at dawn"), texts);
    }

    @Test
    public void aPaidIssueWithTheStoreAnsweringUnpaidShowsThePurchaseFailedMessage() throws Exception {
        IInAppBillingService.Binding.register(new InAppBillingStore(RuntimeEnvironment.getApplication(), null)
                .addProduct("com.evdarix.courier.1202", "inapp", "4,99 €", 4990000, "EUR"));
        launch();
        open("catalog/issue/I-COURIER-0502");

        tap("Buy for 4,99 €");
        // The tap puts the issue into the purchasing state while the store's screen is open.
        assertTrue(texts().contains(activity.getString(R.string.ks_core_issue_status_purchasing)));
        // the store's purchase screen comes back unpaid
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        settle();

        assertEquals(activity.getString(R.string.ks_core_popup_purchase_failure), ShadowToast.getTextOfLatestToast());
        assertTrue(texts().contains("Buy for 4,99 €"));
        // A cancelled purchase sends nothing to the server.
        assertTrue(KioskServer.recorded("purchase.purchase_issue").isEmpty());
    }

    @Test
    public void aPaidIssueWithNoStoreCannotBeDownloaded() throws Exception {
        launch();
        open("catalog/issue/I-COURIER-0502");

        // No store is registered in this test, so tapping the paid issue's cover ends in the
        // cannot-be-downloaded dialog.
        shown(IssueCoverView.class).get(0).performClick();
        settle();

        assertTrue(texts().contains("[dialog] " + activity.getString(R.string.ks_core_popup_issue_cannot_be_downloaded)));
        // The issue keeps status NONE.
        assertEquals(KCIssue.Status.NONE, KCIssue.getStatus(issue("I-COURIER-0502")));
    }

    @Test
    public void theSummaryListsTheIssuesArticles() throws Exception {
        launch();
        open("catalog/issue/I-COURIER-0501");

        tap(activity.getString(R.string.ks_kiosk_front_issue_view_summary_button_title));

        List<String> texts = texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("City", "Harbour bridge reopens after repairs", "Weather", "A dry and windy week")));
        // A section's heading comes before its article.
        assertTrue(texts.indexOf("City") < texts.indexOf("Harbour bridge reopens after repairs"));
    }

    @Test
    public void unreadableContentIsOfferedForDeletionAndDeleted() throws Exception {
        launch();
        download();
        // Removing the installed content makes the next read fail to open it.
        FileUtils.deleteDirectory(new File(release("I-COURIER-0501").getContentPath()));

        tap(activity.getString(R.string.ks_core_issue_status_read));
        assertTrue(texts().contains("[dialog] " + activity.getString(R.string.ks_core_popup_release_access_failure_message)));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // Confirming deletes the issue's releases and takes it out of the library.
        assertTrue(KCIssue.getReleases(issue("I-COURIER-0501")).isEmpty());
        assertFalse(issue("I-COURIER-0501").getInLibrary());
    }

    @Test
    public void aDownloadedIssueIsDeletedFromTheLibrary() throws Exception {
        launch();
        download();
        String content = release("I-COURIER-0501").getContentPath();
        open("library/editions");

        // A long press on the first library item starts the selection, which shows the delete
        // button with the count of one.
        shown(SelectableItem.class).get(0).performLongClick();
        settle();
        tap(activity.getString(R.string.ks_library_delete_button_delete_with_count, 1));
        // The file is removed asynchronously, so the test waits until the content path no longer
        // exists.
        AppLauncher.settle(activity, () -> !new File(content).exists());

        // Once deleted, the release can be downloaded again.
        assertEquals(KCIssueRelease.Status.DOWNLOADABLE, KCIssueRelease.getStatus(release("I-COURIER-0501")));
        assertFalse(issue("I-COURIER-0501").getInLibrary());
    }
}
