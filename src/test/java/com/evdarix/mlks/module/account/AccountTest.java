package com.evdarix.mlks.module.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evdarix.app.AppLauncher;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.form.FormTextView;
import com.evdarix.mlks.module.kiosk.CategoryHostFragment;
import com.evdarix.stubs.server.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The account page from the running app: log in, the profile, log out, refused logins.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private ActivityController<? extends Activity> controller;

    @Before
    public void server() throws Exception {
        KioskServer.start();
        KioskServer.reset();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** The app started with the link, once quiet. */
    BaseKioskActivity start(String link) throws Exception {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        controller = AppLauncher.start(intent);
        BaseKioskActivity activity = (BaseKioskActivity) controller.get();
        AppLauncher.settle(activity, 0, null);
        return activity;
    }

    static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    static <T extends TextView> T view(BaseKioskActivity activity, Class<T> type, String text) {
        for (T view : views(activity.getWindow().getDecorView(), type, new ArrayList<>())) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        throw new AssertionError("no " + text + " in " + AppLauncher.visibleTexts(activity));
    }

    /** Taps the drawer entry with the title. */
    static void tapDrawer(BaseKioskActivity activity, String title) throws Exception {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view_left)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        AppLauncher.settle(activity, 0, null);
    }

    static Fragment shown(BaseKioskActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container);
    }

    /** The page the account host shows. */
    static Fragment accountPage(BaseKioskActivity activity) {
        List<Fragment> pages = ((AccountFragment) shown(activity)).getChildFragmentManager().getFragments();
        assertEquals(1, pages.size());
        return pages.get(0);
    }

    /** Fills the login form and taps its button; returns once the main looper is quiet. */
    static void signIn(BaseKioskActivity activity, String login, String password) throws Exception {
        List<EditText> fields = views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText(login);
        fields.get(1).setText(password);
        view(activity, FormTextView.class, activity.getString(R.string.ks_account_login_signin_button_text)).performClick();
        AppLauncher.settle(activity, 0, null);
    }

    static BaseKioskActivity signedIn(AccountTest test) throws Exception {
        BaseKioskActivity activity = test.start("evdarix+dailynews://my-account");
        signIn(activity, "reader@newspaper.example", "harbour-42");
        AppLauncher.settle(activity, () -> KCMember.getMainAuthenticatedMember() != null);
        return activity;
    }

    @Test
    public void signingInWithTheSampleMemberShowsTheProfileWithItsLoginAndCredits() throws Exception {
        BaseKioskActivity activity = signedIn(this);

        assertEquals(activity.getString(R.string.ks_core_popup_success_authentication_text), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof CategoryHostFragment);
        tapDrawer(activity, activity.getString(R.string.ks_account_title_drawer));
        assertTrue(accountPage(activity) instanceof AccountFragment2);
        List<String> texts = AppLauncher.visibleTexts(activity);
        String login = activity.getString(R.string.ks_account_member_form_label_login);
        assertEquals("reader@newspaper.example", texts.get(texts.indexOf(login) + 1));
        assertEquals("1", texts.get(texts.indexOf(activity.getString(R.string.ks_account_member_credits)) + 1));
    }

    @Test
    public void logoutReturnsToTheLoginPage() throws Exception {
        BaseKioskActivity activity = signedIn(this);
        tapDrawer(activity, activity.getString(R.string.ks_account_title_drawer));

        view(activity, FormTextView.class, activity.getString(R.string.ks_account_member_form_logout_button_text)).performClick();
        AppLauncher.settle(activity, () -> accountPage(activity) instanceof LoginFragment);

        assertNull(KCMember.getMainAuthenticatedMember());
        view(activity, FormTextView.class, activity.getString(R.string.ks_account_login_signin_button_text));
    }

    @Test
    public void aWrongPasswordOrAnEmptyLoginShowsTheErrorAndStaysOnTheLoginPage() throws Exception {
        BaseKioskActivity activity = start("evdarix+dailynews://my-account");

        signIn(activity, "reader@newspaper.example", "wrong");
        AppLauncher.settle(activity, () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(1, KioskServer.recorded("member.authenticate").size());
        assertError(activity);
        ShadowDialog.getLatestDialog().dismiss();

        signIn(activity, "", "harbour-42");
        assertEquals(1, KioskServer.recorded("member.authenticate").size());
        assertError(activity);
    }

    private static void assertError(BaseKioskActivity activity) {
        List<String> texts = AppLauncher.visibleTexts(activity);
        assertTrue(texts.toString(), texts.contains("[dialog] " + activity.getString(R.string.ks_core_popup_error_title)));
        assertTrue(texts.contains("[dialog] " + activity.getString(R.string.ks_core_popup_fail_authentication_text)));
        assertNull(KCMember.getMainAuthenticatedMember());
        assertTrue(accountPage(activity) instanceof LoginFragment);
    }
}
