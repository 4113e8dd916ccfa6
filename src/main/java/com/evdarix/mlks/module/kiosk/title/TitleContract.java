/*
 * Defines how the title screen's view and presenter talk to each other. The view side exposes show
 * methods that render data and state. The presenter side exposes the actions that the view
 * forwards from user taps. IssueStatus carries a single issue's state from the presenter's status
 * stream to the view.
 */
package com.evdarix.mlks.module.kiosk.title;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCVersion;

import io.reactivex.Observable;
import io.realm.RealmResults;

public interface TitleContract
{
    /**
     * An immutable snapshot emitted by observeIssueStatus. TitleFragment2 reads status as a code
     * from 0 to 5, uses label only for code 0 and uses progress only for code 2.
     */
    final class IssueStatus
    {
        private final int status;
        private final String label;
        private final int progress;

        public IssueStatus(int status, String label, int progress)
        {
            this.status = status;
            this.label = label;
            this.progress = progress;
        }

        public int getStatus()
        {
            return status;
        }

        public String getLabel()
        {
            return label;
        }

        public int getProgress()
        {
            return progress;
        }
    }

    interface TitleView
    {
        void showLoading(boolean show);
        void showIssue(KCIssue issue, boolean favorite);
        void showArticleMode();
        void showPreview(boolean visible, boolean enabled);
        void showAddins(RealmResults<KCIssue> issues);
        void showOtherIssues(RealmResults<KCIssue> issues);
        /**
         * The index picks which entry of versions has its name displayed, so it must be a valid
         * position in that list.
         */
        void showVersions(RealmResults<KCVersion> versions, int index);
        void showFavoriteButton();
        void showSummaryButton();
        void onFavoriteChanged(boolean isFavorite);
        void showOfflineMessage();
        void showConnection(boolean show);
    }

    interface TitlePresenter
    {
        void detach();
        void loadTitle(String titleId);
        void selectVersion(KCVersion version);
        void openOtherIssue(KCIssue issue);
        /**
         * TitleFragment2 subscribes to this for each issue it shows and keeps the subscription
         * until it resets its views.
         */
        Observable<IssueStatus> observeIssueStatus(String issueId);
        void onMainAction();
        void openIssue(KCIssue issue);
        void openPreview();
        void openSummary();
        void toggleFavorite();
        void release();
        void signIn();
    }
}
