/*
 * Shows either a login screen or an account screen in a child container, chosen from a Realm query
 * for the authenticated main member, with a loading overlay on top. The query and the listener
 * registration on the purchase manager happen in onResume, and the listener is removed in onPause,
 * so auth and logout callbacks reach this UI only while it is resumed. On success or logout, the
 * listener hides the overlay, posts analytics, and then either dismisses the fragment or swaps the
 * content through updateContent.
 */
package com.evdarix.mlks.module.account;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.operations.AuthenticateMember;
import com.evdarix.lib.mlkc.operations.LogoutMemberOperation;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.core.ui.loading.LoadingOverlay;
import com.evdarix.mlks.module.web.BaseFragment;
import com.evdarix.mlks.module.web.CoreFragment;
import com.evdarix.mlks.module.web.TitleProvider;

import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

public class AccountFragment extends BaseFragment
{
    /**
     * The static id is generated once per process and shared by all instances, so every child
     * replace targets the same container id.
     */
    private final static int containerId = View.generateViewId();

    /**
     * This holds the authenticated main members found on the last resume; a non-empty result
     * selects the account screen.
     */
    private RealmResults<KCMember> members;

    /**
     * This is the child fragment currently shown; updateContent compares its class name with the
     * next candidate to avoid replacing it with the same type.
     */
    private Fragment
            currentFragment;

    private FrameLayout
            contentFrame;

    private LoadingOverlay
            loadingView;

    /**
     * One object implements both the authentication and logout listener interfaces and is added
     * and removed as a single listener.
     */
    private final class AuthListener implements AuthenticateMember.AuthenticateMemberListener, LogoutMemberOperation.LogoutListener
    {

        @Override
        public void onAuthenticationStart(final AuthenticateMember authenticateMember)
        {
            // loadingView stays null until createContentView runs, so each callback checks it
            // before toggling the overlay.
            if (loadingView != null)
            {
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAuthenticationFailure(final AuthenticateMember authenticateMember)
        {
            if (loadingView != null)
            {
                loadingView.setVisibility(View.GONE);
            }

            if (coreActivity != null)
            {
                // A failed login is reported to analytics before the error alert is shown.
                coreActivity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_FAIL_LOGIN, null));

                coreActivity.showAlert(
                        R.string.ks_core_popup_error_title,
                        R.string.ks_core_popup_fail_authentication_text);
            }
        }

        @Override
        public void onAuthenticationSuccess(final AuthenticateMember authenticateMember)
        {
            if (loadingView != null)
            {
                loadingView.setVisibility(View.GONE);
            }

            if (coreActivity != null)
            {
                // Unlocks the drawer that onCreate locks when sign-in is required.
                coreActivity.unlockDrawer();
            }

            Toast.makeText(coreActivity, R.string.ks_core_popup_success_authentication_text, Toast.LENGTH_LONG).show();

            // The fragment is dismissed before the activity is told the member changed and the
            // finish-login event carries the member.
            dismiss();

            if (coreActivity != null)
            {
                coreActivity.onMemberChanged();

                final Map<String, Object> info = new HashMap<>(1);
                // The event payload holds the main authenticated member as read at success time.
                info.put("member", KCMember.getMainAuthenticatedMember());

                coreActivity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_FINISH_LOGIN, info));
            }
        }

        @Override
        public void onLogoutStarted(final LogoutMemberOperation logoutMemberOperation)
        {
            if (loadingView != null)
            {
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLogoutCancelled(final LogoutMemberOperation logoutMemberOperation)
        {
            if (loadingView != null)
            {
                loadingView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLogoutCompleted(final LogoutMemberOperation logoutMemberOperation)
        {
            if (loadingView != null)
            {
                loadingView.setVisibility(View.GONE);
            }

            // Resets the stored last refresh time to 0 on logout. requireContext throws if the
            // fragment is no longer attached.
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    .putLong("SP_LAST_RAW_RIGHT_REFRESH_TIME", 0)
                    .apply();

            if (coreActivity != null)
            {
                // With no logout destination configured, the fragment stays open and updateContent
                // switches it to the login screen; otherwise it closes and the activity handles
                // the member change.
                if (coreActivity.getKioskConfig().getLogoutDestination() == null)
                {
                    updateContent();
                }
                else
                {
                    dismiss();

                    coreActivity.onMemberChanged();
                }


                coreActivity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_FINISH_LOGOUT, null));
            }
        }
    }

    private final AuthListener authListener = new AuthListener();

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When sign-in is required and no main member is authenticated, the drawer is locked and
        // the fragment cannot be cancelled until a login succeeds.
        if (coreActivity.getKioskConfig().isSignInRequired() && KCMember.getMainAuthenticatedMember() == null)
        {
            ((BaseKioskActivity) getActivity()).lockDrawer();

            setCancelable(false);
        }
    }

    @Override
    public View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        if (coreActivity == null)
        {
            return null;
        }

        // The overlay is added after the content frame so it draws above it, and it starts hidden.
        final FrameLayout out = new FrameLayout(coreActivity);
        {
            contentFrame = new FrameLayout(coreActivity);
            contentFrame.setId(containerId);
            contentFrame.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

            loadingView = new LoadingOverlay(coreActivity);
            loadingView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            loadingView.setVisibility(View.GONE);

            out.addView(contentFrame);
            out.addView(loadingView);
        }

        return out;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The query runs again on each resume, so updateContent sees the current authentication
        // state.
        members = RealmManager.getRealm()
                .where(KCMember.class)
                .equalTo("isMainMember", true)
                .equalTo("isAuthenticated", true)
                .findAll();

        if (authListener != null && coreActivity != null)
        {
            coreActivity.getPurchaseManager().addListener(authListener);
        }

        updateContent();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (authListener != null && coreActivity != null)
        {
            coreActivity.getPurchaseManager().removeListener(authListener);
        }
    }

    private void updateContent()
    {
        if (coreActivity == null)
        {
            return;
        }

        final CoreFragment next;

        // The login screen is chosen only when the results exist, are loaded and are empty. Null
        // or still-loading results fall back to the account screen.
        if (members == null || !members.isLoaded() || members.size() > 0)
        {
            next = new AccountFragment2();
        }
        else
        {
            next = new LoginFragment();
        }

        // The content is replaced only when the screen type changes. commitAllowingStateLoss lets
        // the swap happen even after the activity's state has been saved, for example from a
        // logout callback.
        if (contentFrame != null && (currentFragment == null || !currentFragment.getClass().getName().equals(next.getClass().getName())))
        {
            currentFragment = next;

            getChildFragmentManager().beginTransaction()
                    .setReorderingAllowed(false)
                    .replace(contentFrame.getId(), currentFragment).commitAllowingStateLoss();

            final io.reactivex.subjects.PublishSubject<AnalyticsEvent> bus = coreActivity.getEventBus();
            if (next instanceof LoginFragment)
            {
                bus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_PRESENT_LOGIN, null));
            }
            else
            {
                bus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_PRESENT_ACCOUNT, null));
            }


            // This cast requires both candidate screens to implement TitleProvider; otherwise it
            // throws ClassCastException.
            coreActivity.setTitle(((TitleProvider) next).getTitle(coreActivity));
        }
    }

    @Override
    public String getTitle(final Context context)
    {
        // This title is for the host fragment; the child screens set their own title through
        // updateContent.
        return context.getString(R.string.ks_account_title);
    }
}
