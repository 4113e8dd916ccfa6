/*
 * Base for the account and pages tests: each test gets a new app process and a started, reset
 * KioskServer. start launches the app from an intent and records its controller; close waits for
 * the tasks a test set going and destroys every started activity. The static helpers find shown
 * views by type and text, tap them, trigger drawer entries and read the text after a label, all
 * through the decor view or AppLauncher.visibleTexts.
 */
package com.evdarix.mlks.module.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdarix.app.AppLauncher;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.stubs.server.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app from its manifest with the backend stand-in and drives its screens.
 */
abstract class ScreenTest {

    /**
     * Newest first, since start inserts at index 0; close settles and destroys in that order.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /**
     * JUnit builds a new instance for every test method, so this snapshot holds the tasks that
     * existed before this test, taken before server runs.
     */
    private final List<Task> before = Task.getAllTasks();

    @Before
    public void server() throws Exception {
        // each test is a new process of the app
        AppLauncher.newProcess();
        KioskServer.start();
        // Starting and then resetting means no request recorded by an earlier test is seen by this
        // one.
        KioskServer.reset();
    }

    /** Once the tasks this test set going are over (none left for later tests), the activities go. */
    @After
    public void close() throws Exception {
        for (ActivityController<? extends Activity> controller : started) {
            // Waits until every task still running was already in the snapshot, so no task of this
            // test runs on into the next.
            AppLauncher.settle((BaseKioskActivity) controller.get(), () -> {
                List<Task> ours = Task.getAllTasks();
                ours.removeAll(before);
                return ours.isEmpty();
            });
            controller.pause().stop().destroy();
        }
    }

    /** The app started from the launcher (link null) or with the link, once quiet. */
    BaseKioskActivity start(String link) throws Exception {
        // A null link gives the launcher intent; any other link is a VIEW intent on the parsed
        // URI.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        started.add(0, AppLauncher.start(intent));
        BaseKioskActivity activity = (BaseKioskActivity) started.get(0).get();
        // The activity is returned only once the app has settled.
        AppLauncher.settle(activity, 0, null);
        return activity;
    }

    /** The shown views of the type under the view. */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // isShown also checks the ancestors' visibility, and a hidden group's children are never
        // visited.
        if (view.isShown() && type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    static <T extends View> List<T> views(BaseKioskActivity activity, Class<T> type) {
        return views(activity.getWindow().getDecorView(), type);
    }

    static <T extends TextView> T view(BaseKioskActivity activity, Class<T> type, String text) {
        for (T view : views(activity, type)) {
            // contentEquals compares the characters of a spanned text too; the first match in tree
            // order wins.
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        // The failure message lists every visible text.
        throw new AssertionError("no " + text + " in " + AppLauncher.visibleTexts(activity));
    }

    /** Taps the button (or text) and lets the app settle. */
    static void tap(BaseKioskActivity activity, Class<? extends TextView> type, String text) throws Exception {
        view(activity, type, text).performClick();
        AppLauncher.settle(activity, 0, null);
    }

    /** Taps the drawer entry with the title. */
    static void tapDrawer(BaseKioskActivity activity, String title) throws Exception {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view_left)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Every entry with the title is triggered; when none matches, nothing happens and no
            // error is raised.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        AppLauncher.settle(activity, 0, null);
    }

    static Fragment shown(BaseKioskActivity activity) {
        // The fragment in the main container, or null when it is empty.
        return activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container);
    }

    /** The text shown right after the label. */
    static String after(BaseKioskActivity activity, String label) {
        List<String> texts = AppLauncher.visibleTexts(activity);
        // Needs the label among the visible texts and not last: a missing label gives indexOf -1
        // and so the first text, and a last label throws IndexOutOfBoundsException.
        return texts.get(texts.indexOf(label) + 1);
    }
}
