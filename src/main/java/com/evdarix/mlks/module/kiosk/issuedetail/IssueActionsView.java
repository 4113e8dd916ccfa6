/*
 * Shows up to two buttons for an issue: one opens the article summary, the other opens a preview
 * issue and draws its download progress. The constructor builds only the buttons that the
 * activity's kiosk configuration allows. The summary button starts hidden when the issue has no
 * articles yet. In that case it posts a summary fetch, and a Realm change listener reveals the
 * button once articles arrive. The listener is registered only while the view is attached. The
 * preview button is redrawn from download callbacks that the issue event dispatcher delivers
 * through one adapter object. onMeasure places the buttons side by side, each taking half the
 * width when both are shown.
 */
package com.evdarix.mlks.module.kiosk.issuedetail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.FetchSummaryOperation;
import com.evdarix.lib.mlkc.operations.IssueReleaseDownloadOperation;
import com.evdarix.lib.mlkc.operations.InstallIssueReleaseOperation;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.actions.LibraryActions;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.core.ui.form.FormLabelView;
import com.evdarix.mlks.core.util.listeners.IssueEventDispatcher;
import com.evdarix.mlks.drawer.KioskConfig;

import io.realm.RealmChangeListener;

@SuppressLint("ViewConstructor")
public final class IssueActionsView extends FrameLayout {
    private static final String TAG = IssueActionsView.class.getSimpleName();

    /**
     * One Paint is reused for every progress-overlay draw, so onDraw allocates nothing.
     */
    private final Paint progressPaint;
    /**
     * The last progress and duration reported by onProgress. A duration of 0 means no download has
     * been reported, and onDraw then skips the overlay.
     */
    private long progress;
    private long duration;
    /**
     * One object receives both download and install callbacks for the preview issue's default
     * release.
     */
    private final IssueListenerAdapter downloadListener;
    private final BaseKioskActivity activity;
    private final KCIssue issue;
    /**
     * Reveals the summary button when the observed issue reports a non-zero article count. It
     * never hides the button again.
     */
    private final RealmChangeListener<KCIssue> issueChangeListener;
    private final FormLabelView summaryButton;
    /**
     * Null when KCIssue.getPreview finds no preview for this issue. In that case no preview button
     * is created.
     */
    private final KCIssue previewIssue;
    private final FormLabelView previewButton;

    public IssueActionsView(final BaseKioskActivity activity, KCIssue issue) {
        super(activity);
        this.progressPaint = new Paint();
        this.progress = 0;
        this.duration = 0;
        this.downloadListener = new IssueListenerAdapter() {
            @Override
            public void onStarted(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
                // Raising duration to at least 1 while progress is still 0 makes onDraw tint the
                // whole button width as soon as the download starts, before the first progress
                // report.
                duration = Math.max(duration, 1);
                if (previewButton != null) {
                    previewButton.invalidate();
                }
            }

            @Override
            public void onProgress(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, long progress, long duration, Status status) {
                // The callback's parameters shadow the fields, so the outer instance is named
                // explicitly.
                IssueActionsView.this.progress = progress;
                IssueActionsView.this.duration = duration;
                if (previewButton != null) {
                    previewButton.invalidate();
                }
            }

            @Override
            public void onError(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {}

            @Override
            public void onCancelled(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {}
            @Override
            public void onCompleted(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {}
            @Override
            public void onInstallStarted(InstallIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, Status status) {}
            @Override
            public void onInstallFailed(InstallIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, Status status) {}
            @Override
            public void onInstallCompleted(InstallIssueReleaseOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
                // Completing the preview install opens the preview issue immediately, while the
                // view is shown. The dispatcher holds the listener until the closed view is
                // collected.
                if (previewIssue != null && isAttachedToWindow()) {
                    LibraryActions.openIssue(activity, previewIssue, Status.getEmpty());
                }
            }
        };


        this.activity = activity;
        this.issue = issue;
        this.issueChangeListener = new RealmChangeListener<KCIssue>() {
            @Override
            public void onChange(KCIssue element) {
                // The null check covers issues the kiosk config does not let the user access,
                // since no summary button exists for them.
                if (summaryButton != null && (element.getNumberOfArticles()) != 0) {
                    summaryButton.setVisibility(VISIBLE);
                }
            }
        };

        final KioskConfig kioskConfig = this.activity.getKioskConfig();
        final Context appContext = activity.getApplicationContext();
        if (kioskConfig.canAccessIssue(issue)) {
            summaryButton = new FormLabelView(activity);
            summaryButton.setText(R.string.ks_kiosk_front_issue_view_summary_button_title);
            summaryButton.setCompoundDrawablesWithIntrinsicBounds(
                    IssueUiUtils.getTintedDrawable(activity, R.drawable.ic_list_24dp, kioskConfig.getAccentTintColor(appContext)),
                    null,
                    null,
                    null
            );
            // Hidden until the article count is known to be non-zero, either just below or later
            // through issueChangeListener.
            summaryButton.setVisibility(GONE);
            summaryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the issue mid is passed. With a null object id, the summary fragment
                    // leaves its trailing action row unbound.
                    activity.addFragment(IssueSummaryFragment.newInstance(
                            IssueActionsView.this.issue.getMid(), null
                    ));
                    activity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.TITLE_ON_CLICK_SUMMARY, null));
                }
            });
            addView(summaryButton);

            // No articles are stored yet, so a summary fetch is posted. Its results reach the view
            // only through the Realm change listener added in onAttachedToWindow.
            if (this.issue.getNumberOfArticles() == 0) {
                final FetchSummaryOperation fetchSummaryOperation = new FetchSummaryOperation(this.activity.getPurchaseManager());
                fetchSummaryOperation.setIssueObjectId(this.issue.getObjectId());
                this.activity.getPurchaseManager().postToMain(fetchSummaryOperation);
            } else {
                summaryButton.setVisibility(VISIBLE);
            }
        } else {
            summaryButton = null;
        }

        previewIssue = KCIssue.getPreview(issue);
        if (kioskConfig.canDownloadIssue(issue) && previewIssue != null) {
            final KioskCore kioskCore = this.activity.getPurchaseManager();
            previewButton = new FormLabelView(activity) {
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);

                    // The tint covers the part not yet downloaded, from the progress point to the
                    // right edge. For example, progress 30 of duration 100 on a 200-pixel canvas
                    // tints x 60 to 200.
                    if (duration != 0) {
                        progressPaint.setColor(kioskConfig.getAccentTintColor(appContext));
                        // Alpha 90 out of 255 keeps the button text readable under the tint.
                        progressPaint.setAlpha(90);
                        canvas.drawRect(
                                Math.round(progress * canvas.getWidth() / duration),
                                0,
                                canvas.getWidth(),
                                canvas.getHeight(),
                                progressPaint
                        );
                    }
                }
            };
            previewButton.setText(R.string.ks_kiosk_front_issue_view_preview_button_title);
            previewButton.setCompoundDrawablesWithIntrinsicBounds(
                    IssueUiUtils.getTintedDrawable(activity, R.drawable.ic_visibility_24dp, kioskConfig.getAccentTintColor(appContext)),
                    null,
                    null,
                    null
            );
            previewButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final KCIssueRelease defaultRelease = KCIssue.getDefaultRelease(kioskCore, previewIssue);
                    // A tap while the default release is downloading only logs analytics.
                    // Otherwise, including when there is no default release, the preview issue
                    // opens.
                    if (defaultRelease == null ||
                            KCIssueRelease.getStatus(defaultRelease) != KCIssueRelease.Status.DOWNLOADING
                            ) {
                        LibraryActions.openIssue(activity, previewIssue, Status.getEmpty());
                    }
                    activity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.TITLE_ON_CLICK_PREVIEW, null));
                }
            });
            addView(previewButton);

            // The listener is bound to the preview's default release as it exists at construction.
            // A release that is chosen later would not be followed.
            IssueEventDispatcher.getInstance(kioskCore).addReleaseListener(
                    previewIssue,
                    KCIssue.getDefaultRelease(kioskCore, previewIssue),
                    downloadListener
            );
        } else {
            previewButton = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        issue.addChangeListener(issueChangeListener);
        // Calling onChange right away catches articles that were stored before the listener was
        // added, such as a fetch that finished while the view was detached.
        issueChangeListener.onChange(issue);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the listener on detach keeps Realm from calling into a view that is no longer
        // shown.
        issue.removeChangeListener(issueChangeListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int totalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        final int spacing = activity.getKioskConfig().getDefaultSpacing(getContext());

        // Both buttons visible: each one takes half of the width minus the spacing
        int childWidthMeasureSpec = widthMeasureSpec;
        // For example, a total width of 720 with spacing 16 gives each button round(704 / 2) =
        // 352. The preview button then starts at x = 368.
        if (summaryButton != null && summaryButton.getVisibility() != GONE && previewButton != null) {
            childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    Math.round((totalWidth - spacing) / 2f),
                    View.MeasureSpec.EXACTLY
            );
        }

        if (summaryButton != null && summaryButton.getVisibility() != GONE) {
            // A height spec of 0 means UNSPECIFIED, so each button takes its natural height.
            summaryButton.measure(childWidthMeasureSpec, 0);
            // The measured size is copied into the layout params so that FrameLayout's own measure
            // pass at the end reproduces it.
            summaryButton.getLayoutParams().width = summaryButton.getMeasuredWidth();
            summaryButton.getLayoutParams().height = summaryButton.getMeasuredHeight();
            // Buttons are placed with setX and setY rather than gravity or margins.
            summaryButton.setX(0);
            summaryButton.setY(0);
        }

        if (previewButton != null) {
            previewButton.measure(childWidthMeasureSpec, 0);
            previewButton.getLayoutParams().width = previewButton.getMeasuredWidth();
            previewButton.getLayoutParams().height = previewButton.getMeasuredHeight();
            if (summaryButton != null && summaryButton.getVisibility() != GONE) {
                previewButton.setX(summaryButton.getMeasuredWidth() + spacing);
            } else {
                // When the summary button is missing or GONE, the preview button keeps the full
                // width spec and sits at the left edge.
                previewButton.setX(0);
            }
            previewButton.setY(0);
        }

        // Runs last so that the frame sizes itself from the children's updated layout params.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Combines both listener interfaces so that one anonymous object can be passed to
     * addReleaseListener. Every callback must still be implemented there.
     */
    private static abstract class IssueListenerAdapter implements IssueReleaseDownloadOperation.IssueReleaseDownloadListener, InstallIssueReleaseOperation.InstallListener {}
}
