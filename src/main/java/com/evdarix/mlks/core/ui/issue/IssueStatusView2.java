/*
 * Shows one issue as a cell with its cover, a status line centered at the bottom and a colored dot
 * to the left of that line. onMeasure places the title first, because the positions of the dot and
 * the cover depend on the title's measured size. setIssue binds the issue, passes it to the cover
 * view and registers with IssueEventDispatcher, and both status callbacks re-run the title and dot
 * update. The dot is green when the default release is AVAILABLE, transparent when the issue has
 * no right and is not available, and gray otherwise.
 */
package com.evdarix.mlks.core.ui.issue;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.selection.SelectableItem;
import com.evdarix.mlks.core.util.listeners.IssueEventDispatcher;

/**
 * View for a single issue with its availability status
 */
@SuppressLint("ViewConstructor")
public final class IssueStatusView2 extends FrameLayout implements KCIssue.ContextListener, KCIssueRelease.ContextListener {

    private static final String TAG = IssueStatusView2.class.getSimpleName();

    /**
     * Built either from a bare view or from a SelectableItem wrapper; getHolder returns null in
     * the first case.
     */
    public static class IssueStatusHolder extends RecyclerView.ViewHolder {

        private final IssueStatusView2 statusView;
        private SelectableItem<IssueStatusView2> holder;

        public IssueStatusHolder(IssueStatusView2 itemView) {
            super(itemView);
            statusView = itemView;
        }

        public IssueStatusHolder(final SelectableItem<IssueStatusView2> itemHolder) {
            super(itemHolder);
            statusView = itemHolder.getContentView();
            holder = itemHolder;
        }

        public IssueStatusView2 getIssueView() {
            return statusView;
        }

        public SelectableItem<IssueStatusView2> getHolder() {
            return holder;
        }
    }

    private final BaseKioskActivity activity;

    private final IssueCoverView card;

    private final TextView titleView;

    private final KSDotView statusDot;

    /**
     * issue currently bound to the view
     */
    private KCIssue issue;

    public IssueStatusView2(BaseKioskActivity activity) {
        super(activity);
        this.activity = activity;

        card = new IssueCoverView(activity, 1);
        addView(card);

        titleView = new TextView(activity);
        titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        addView(titleView);

        statusDot = new KSDotView(activity);
        addView(statusDot);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        final int m = activity.getKioskConfig().getDefaultPadding(activity);

        // The dot diameter is 10 dp in pixels; at density 2.0 that is 20 px.
        final int d = Math.round(10 * getResources().getDisplayMetrics().density);

        measureChild(titleView, widthMeasureSpec, heightMeasureSpec);

        final int titleWidth = titleView.getMeasuredWidth();
        final int titleHeight = titleView.getMeasuredHeight();

        // Centers the title horizontally: w=200 and a title 80 px wide give X 60.
        titleView.setX((w - titleWidth) / 2);
        titleView.setY(h - titleHeight - m / 2);

        statusDot.getLayoutParams().width = d;
        statusDot.getLayoutParams().height = d;
        // Continuing the example with d=20 and m=16, the dot's X is 60-20-8=32.
        statusDot.setX((w - titleWidth) / 2 - d - m/2); // on the left of the title
        // This aligns the dot's center with the title's center, since both equal h - titleHeight/2
        // - m/2 apart from rounding. Example: h=300, titleHeight=30 gives dot Y 267 (center 277)
        // and title Y 262 (center 277).
        statusDot.setY(h - (d + titleHeight + m) / 2);
        measureChild(statusDot, widthMeasureSpec, heightMeasureSpec);

        card.setGravity(Gravity.CENTER);
        card.setY(m);
        card.getLayoutParams().width = w;
        card.getLayoutParams().height = h - titleHeight - 2 * m;
        // The cover is measured with an exact height of whatever is left above the title; for
        // example, 300-30-32=238.
        measureChild(card, widthMeasureSpec, MeasureSpec.makeMeasureSpec(h - titleHeight - 2 * m, MeasureSpec.EXACTLY));

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets a new issue on the view.
     *
     * @param issue the new issue
     */
    public void setIssue(final KCIssue issue) {
        // Same skip rule as IssueCardView: same mid or both null means no work. A null issue is
        // still passed to the cover view, and the update methods then turn the dot gray.
        if ((issue != null || this.issue != null) &&
                (this.issue == null || issue == null || !issue.getMid().equals(this.issue.getMid()))) {

            this.issue = issue;

            card.setIssue(issue);

            if (this.issue != null) {
                final KioskCore kioskCore = activity.getPurchaseManager();

                // set title & listener
                titleView.setText(activity.getKioskConfig().getIssueStatusText(activity, this.issue));
                IssueEventDispatcher.getInstance(kioskCore).addReleaseListener(
                        this.issue, KCIssue.getDefaultRelease(kioskCore, this.issue), this);
            }

            updateTitle();
            updateStatus();
        }
    }

    /**
     * Clears only the issue and the cover; the title and dot keep their state. Because the field
     * is null afterwards, the next non-null setIssue always rebinds.
     */
    public void clear2() {
        issue = null;
        card.clearCover();
    }

    /**
     * Gets the issue currently bound to the view.
     *
     * @return the issue
     */
    public KCIssue getIssue() {
        return issue;
    }

    @Override
    public void contextDidChangeStatusOfIssueRelease(final KCIssue issue,
        final KCIssueRelease issueRelease, KCIssueRelease.Status status) {
        refresh();
    }

    @Override
    public void contextDidChangeStatusOfIssue(KCIssue issue, KCIssue.Status status) {
        refresh();
    }

    private void refresh() {
        updateTitle();
        updateStatus();
    }

    private void updateTitle() {
        if (issue != null) {
            titleView.setText(activity.getKioskConfig().getIssueStatusText(activity, issue));
        }
    }

    /**
     * A missing issue or missing default release counts as not available.
     */
    private void updateStatus() {
        boolean available = false;
        if (issue != null) {
             final KCIssueRelease release = KCIssue.getDefaultRelease(activity.getPurchaseManager(), issue);
             if (release != null) {
                 final KCIssueRelease.Status status = KCIssueRelease.getStatus(release);
                 available = (status == KCIssueRelease.Status.AVAILABLE);
             }
        }

        // Without the right and not available, the dot is hidden
        if (issue != null && !issue.getHasRight() && available == false) {
            statusDot.setColor(Color.TRANSPARENT);
        } else {
            statusDot.setColor(available ? Color.GREEN : Color.GRAY);
        }
    }
}
