/*
 * Robolectric tests that launch the app against the local KioskServer, which records each call by
 * name, and then check what reached it. Each test starts through launch(), waits on
 * AppLauncher.settle with a condition, and finally pauses, stops and destroys its activity
 * controllers. find searches the view tree depth-first for a view of a given type and, optionally,
 * with given text, and dialogMessage reads the newest shown dialog. Tests that replace
 * process-wide state, the event dispatcher's singleton or the Rx computation scheduler, reset or
 * restore it themselves.
 */
package com.evdarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ad4screen.sdk.A4S;
import com.crashlytics.android.Crashlytics;
import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.debug.ui.KCDebugActivity;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.pager.PdfPagerView;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.form.FormTextView;
import com.evdarix.mlks.core.util.listeners.IssueEventDispatcher;
import com.evdarix.mlks.module.tutorial.TutorialView;
import com.evdarix.stubs.server.KioskServer;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The app's background jobs: analytics listeners, push registration, crash reporting, the store's
 * debug browser and the device id from a Google account.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Before
    public void server() throws Exception {
        // Restarting and resetting the server before each test clears its records, so counts such
        // as "online.hit" start at zero in every test.
        KioskServer.start();
        KioskServer.reset();
        // Storage is reported mounted both in general and for the app's own files directory, so
        // code that checks either sees it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
    }

    private static ActivityController<? extends Activity> launch() throws Exception {
        // The same main launcher intent the home screen sends; idling the main looper afterwards
        // runs the work the activity posted while starting.
        ActivityController<? extends Activity> app = AppLauncher.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Text is compared only when given, and the cast assumes that every type searched by text
        // is a TextView. A view of the right type with other text does not end the search; its
        // children are still searched.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        // The loop condition checks for a ViewGroup, so a leaf simply ends the loop; the first
        // match in child order wins, and null means no match anywhere below.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the newest one is dismissed; it reads the
        // standard android.R.id.message view of an alert dialog.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void theFirstStartShowsTheTutorialAndEachStartPingsTheAudience() throws Exception {
        ActivityController<? extends Activity> first = launch();
        // Waits until the first start's audience ping has been recorded before the tutorial is
        // looked for.
        AppLauncher.settle((BaseKioskActivity) first.get(), () -> KioskServer.recorded("online.hit").size() == 1);
        assertNotNull(find(first.get().getWindow().getDecorView(), TutorialView.class, null));
        first.pause().stop().destroy();

        // The second launch runs in the same test, so the app's stored state says the tutorial was
        // seen, and the server's record count goes on to 2.
        ActivityController<? extends Activity> again = launch();
        AppLauncher.settle((BaseKioskActivity) again.get(), () -> KioskServer.recorded("online.hit").size() == 2);
        assertNull(find(again.get().getWindow().getDecorView(), TutorialView.class, null));
        assertEquals("/mediametrie/com.evdarix.app", KioskServer.recorded("online.hit").get(1).get("path"));
        again.pause().stop().destroy();
    }

    @Test
    public void tenSecondsAfterLaunchThePushTokenIsRegistered() throws Exception {
        ActivityController<? extends Activity> app = launch();
        BaseKioskActivity activity = (BaseKioskActivity) app.get();
        List<Intent> completed = new ArrayList<>();
        // Registered before the clock moves, so the completion broadcast cannot be missed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter("registrationComplete"));

        // At 9.9 s no service has started yet and at 10 s one has, which pins the delay at ten
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // the system runs the service the app started
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records started services, so the test builds the service from the
        // recorded intent and runs its handleIntent itself.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent().destroy();

        // The app sets this preference once the token has been sent, so the recorded
        // "push.register" call exists after this wait.
        AppLauncher.settle(activity, () -> PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("sentTokenToServer", false));
        Map<String, Object> call = KioskServer.recorded("push.register").get(0);
        assertEquals("google_play", call.get("push_provider"));
        assertEquals(activity.getPurchaseManager().getSettings().getDeviceId(activity.getPurchaseManager()), call.get("device_id"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), ((Map<?, ?>) call.get("params")).get("token"));
        // Registration also subscribes to exactly these topics, in this order.
        assertEquals(Arrays.asList("global", "mlkc"), FirebaseMessaging.getInstance().getSubscribedTopics());
        // Exactly one "registrationComplete" broadcast is expected per registration.
        assertEquals(1, completed.size());
        app.pause().stop().destroy();
    }

    @Test
    public void theScreensEventsAreSentAsHitsWhenTheAppStops() throws Exception {
        // the screens' dispatcher is made once per process, for the kiosk core of the first app a test started
        Field dispatcher = IssueEventDispatcher.class.getDeclaredField("instance");
        dispatcher.setAccessible(true);
        // Nulling the static field makes the app launched below create a fresh dispatcher bound to
        // it.
        dispatcher.set(null, null);
        ActivityController<? extends Activity> app = launch();
        BaseKioskActivity activity = (BaseKioskActivity) app.get();
        // The deep link below needs the issue stored in Realm first, so the test waits for its
        // record.
        AppLauncher.settle(activity, () -> RealmManager.getRealm().where(KCIssue.class).equalTo("mid", "I-COURIER-0501").count() > 0);
        // back closes the first start's tutorial
        activity.onBackPressed();
        // Delivered to the running activity through newIntent, as a link opened while the app is
        // in front would be.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evdarix+dailynews://catalog/issue/I-COURIER-0501")));
        // the free issue's button: Download, then Read
        Callable<FormTextView> download = () -> find(activity.getWindow().getDecorView(), FormTextView.class, activity.getString(R.string.ks_core_issue_status_downloadable));
        Callable<FormTextView> read = () -> find(activity.getWindow().getDecorView(), FormTextView.class, activity.getString(R.string.ks_core_issue_status_read));
        AppLauncher.settle(activity, () -> download.call() != null);
        download.call().performClick();
        AppLauncher.settle(activity, () -> read.call() != null);
        // The download time goes both to the preferences and to the A4S device info, and the two
        // must match.
        String downloaded = PreferenceManager.getDefaultSharedPreferences(activity).getString("SP_LAST_DOWNLOAD_DATE_TIME", null);
        assertNotNull(downloaded);
        assertEquals(downloaded, A4S.get(activity).getDeviceInfo().getString("lastDownload"));
        read.call().performClick();
        AppLauncher.settle(activity, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Robolectric only records the reader's start, so the test builds the reader activity from
        // the recorded intent.
        ActivityController<PdfReaderActivity> reader = Robolectric.buildActivity(PdfReaderActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        AppLauncher.settle(activity, () -> reader.get().reader.isReady());
        // Item 1 is the second page; the hit below reports page 2, so the hits count pages from 1.
        find(reader.get().getWindow().getDecorView(), PdfPagerView.class, null).setCurrentItem(1);
        AppLauncher.settle(activity, 0, null);
        reader.get().onBackPressed();
        reader.pause().stop().destroy();
        activity.onBackPressed();
        AppLauncher.settle(activity, 0, null);
        // Nothing has been sent yet: the events are held until the app stops.
        assertTrue(KioskServer.recorded("stats.add_hits").isEmpty());

        // Only paused and stopped, not destroyed, because settle still needs the activity for the
        // wait below.
        app.pause().stop();

        AppLauncher.settle(activity, () -> !KioskServer.recorded("stats.add_hits").isEmpty());
        List<String> hits = new ArrayList<>();
        for (Object tag : (List<?>) KioskServer.recorded("stats.add_hits").get(0).get("tags")) {
            Map<?, ?> hit = (Map<?, ?>) tag;
            hits.add(hit.get("tag1") + " " + hit.get("tag2") + " " + hit.get("tag3"));
        }
        // The hits arrive in the order the events happened, each as its three tags joined by
        // spaces, with null for an unused tag.
        assertEquals(Arrays.asList("APP_START null null", "APP_FIRST_START null null", "APP_START_READER I-COURIER-0501 x-ml-pdf",
                "READER_READ_PAGE I-COURIER-0501 2"), hits);
        app.destroy();
    }

    @Test
    public void theHitsAreAlsoSentEveryFiveMinutes() throws Exception {
        TestScheduler clock = new TestScheduler();
        // The handler must be set before launch, so every computation timer the app creates uses
        // the manually driven clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            ActivityController<? extends Activity> app = launch();
            // After 299 s nothing is sent, and the next second triggers the send, so the interval
            // is exactly 300 s.
            clock.advanceTimeBy(299, TimeUnit.SECONDS);
            AppLauncher.settle((BaseKioskActivity) app.get(), 0, null);
            assertTrue(KioskServer.recorded("stats.add_hits").isEmpty());
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            AppLauncher.settle((BaseKioskActivity) app.get(), () -> !KioskServer.recorded("stats.add_hits").isEmpty());
            assertEquals(2, ((List<?>) KioskServer.recorded("stats.add_hits").get(0).get("tags")).size());
            app.pause().stop().destroy();
        } finally {
            // Restored in finally, so later tests get the real schedulers even when an assertion
            // fails.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void anErrorLoggedThroughAppLogReachesCrashReporting() throws Exception {
        ActivityController<? extends Activity> app = launch();
        IllegalStateException error = new IllegalStateException("broken");

        // AppLog.error must pass both the message and the exception on to Crashlytics.
        AppLog.error("Test", "It broke", error);

        assertTrue(Crashlytics.getInstance().getMessages().contains("It broke"));
        assertTrue(Crashlytics.getInstance().getExceptions().contains(error));
        app.pause().stop().destroy();
    }

    @Test
    public void theDebugBrowserListsTheStoredIssues() throws Exception {
        ActivityController<? extends Activity> app = launch();
        AppLauncher.settle((BaseKioskActivity) app.get(), () -> RealmManager.getRealm().where(KCIssue.class).count() > 0);
        List<String> mids = new ArrayList<>();
        // The identifiers of all stored issues are collected before the debug browser opens, so
        // each can be checked in its table.
        for (KCIssue issue : RealmManager.getRealm().where(KCIssue.class).findAll()) {
            mids.add(issue.getMid());
        }

        // The debug activity is started by its component, as nothing in the app's screens opens it
        // here.
        ActivityController<? extends Activity> debug = AppLauncher.start(new Intent().setComponent(
                new ComponentName(RuntimeEnvironment.getApplication(), KCDebugActivity.class)));
        NavigationView drawer = debug.get().findViewById(com.evdarix.lib.mlkc.R.id.nav_view);
        MenuItem issues = null;
        for (int i = 0; i < drawer.getMenu().size(); i++) {
            // The entries share one id, so the "Issue" entry is found by its title, and the last
            // entry with that title wins.
            if (drawer.getMenu().getItem(i).getTitle().toString().equals("Issue")) {
                issues = drawer.getMenu().getItem(i);
            }
        }
        // the drawer's listener, as a tap on the entry calls it (the entries share one id)
        ((KCDebugActivity) debug.get()).onNavigationItemSelected(issues);

        // The debug screen loads its HTML into the WebView through loadDataWithBaseURL, and the
        // shadow keeps the last data it was given; each identifier must appear in its own table
        // cell.
        String table = shadowOf((WebView) debug.get().findViewById(com.evdarix.lib.mlkc.R.id.webview_kcdebug)).getLastLoadDataWithBaseURL().data;
        for (String mid : mids) {
            assertTrue(mid, table.contains("<td>" + mid + "</td>"));
        }
        debug.pause().stop().destroy();
        app.pause().stop().destroy();
    }

    /** Picks an account for the device id as a drawer entry starts it (a brand without member login has one). */
    private static void pickAccount(ActivityController<? extends Activity> app, int resultCode, String account) throws Exception {
        BaseKioskActivity activity = (BaseKioskActivity) app.get();
        // Asking for the device id starts the account picker for a result, and the wait below
        // finds its intent.
        activity.getPurchaseManager().updateDeviceIdFromGoogleAccount();
        AppLauncher.settle(activity, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers as the picker would; on a cancel the account name extra is simply null.
        shadowOf(activity).receiveResult(picker, resultCode, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        // The dialog that reports the outcome is what ends this helper's wait.
        AppLauncher.settle(activity, () -> dialogMessage() != null);
    }

    @Test
    public void thePickedGoogleAccountOrTheCancelledPickerShowsItsDialog() throws Exception {
        // The permission and a Google-type account must exist before launch, so the picker has an
        // account to offer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("reader@gmail.example", "com.google"));
        ActivityController<? extends Activity> app = launch();

        pickAccount(app, Activity.RESULT_OK, "reader@gmail.example");
        // The expected text is the string resource with its %s replaced by the account name.
        assertEquals(app.get().getString(R.string.ks_purchases_device_google_account_synchronized).replace("%s", "reader@gmail.example"), dialogMessage());
        // Dismissing the dialog makes dialogMessage return null again, so the second pickAccount
        // waits for a new dialog rather than this one.
        ShadowDialog.getLatestDialog().dismiss();

        pickAccount(app, Activity.RESULT_CANCELED, null);
        assertEquals(app.get().getString(R.string.ks_purchases_device_google_account_not_synchronized), dialogMessage());
        app.pause().stop().destroy();
    }
}
