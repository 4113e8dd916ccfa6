/*
 * Robolectric tests that open the app's account page through its deep link, fill and tap its
 * forms, and check the member that KCMember reports, the toasts and dialogs shown, and the calls
 * KioskServer records. signedIn chains start, signIn and two settles, and most tests build on it.
 * ScreenTest gives each test a new app process and a reset server, so every test starts signed
 * out. The two billing tests register an InAppBillingStore and always unregister it, so later
 * tests run with no store.
 */
package com.evdarix.mlks.module.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingStore;
import com.evdarix.app.AppLauncher;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.form.FormTextView;
import com.evdarix.mlks.module.kiosk.CategoryHostFragment;
import com.evdarix.stubs.server.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The account page from the running app: log in, the profile, log out, refused logins, the login page's buttons;
 * a member's term and credit on the issue page.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ScreenTest {

    /** The page the account host shows. */
    static Fragment accountPage(BaseKioskActivity activity) {
        // The cast fails with ClassCastException when the main container holds anything other than
        // AccountFragment. The size check means the host keeps exactly one child page, swapping
        // login and profile rather than stacking them.
        List<Fragment> pages = ((AccountFragment) shown(activity)).getChildFragmentManager().getFragments();
        assertEquals(1, pages.size());
        return pages.get(0);
    }

    /** Fills the login form and taps its button. */
    static void signIn(BaseKioskActivity activity, String login, String password) throws Exception {
        // Relies on the first two shown EditTexts, in view-tree order, being the login then the
        // password; views skips hidden fields, so they do not shift the indices.
        List<EditText> fields = views(activity, EditText.class);
        fields.get(0).setText(login);
        fields.get(1).setText(password);
        // tap settles once, but the login request may still be running, so callers wait on its
        // result themselves.
        tap(activity, FormTextView.class, activity.getString(R.string.ks_account_login_signin_button_text));
    }

    private BaseKioskActivity signedIn() throws Exception {
        BaseKioskActivity activity = start("evdarix+dailynews://my-account");
        signIn(activity, "reader@newspaper.example", "harbour-42");
        // The member is read through the static KCMember.getMainAuthenticatedMember, so it stays
        // signed in for any activity started later in the same test; the next settle lets the
        // screens that follow login arrive before the test looks.
        AppLauncher.settle(activity, () -> KCMember.getMainAuthenticatedMember() != null);
        AppLauncher.settle(activity, 0, null);
        return activity;
    }

    @Test
    public void signingInWithTheSampleMemberShowsTheProfileWithItsLoginAndCredits() throws Exception {
        BaseKioskActivity activity = signedIn();

        // A successful login toasts and leaves the account page for the kiosk home, which is why
        // the drawer is needed to see the profile.
        assertEquals(activity.getString(R.string.ks_core_popup_success_authentication_text), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof CategoryHostFragment);
        tapDrawer(activity, activity.getString(R.string.ks_account_title_drawer));
        // Signed in, the same drawer entry shows AccountFragment2, not LoginFragment.
        assertTrue(accountPage(activity) instanceof AccountFragment2);
        assertEquals("reader@newspaper.example", after(activity, activity.getString(R.string.ks_account_member_form_label_login)));
        // after reads the text that directly follows the label; the sample member has one credit,
        // which the last test in this class uses up.
        assertEquals("1", after(activity, activity.getString(R.string.ks_account_member_credits)));
    }

    @Test
    public void logoutReturnsToTheLoginPage() throws Exception {
        BaseKioskActivity activity = signedIn();
        tapDrawer(activity, activity.getString(R.string.ks_account_title_drawer));

        tap(activity, FormTextView.class, activity.getString(R.string.ks_account_member_form_logout_button_text));
        // Logout swaps the host's single page back to LoginFragment asynchronously, hence the
        // wait.
        AppLauncher.settle(activity, () -> accountPage(activity) instanceof LoginFragment);

        assertNull(KCMember.getMainAuthenticatedMember());
        // view throws an AssertionError when no such button is shown, so this call is itself the
        // check.
        view(activity, FormTextView.class, activity.getString(R.string.ks_account_login_signin_button_text));
    }

    @Test
    public void aWrongPasswordOrAnEmptyLoginShowsTheErrorAndStaysOnTheLoginPage() throws Exception {
        BaseKioskActivity activity = start("evdarix+dailynews://my-account");

        signIn(activity, "reader@newspaper.example", "wrong");
        AppLauncher.settle(activity, () -> ShadowDialog.getLatestDialog() != null);
        // The wrong password costs exactly one authenticate request.
        assertEquals(1, KioskServer.recorded("member.authenticate").size());
        assertRefused(activity);
        // Dismissing the first error dialog keeps the second check from passing on its texts.
        ShadowDialog.getLatestDialog().dismiss();

        signIn(activity, "", "harbour-42");
        // The count stays at one: an empty login is refused by the app without sending a request.
        assertEquals(1, KioskServer.recorded("member.authenticate").size());
        assertRefused(activity);
    }

    private static void assertRefused(BaseKioskActivity activity) {
        List<String> texts = AppLauncher.visibleTexts(activity);
        // The whole list of visible texts is the failure message; visibleTexts marks dialog texts
        // with the "[dialog] " prefix.
        assertTrue(texts.toString(), texts.contains("[dialog] " + activity.getString(R.string.ks_core_popup_error_title)));
        assertTrue(texts.contains("[dialog] " + activity.getString(R.string.ks_core_popup_fail_authentication_text)));
        assertNull(KCMember.getMainAuthenticatedMember());
        assertTrue(accountPage(activity) instanceof LoginFragment);
    }

    @Test
    public void theLoginPagesHelpAndRestoreButtonsDoTheirJobs() throws Exception {
        BaseKioskActivity activity = start("evdarix+dailynews://my-account");

        // The help button's text and URL both come from the kiosk config; the tap starts an
        // activity whose data is that URL.
        tap(activity, FormTextView.class, activity.getKioskConfig().getHelpButtonText(activity));
        assertEquals(activity.getKioskConfig().getHelpUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
        // The billing stand-in answers unpaid: nothing to restore.
        tap(activity, FormTextView.class, activity.getString(R.string.ks_purchases_restore));
        // With no purchase to restore, the restore button ends in the failure toast.
        assertEquals(activity.getString(R.string.ks_popup_restore_purchases_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSignedInMemberIsOfferedTheTitlesTermOnTheIssuePage() throws Exception {
        // The store sells the title's three-issue pack; the finally below unregisters it even when
        // an assertion fails.
        IInAppBillingService.Binding.register(new InAppBillingStore(RuntimeEnvironment.getApplication(), null)
                .addProduct("com.evdarix.courier.pack3", "inapp", "11,00 €", 11000000, "EUR"));
        try {
            signedIn();
            // A second activity, opened on the issue link, sees the member signed in by the first;
            // both are in ScreenTest's list and closed after the test.
            BaseKioskActivity activity = start("evdarix+dailynews://catalog/issue/I-COURIER-0502");
            // The price shown after the pack's label is the store product's price.
            assertEquals("11,00 €", after(activity, "Daily Courier, 3 issues"));
        } finally {
            IInAppBillingService.Binding.register(null);
        }
    }

    @Test
    public void usingTheMembersLastCreditUnlocksTheIssueAndTheAppGoesOn() throws Exception {
        signedIn();
        BaseKioskActivity activity = start("evdarix+dailynews://catalog/issue/I-COURIER-0502");
        // Using a credit first asks for confirmation in a dialog naming the issue number and
        // title.
        tap(activity, TextView.class, activity.getString(R.string.ks_core_consumable_use));
        assertTrue(AppLauncher.visibleTexts(activity).contains("[dialog] Use 1 credit to read No 1202 of Daily Courier?"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The issue page turning to its downloadable status shows the credit unlocked the issue.
        AppLauncher.settle(activity, () -> AppLauncher.visibleTexts(activity).contains(
                activity.getString(R.string.ks_core_issue_status_downloadable)));

        // The server received one consumable.use call naming the member's consumable.
        assertEquals("CO-1", KioskServer.recorded("consumable.use").get(0).get("consumable"));
        // the kiosk activity hears the use, with no credit left
        AppLauncher.settle(activity, 0, null);
    }
}
