package com.evdarix.mlks.module.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdarix.app.AppLauncher;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.stubs.server.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The library from the running app: issues downloaded from their issue page are listed in My
 * editions, filtered by title and deleted with the multi-selection.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private ActivityController<? extends Activity> controller;
    private BaseKioskActivity activity;

    @Before
    public void server() throws Exception {
        KioskServer.start();
        KioskServer.reset();
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Starts the app with the link (the app was started before, so its store holds the kiosk). */
    private void start(String link) throws Exception {
        if (controller == null) {
            controller = AppLauncher.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            AppLauncher.settle((BaseKioskActivity) controller.get(), () -> issue("I-WEEKEND-0504") != null);
        }
        controller.pause().stop().destroy();
        controller = AppLauncher.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        activity = (BaseKioskActivity) controller.get();
        AppLauncher.settle(activity, 0, null);
    }

    /** Taps Download on the issue's page until the issue is installed, then opens the library from the drawer. */
    private void download(String mid) throws Exception {
        start("evdarix+dailynews://catalog/issue/" + mid);
        tap(find(activity.getWindow().getDecorView(), "Download"));
        AppLauncher.settle(activity, () -> status(mid) == KCIssueRelease.Status.AVAILABLE);
        AppLauncher.openDrawer(activity);
        tapMenu(((NavigationView) activity.findViewById(R.id.nav_view_left)).getMenu(), activity.getString(R.string.ks_library_title_drawer));
    }

    private static KCIssue issue(String mid) {
        return RealmManager.getRealm().where(KCIssue.class).equalTo("mid", mid).findFirst();
    }

    private KCIssueRelease.Status status(String mid) {
        return KCIssueRelease.getStatus(KCIssue.getDefaultRelease(activity.getPurchaseManager(), issue(mid)));
    }

    private void tap(View view) throws Exception {
        view.performClick();
        AppLauncher.settle(activity, 0, null);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the entry with the title in the given menu, or in the menu of the multi-selection's bar. */
    private void tapMenu(Menu menu, String title) throws Exception {
        if (menu == null) {
            menu = findMenu(activity.getWindow().getDecorView(), title);
        }
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        AppLauncher.settle(activity, 0, null);
    }

    private static Menu findMenu(View view, String title) {
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().size() > 0) {
            Menu menu = ((ActionMenuView) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (title.contentEquals(menu.getItem(i).getTitle())) {
                    return menu;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu found = findMenu(((ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private RecyclerView issues() {
        return activity.findViewById(R.id.fragment_library_page_issues);
    }

    @Test
    public void aDownloadedIssueIsInMyEditionsAndALongPressDeleteRemovesIt() throws Exception {
        download("I-COURIER-0501");

        assertEquals(1, issues().getAdapter().getItemCount());
        assertTrue(issues().isShown());
        issues().getChildAt(0).performLongClick();
        AppLauncher.settle(activity, 0, null);
        tap(find(activity.getWindow().getDecorView(), "Delete (1)"));

        assertEquals(KCIssueRelease.Status.DOWNLOADABLE, status("I-COURIER-0501"));
        assertEquals(0, issues().getAdapter().getItemCount());
        assertTrue(find(activity.getWindow().getDecorView(), activity.getString(R.string.fragment_library_page_empty_text)) != null);
    }

    @Test
    public void theTitleFilterNarrowsTheListAndSelectAllDeletesWhatItShows() throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> weekend = ((List<Map<String, Object>>) KioskServer.catalog().get("issues")).get(3);
        weekend.put("is_free", true);
        try {
            download("I-COURIER-0501");
            download("I-WEEKEND-0504");
        } finally {
            weekend.put("is_free", false);
        }
        start("evdarix+dailynews://library/editions");
        assertEquals(2, issues().getAdapter().getItemCount());

        Spinner titles = activity.findViewById(R.id.fragment_library_page_filter_button);
        assertTrue(titles.isShown());
        assertEquals("Daily Courier", titles.getItemAtPosition(2));
        titles.setSelection(2);
        AppLauncher.settle(activity, 0, null);
        assertEquals(1, issues().getAdapter().getItemCount());

        // the toolbar's delete button starts the multi-selection
        Menu toolbar = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        tapMenu(toolbar, "");
        tapMenu(null, activity.getString(R.string.ks_library_delete_button_select_all));
        tapMenu(null, activity.getString(R.string.ks_library_delete_button_deselect_all));
        tapMenu(null, "Delete (0)");
        assertEquals(KCIssueRelease.Status.AVAILABLE, status("I-COURIER-0501"));
        tapMenu(null, activity.getString(R.string.ks_library_delete_button_select_all));
        tapMenu(null, "Delete (1)");

        assertEquals(KCIssueRelease.Status.DOWNLOADABLE, status("I-COURIER-0501"));
        assertEquals(KCIssueRelease.Status.AVAILABLE, status("I-WEEKEND-0504"));
        // one title left: no filter
        assertFalse(titles.isShown());
    }
}
