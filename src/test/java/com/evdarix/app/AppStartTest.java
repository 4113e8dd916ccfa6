/*
 * Robolectric tests of the app starting from its manifest. Each test starts an activity through
 * AppLauncher.start against KioskServer, then checks one of these: the application and activity
 * classes, the root fragment chosen for launcher, deep-link and shortcut intents, the drawer
 * entries, the catalog request, or a startup message dialog. Every controller started is kept, so
 * that end can destroy it. end then waits until no task is left except those captured by server
 * before the test began.
 */
package com.evdarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.kiosk.CategoryHostFragment;
import com.evdarix.mlks.module.library.LibraryFragment;
import com.evdarix.stubs.server.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Controllers in start order; one test adds two, because it starts once for each deep link.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /**
     * The tasks alive before the test. end waits until every live task is one of these, so it
     * waits only for tasks this test set going.
     */
    private List<Task> earlier;

    /**
     * This runs before anything starts, so that no task from the test is taken for an earlier one.
     */
    @Before
    public void server() throws Exception {
        earlier = Task.getAllTasks();
        KioskServer.start();
        KioskServer.reset();
    }

    /** Closes the app and waits for the tasks it set going, so that none writes into a later test's store. */
    @After
    public void end() throws Exception {
        for (ActivityController<? extends Activity> app : started) {
            app.pause().stop().destroy();
            // If a task never ends, settle throws an AssertionError after 30 s and the test fails
            // in teardown.
            AppLauncher.settle((BaseKioskActivity) app.get(), () -> earlier.containsAll(Task.getAllTasks()));
        }
    }

    private BaseKioskActivity start(Intent intent) throws Exception {
        started.add(AppLauncher.start(intent));
        BaseKioskActivity activity = (BaseKioskActivity) started.get(started.size() - 1).get();
        // Only the main looper is idled here, and its clock is not moved. A test therefore sees
        // the first screen after the work posted at start, but before delayed work or background
        // results; tests that need backend data settle themselves.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private BaseKioskActivity deepLink(String link) throws Exception {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Fails unless the back stack is empty, so the fragment checked was set as the root and not
     * pushed over it. Returns the fragment tagged ROOT_FRAGMENT_TAG, or null if there is none.
     */
    private static Fragment root(BaseKioskActivity activity) {
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        return activity.getSupportFragmentManager().findFragmentByTag("ROOT_FRAGMENT_TAG");
    }

    @Test
    public void startsFromTheManifestOnTheKioskWithTheBrandsDrawer() throws Exception {
        BaseKioskActivity activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        assertTrue(RuntimeEnvironment.getApplication() instanceof AppApplication);
        assertTrue(activity instanceof AppActivity);
        assertTrue(root(activity) instanceof CategoryHostFragment);
        AppLauncher.openDrawer(activity);
        // The drawer is compared as localized strings in this exact order, so any entry added,
        // removed or moved fails the test.
        assertEquals(Arrays.asList(activity.getString(R.string.ks_kiosk_title_drawer),
                activity.getString(R.string.ks_library_title_drawer), activity.getString(R.string.module_item_review), activity.getString(R.string.ks_account_title_drawer),
                activity.getString(R.string.ks_privacy_policy_title), activity.getString(R.string.settings_title),
                activity.getString(R.string.tutorial_title), activity.getString(R.string.ks_about_title),
                activity.getString(R.string.menu_button_subscription)), AppLauncher.drawerEntries(activity));
    }

    @Test
    public void theKioskFillsFromTheBackendWithTheBrandsPointOfSaleAndCredentials() throws Exception {
        BaseKioskActivity activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        // Waits until the Realm store holds exactly three KCTitle records. The first recorded
        // catalog.retrieve call is then checked field by field against a fresh AppSettings.
        AppLauncher.settle(activity, () -> RealmManager.getRealm().where(KCTitle.class).count() == 3);
        Map<String, Object> call = KioskServer.recorded("catalog.retrieve").get(0);
        AppSettings brand = new AppSettings();
        // The test pins this pairing: point_of_sale must equal getHeaderUrl, auth.business
        // getMemberId, and auth.basic_auth getTermsUrl.
        assertEquals(brand.getHeaderUrl(), call.get("point_of_sale"));
        Map<?, ?> auth = (Map<?, ?>) call.get("auth");
        assertEquals(brand.getMemberId(), auth.get("business"));
        assertEquals(brand.getTermsUrl(), auth.get("basic_auth"));
    }

    @Test
    public void aLibraryDeepLinkReplacesTheRootFragment() throws Exception {
        BaseKioskActivity activity = deepLink("evdarix+dailynews://library/editions");

        assertTrue(root(activity) instanceof LibraryFragment);
    }

    @Test
    public void theLibraryShortcutOpensTheLibrary() throws Exception {
        // The URI here is the bare app link; the screen is chosen by the EXTRA_SHORTCUT_SCREEN
        // extra.
        BaseKioskActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("evdarix://com.evdarix.app"))
                .putExtra("EXTRA_SHORTCUT_SCREEN", "EXTRA_SHORTCUT_MY_EDITIONS"));

        assertTrue(root(activity) instanceof LibraryFragment);
    }

    @Test
    public void anUnknownHostLeavesTheHomeScreen() throws Exception {
        BaseKioskActivity activity = deepLink("evdarix+dailynews://nowhere/at/all");

        assertTrue(root(activity) instanceof CategoryHostFragment);
    }

    @Test
    public void aLinkWithOnlyAPathPrefixLeavesTheHomeScreen() throws Exception {
        // Each link starts its own activity, and each must keep the kiosk home as its root.
        assertTrue(root(deepLink("evdarix+dailynews://catalog/title")) instanceof CategoryHostFragment);
        assertTrue(root(deepLink("evdarix+dailynews://custom/issue")) instanceof CategoryHostFragment);
    }

    @Test
    public void aKioskMessageShowsItsDialog() throws Exception {
        // The dialog is checked right after start, with no settle, since start only idles the main
        // looper once. Its title is expected to be "Daily News" and its message the extra's text.
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("KIOSK_DISPLAY_MESSAGE", "New issues are in"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Daily News", shadowOf(dialog).getTitle().toString());
        assertEquals("New issues are in", shadowOf(dialog).getMessage().toString());
    }
}
