/*
 * Exercises the library end to end. Each test downloads issues through App, waits until their
 * release is AVAILABLE and opens the library from the drawer. It then checks deletion through the
 * issue list's adapter count and the release statuses. Each test builds a new App in @Before and
 * closes it in @After. The filter test also changes the KioskServer catalog in place and puts it
 * back in a finally block.
 */
package com.evdarix.mlks.module.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.mlks.R;
import com.evdarix.stubs.server.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * The library from the running app: issues downloaded from their issue page are listed in My
 * editions, filtered by title and deleted with the multi-selection.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private App app;

    @Before
    public void server() throws Exception {
        app = new App();
    }

    @After
    public void close() {
        app.close();
    }

    /** Downloads the issue from its page, then opens the library from the drawer. */
    private void download(String mid) throws Exception {
        // Each download is a new deep-link start, so the drawer is opened on the issue page's
        // activity.
        app.download(mid);
        // Waits for the download to finish before the library is opened, so the issue is already
        // listed.
        app.settle(mid, KCIssueRelease.Status.AVAILABLE);
        app.drawer(R.string.ks_library_title_drawer);
    }

    private RecyclerView issues() {
        // Looked up on every call, because start replaces app.activity and an earlier lookup would
        // belong to a destroyed activity.
        return app.activity.findViewById(R.id.fragment_library_page_issues);
    }

    /** The menu of the multi-selection's bar with the entry. */
    private static Menu selectionMenu(View view, String title) {
        // Only an ActionMenuView holding an entry with this title counts. Any other menu is passed
        // over, and the search goes on depth-first through the children.
        if (view instanceof ActionMenuView) {
            Menu menu = ((ActionMenuView) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (title.contentEquals(menu.getItem(i).getTitle())) {
                    return menu;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu found = selectionMenu(((ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void select(String title) throws Exception {
        // Searched anew on each call, because the bar's entry titles change with the selection;
        // for example, Delete (0) becomes Delete (1).
        Menu menu = selectionMenu(app.activity.getWindow().getDecorView(), title);
        // Fails with the title as the message when no shown bar holds it.
        assertNotNull(title, menu);
        app.tap(menu, title);
    }

    @Test
    public void aDownloadedIssueIsInMyEditionsAndALongPressDeleteRemovesIt() throws Exception {
        download("I-COURIER-0501");

        // Exactly one downloaded issue is listed, and the list itself is on screen rather than the
        // empty text.
        assertEquals(1, issues().getAdapter().getItemCount());
        assertTrue(issues().isShown());
        // its cover is titled with its status, else its date
        assertNotNull(app.find("May 1, 2024"));
        // The long press starts the multi-selection with this issue chosen, so the delete entry
        // reads Delete (1).
        issues().getChildAt(0).performLongClick();
        app.settle();
        app.tap("Delete (1)");

        // Deleting sends the release back to DOWNLOADABLE, and with zero items the empty text
        // shows.
        assertEquals(KCIssueRelease.Status.DOWNLOADABLE, app.status("I-COURIER-0501"));
        assertEquals(0, issues().getAdapter().getItemCount());
        assertNotNull(app.find(app.activity.getString(R.string.fragment_library_page_empty_text)));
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
            // Put back in finally, so a failing download does not leave the shared catalog
            // changed.
            weekend.put("is_free", false);
        }
        // Relaunches on the library's editions with a deep link, giving a new activity that lists
        // both downloads.
        app.start("evdarix+dailynews://library/editions");
        assertEquals(2, issues().getAdapter().getItemCount());

        Spinner titles = app.activity.findViewById(R.id.fragment_library_page_filter_button);
        assertTrue(titles.isShown());
        // Position 2 of the title filter is Daily Courier, and choosing it leaves one of the two
        // issues.
        assertEquals("Daily Courier", titles.getItemAtPosition(2));
        titles.setSelection(2);
        app.settle();
        assertEquals(1, issues().getAdapter().getItemCount());

        // the toolbar's delete button starts the multi-selection
        app.tap(((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu(), "");
        select(app.activity.getString(R.string.ks_library_delete_button_select_all));
        select(app.activity.getString(R.string.ks_library_delete_button_deselect_all));
        // With nothing selected the entry reads Delete (0), and tapping it deletes nothing, as the
        // next assertion checks.
        select("Delete (0)");
        assertEquals(KCIssueRelease.Status.AVAILABLE, app.status("I-COURIER-0501"));
        select(app.activity.getString(R.string.ks_library_delete_button_select_all));
        // Select all takes only what the filter shows, so just the courier issue goes and the
        // weekend issue stays AVAILABLE.
        select("Delete (1)");

        assertEquals(KCIssueRelease.Status.DOWNLOADABLE, app.status("I-COURIER-0501"));
        assertEquals(KCIssueRelease.Status.AVAILABLE, app.status("I-WEEKEND-0504"));
        // one title left: no filter
        assertFalse(titles.isShown());
    }
}
