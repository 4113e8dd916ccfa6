/*
 * Shows one locally stored issue in a scrolling screen, keeping only the issue's object id in its
 * arguments and saved state so the issue can be queried again from Realm whenever the fragment is
 * recreated. newInstance stores the id, onCreate takes the saved-state id before the argument id
 * and looks the issue up, and onCreateView wraps an IssueView in a ScrollView. onStart then sets
 * the activity title and may show an offline snackbar. The issue field is shared by every
 * lifecycle method and stays null when the lookup finds nothing.
 */
package com.evdarix.mlks.module.kiosk.issue;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.web.TitleProvider;

final public class IssueFragment extends Fragment implements TitleProvider {

    private final static String TAG = IssueFragment.class.getSimpleName();
    private IssueView issueView;
    private ScrollView scrollView;
    private KCIssue issue;

    public static IssueFragment newInstance(final KCIssue issue) {

        // Store the issue object id in the arguments
        final IssueFragment fragment = new IssueFragment();
        final Bundle bundle = new Bundle();
        // Only the id travels in the bundle; onCreate turns it back into a Realm object, so if no
        // stored issue has this objectId the field stays null and the screen is left empty.
        bundle.putString("ISSUE_OBJECT_ID", issue.getObjectId());
        fragment.setArguments(bundle);

        // Result
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve issue object id
        String issueObjectId = null;

        // Get object id from savedInstance, else from the arguments
        if (savedInstanceState != null) {
            // When saved state exists the arguments are never read, so an issue that was invalid
            // at save time (key not written) leaves the id null here.
            issueObjectId = savedInstanceState.getString("ISSUE_OBJECT_ID");
        } else if (getArguments() != null) {
            issueObjectId = getArguments().getString("ISSUE_OBJECT_ID");
        }

        // Retrieve local issue
        if (issueObjectId != null) {
            // findFirst yields the first match or null; the returned Realm object can later become
            // invalid, which is why validity is checked again before use.
            issue = (KCIssue) RealmManager.getRealm().where(KCIssue.class)
                    .equalTo("objectId", issueObjectId)
                    .findFirst();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Create the content scrollview
        scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Retrieve activity
        final FragmentActivity contextActivity = getActivity();
        // When any check fails, an empty ScrollView is still returned, so the fragment shows a
        // blank page instead of failing.
        if (issue != null && issue.isValid() && contextActivity instanceof BaseKioskActivity) {

            // Create the issue view
            issueView = new IssueView((BaseKioskActivity) contextActivity, this.issue);
            issueView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scrollView.addView(issueView);
        } else {
            AppLog.verbose(TAG, "mIssue is null");
        }

        // Result
        return scrollView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clear issue view
        if (issueView != null) {
            // Clears the Glide images of the blurred background and the cover that the destroyed
            // view was holding.
            issueView.clearCover();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Retrieve context
        final FragmentActivity activity = getActivity();
        final Context context = getContext();

        // Set main title
        if (activity != null && context != null) {
            activity.setTitle(getTitle(context));
        }

        // Offline mode
        if (activity instanceof BaseKioskActivity) {

            // Retrieve config
            final KioskConfig config = ((BaseKioskActivity) activity).getKioskConfig();

            // Check offline mode
            if (config.isDebugMode() && context != null && IssueUiUtils.isOfflineModeEnabled(context)) {
                // scrollView is null until onCreateView has run, so the snackbar is skipped when
                // there is no view to attach it to.
                if (scrollView != null) {

                    // Show snack-bar
                    IssueUiUtils.showOfflineSnackbar(scrollView, config);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store issue
        if (this.issue != null && this.issue.isValid()) {
            // Nothing is written for a missing or deleted issue, so a restored fragment then finds
            // no id and loads no issue.
            outState.putString("ISSUE_OBJECT_ID", this.issue.getObjectId());
        }
    }

    @Override
    public String getTitle(Context context) {
        // Falls back to the literal "Issue" when the issue, its parent version or that version's
        // parent title is missing.
        return (issue != null && issue.getParentVersion() != null && issue.getParentVersion().getParentTitle() != null) ? issue.getParentVersion().getParentTitle().getName() : "Issue";
    }
}
