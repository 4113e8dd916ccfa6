/*
 * Wraps one running copy of the app for the library, search and settings tests. The constructor
 * starts and resets KioskServer and mounts external storage. start launches the activity from the
 * launcher or from a deep link. The find, tap and drawer helpers then drive its views, and each
 * one ends with settle so that the next assertion sees the app after the work the action queued.
 * Every start replaces controller and activity together, so the helpers always act on the newest
 * activity. close dereferences the controller, so it needs a start before it.
 */
package com.evdarix.mlks.module.library;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdarix.app.AppLauncher;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.stubs.server.KioskServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app started from its manifest against the backend stand-in, driven as its user does, for the
 * library, search and settings tests.
 */
final class App {

    /**
     * Null until the first start, and start uses that to tell the first launch (which waits for
     * the catalog and skips the tutorial) from later ones.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Package-private so tests reach views and managers directly. Each start replaces it, so a
     * reference kept across a start points at an activity that close has destroyed.
     */
    BaseKioskActivity activity;

    App() throws Exception {
        // Every new App starts and then resets the server, so each test begins from the server's
        // reset state.
        KioskServer.start();
        KioskServer.reset();
        // the app's external files directory is mounted, as on a device
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
    }

    /**
     * Starts the app from its launcher, or with the deep link after a first start from the
     * launcher (so that its store holds the kiosk and its first-start tutorial is behind it).
     */
    App start(String link) throws Exception {
        // Only the first start goes through the launcher. Later calls reuse the store it filled
        // and simply relaunch with the link.
        if (controller == null) {
            controller = AppLauncher.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            activity = (BaseKioskActivity) controller.get();
            // Waits until I-WEEKEND-0504 is in the store, which shows the catalog has arrived,
            // then settles once more for the work still queued.
            AppLauncher.settle(activity, () -> issue("I-WEEKEND-0504") != null);
            settle();
            if (link == null) {
                tap(activity.getString(R.string.tutorial_button_skip));
                return this;
            }
        }
        // Destroys the running activity before the link starts a new one, so only one controller
        // is ever alive. For example, start(link) after start(null) closes the launcher activity
        // first.
        close();
        controller = AppLauncher.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        activity = (BaseKioskActivity) controller.get();
        settle();
        return this;
    }

    void close() {
        // Takes the activity down in lifecycle order: pause, then stop, then destroy.
        controller.pause().stop().destroy();
    }

    void settle() throws Exception {
        AppLauncher.settle(activity, 0, null);
    }

    /** Lets the app run until the issue's release has the status. */
    void settle(String mid, KCIssueRelease.Status status) throws Exception {
        AppLauncher.settle(activity, () -> status(mid) == status);
    }

    static KCIssue issue(String mid) {
        // Reads the store directly and gives null while no issue has that mid; the first start's
        // wait keeps polling until it is not null.
        return RealmManager.getRealm().where(KCIssue.class).equalTo("mid", mid).findFirst();
    }

    KCIssueRelease.Status status(String mid) {
        // The status of the issue's default release as the activity's purchase manager sees it;
        // the status-waiting settle compares against this.
        return KCIssueRelease.getStatus(KCIssue.getDefaultRelease(activity.getPurchaseManager(), issue(mid)));
    }

    /** The shown text view with the text. */
    View find(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search in child order that skips hidden subtrees, so only text the user could
     * see matches, and the first match in layout order wins. contentEquals compares characters, so
     * styled text matches too.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The loop condition also checks the type, so a leaf view just falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the text: the first view that takes clicks, from the text's view up. */
    void tap(String text) throws Exception {
        View view = find(text);
        // On failure the message lists the texts that were visible, to show what was on screen
        // instead.
        assertNotNull(text + " not in " + AppLauncher.visibleTexts(activity), view);
        // Climbs from the label to its nearest clickable ancestor; for example, a text inside a
        // clickable row taps the row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Taps the menu entry with the title. */
    void tap(Menu menu, String title) throws Exception {
        // Every entry with the title is invoked, not just the first. A title that is absent does
        // nothing, so callers assert the outcome afterwards.
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        settle();
    }

    void drawer(int title) throws Exception {
        AppLauncher.openDrawer(activity);
        // The title arrives as a string resource id, which is resolved here and matched in the
        // left navigation menu once the drawer is open.
        tap(((NavigationView) activity.findViewById(R.id.nav_view_left)).getMenu(), activity.getString(title));
    }

    /** Taps Download on the issue's page. */
    void download(String mid) throws Exception {
        // Relaunches with the issue's catalog deep link, closing the running activity, so each
        // download starts from a new issue page.
        start("evdarix+dailynews://catalog/issue/" + mid);
        tap("Download");
    }
}
