/*
 * Builds the detail screen for one issue as a FrameLayout whose children are placed by hand in
 * onMeasure. The constructor creates a blurred background band, the cover, date, title, status, a
 * consumable button and a vertical actions column holding issue actions, an optional sign-in
 * button, terms card and add-ins. It then registers for status changes with IssueEventDispatcher
 * and posts an analytics event. onMeasure puts the cover in the left half and the text in the
 * right half of the band, then stacks the actions column below whichever is lower. The two
 * listener callbacks refresh the status text and the terms card, and clearCover releases images
 * when the host view goes away.
 */
package com.evdarix.mlks.module.kiosk.issue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.consumable.Consumables;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.actions.LibraryActions;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.util.listeners.IssueEventDispatcher;
import com.evdarix.mlks.core.catalog.TermUtils;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.core.ui.form.FormTextView;
import com.evdarix.mlks.core.ui.form.FormLabelView;
import com.evdarix.mlks.core.ui.issue.IssueCoverView;
import com.evdarix.mlks.module.kiosk.issuedetail.IssueActionsView;
import com.evdarix.mlks.module.kiosk.issuedetail.IssueAddInsCard;
import com.evdarix.mlks.module.kiosk.issuedetail.TermsCard;

import io.realm.RealmResults;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

/**
 * The lint check is suppressed because the only constructor takes an activity and an issue, so
 * this view cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
final public class IssueView extends FrameLayout implements KCIssue.ContextListener, KCIssueRelease.ContextListener {

    private final static String TAG = IssueView.class.getSimpleName();
    private final BaseKioskActivity activity;
    private final ImageView coverImage;
    private final IssueCoverView issueCover;
    private final TextView dateView;
    private final TextView titleView;
    private final FormTextView statusView;
    private final FormTextView consumableButton;
    private final LinearLayout actionsLayout;
    private final KCIssue issue;
    /**
     * Null when the issue was not eligible for terms at construction; the card is then never added
     * later, and updateTermsVisibility does nothing.
     */
    private final TermsCard termsCard;

    public IssueView(final BaseKioskActivity activity, final KCIssue issue) {
        super(activity);

        // Init
        this.activity = activity;
        final KioskConfig config = activity.getKioskConfig();
        final KCMember mainAuthenticatedMember = KCMember.getMainAuthenticatedMember();
        final KioskCore kioskCore = this.activity.getPurchaseManager();

        this.issue = issue;

        // Blurred cover background
        coverImage = new ImageView(activity);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setBackgroundColor(config.getCoverBackgroundColor());
        // When the cover is disabled, the band shows only the plain background color.
        if (config.isIssueCoverEnabled()) {
            final RequestOptions coverOptions = new RequestOptions()
                    .autoClone()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transforms(new BlurTransformation(35, 7), new ColorFilterTransformation(0x44000000));
            // Blurs and color-filters the issue cover into the full-width background band; disk
            // caching keeps both the source and the transformed result.
            Glide.with(activity).load(KCIssue.cover(this.issue)).apply(coverOptions).into(coverImage);
        }
        addView(coverImage);

        // Issue cover
        issueCover = new IssueCoverView(activity, 0);
        issueCover.setIssue(this.issue);
        issueCover.setBorder(0);
        issueCover.getImageView().setBackgroundColor(Color.WHITE);
        // Elevation exists only from API 21, so older devices show the cover without a shadow.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            issueCover.setElevation(10f);
        }
        issueCover.setGravity(Gravity.RIGHT | Gravity.TOP);
        addView(issueCover);

        // Issue date
        dateView = new TextView(activity);
        dateView.setText(config.formatIssueDate(issue));
        dateView.setTextColor(config.getShadowColor());
        dateView.setTextSize(config.getIssueTitleSize());
        dateView.setTypeface(config.getIssueTitleFont(activity));
        addView(dateView);

        // Issue title
        titleView = new TextView(activity);
        final KCTitle parentTitle;
        // Without a parent version or parent title the title view keeps no text but is still added
        // and positioned.
        if (issue.getParentVersion() != null &&
                issue.getParentVersion().getParentTitle() != null) {
            parentTitle = issue.getParentVersion().getParentTitle();
        } else {
            parentTitle = null;
        }
        if (parentTitle != null) {
            titleView.setText(config.getTitleName(parentTitle));
        }
        titleView.setTextColor(config.getPlaceholderColor());
        titleView.setTextSize(config.getIssueTitleSize(activity));
        titleView.setTypeface(config.getBoldTypeface());
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView);

        // Status
        statusView = new FormTextView(activity);
        IssueUiUtils.setIssueStatusText(config, kioskCore, this.issue, statusView);
        // Sets the visibility of statusView, which onMeasure reads to decide whether to place the
        // status and shift the views below it.
        IssueUiUtils.updateActionButtonVisibility2(config, this.issue, statusView);
        addView(statusView);

        // Consumable usage button
        final List<KCConsumable> consumables = Consumables.getUnexpiredUnusedConsumables();
        consumableButton = new FormTextView(activity);
        consumableButton.setText(R.string.ks_core_consumable_use);
        consumableButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IssueUiUtils.showConsumableUsePopup(activity, issue, consumables.get(0));
            }
        });
        addView(consumableButton);

        // Custom click action
        View[] clickableComponents = new View[]{statusView, issueCover};
        // Both the status text and the cover open the issue with an empty status.
        for (View component : clickableComponents) {
            component.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LibraryActions.openIssue(activity, IssueView.this.issue, Status.getEmpty());
                }
            });
        }

        // Actions
        actionsLayout = new LinearLayout(activity);
        actionsLayout.setOrientation(LinearLayout.VERTICAL);
        actionsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // With SHOW_DIVIDER_MIDDLE, this transparent divider puts a gap of the default spacing
        // between consecutive entries of the column, but none above the first or below the last.
        actionsLayout.setDividerDrawable(new ColorDrawable(Color.TRANSPARENT) {

            @Override
            public int getIntrinsicHeight() {
                return config.getDefaultSpacing(activity);
            }

            @Override
            public int getIntrinsicWidth() {
                return 1;
            }
        });
        addView(actionsLayout);

        // Issue actions
        IssueActionsView actionsLayout2 = new IssueActionsView(activity, issue);
        actionsLayout.addView(actionsLayout2);

        // sign-in button
        if (config.isMemberLoggedIn() && mainAuthenticatedMember == null) {
            final FormLabelView signinButton = new FormLabelView(activity);
            signinButton.setText(R.string.ks_kiosk_front_issue_view_signin_button_text);
            signinButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    IssueUiUtils.showAccountPage(activity, false);
                }
            });
            actionsLayout.addView(signinButton);
        }

        // Show terms card
        if (!issue.getHasRight() && TermUtils.getPurchasableTerms(this.issue).size() > 0) {
            termsCard = new TermsCard(activity, this.issue);
            termsCard.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            actionsLayout.addView(termsCard);
        } else {
            termsCard = null;
        }

        // Listen for issue events
        final KCIssueRelease defaultRelease = KCIssue.getDefaultRelease(kioskCore, issue);
        // Registers this view for status changes of the issue and its default release, which reach
        // the two listener methods below.
        IssueEventDispatcher.getInstance(kioskCore).addReleaseListener(this.issue, defaultRelease, this);

        // Add-ins
        RealmResults<KCIssue> addins = KCIssue.getAddIns(issue);
        // The add-ins card is added only when the issue has at least one add-in.
        if (addins.size() > 0) {
            actionsLayout.addView(new IssueAddInsCard(activity, addins));
        }

        // send tracking
        Map<String, Object> trackingParams = new HashMap<>(1);
        trackingParams.put("issue", this.issue);
        // Posts one KIOSK_PRESENT_ISSUE event each time an IssueView is constructed, carrying the
        // issue under the "issue" key.
        activity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.KIOSK_PRESENT_ISSUE, trackingParams));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Init
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final KioskConfig config = activity.getKioskConfig();
        final int margin = config.getDefaultPadding(activity);
        final int padding = config.getDefaultSpacing(activity);
        // Band height is 250 dp on tablets and 170 dp on phones, converted to pixels; for example
        // a phone at density 2 gives 340 px.
        final int coverHeight = Math.round((IssueUiUtils.isTablet(activity) ? 250 : 170) * 1f * getResources().getDisplayMetrics().density);

        // Configure cover
        coverImage.setX(0);
        coverImage.setY(0);
        // Children sit at the frame's top-left corner; setX/setY move them into place, and the
        // layout params changed here are what super.onMeasure uses for the final sizes.
        coverImage.getLayoutParams().width = width;
        coverImage.getLayoutParams().height = coverHeight;

        // Configure issue cover
        final int buttonWidth = Math.min(Math.round(width / 2f - margin - padding), Math.round(coverHeight * 1.8f / 1.3f));
        issueCover.setX(Math.round(width / 2f - buttonWidth) - padding);
        issueCover.setY(margin);
        issueCover.getLayoutParams().width = buttonWidth;
        issueCover.getLayoutParams().height = Math.round(buttonWidth * 1.3f);

        // Configure date
        int nextY = coverHeight - margin;
        final int dateX = width / 2 + padding;
        dateView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A height spec of 0 measures unconstrained, so the measured height is the text's own
        // wrapped height at this width.
        dateView.measure(MeasureSpec.makeMeasureSpec(width - dateX - margin, MeasureSpec.EXACTLY), 0);
        dateView.setX(dateX);
        dateView.setY(nextY - dateView.getMeasuredHeight());
        dateView.getLayoutParams().width = width - dateX - margin;
        nextY = nextY - dateView.getMeasuredHeight();

        // Configure title
        titleView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        titleView.measure(MeasureSpec.makeMeasureSpec(width - dateX - margin, MeasureSpec.EXACTLY), 0);
        titleView.setX(dateX);
        titleView.setY(nextY - titleView.getMeasuredHeight());
        titleView.getLayoutParams().width = width - dateX - margin;

        // Since the cover's x is already set for this pass, width - dateX - coverX equals the
        // cover width (1080 - 556 - 53 = 471), so the status and consumable button match the
        // cover's width.
        final int componentWidth = MeasureSpec.makeMeasureSpec(Math.round(width - dateX - issueCover.getX()), MeasureSpec.EXACTLY);
        // The status and consumable button start one padding below the band instead of inside it.
        nextY = coverHeight + padding;

        // Configure status
        if (statusView.getVisibility() == View.VISIBLE) {
            statusView.measure(componentWidth, 0);
            statusView.setX(dateX);
            statusView.setY(nextY);
            statusView.getLayoutParams().width = statusView.getMeasuredWidth();
            statusView.getLayoutParams().height = statusView.getMeasuredHeight();
            nextY = nextY + padding + statusView.getLayoutParams().height;
        }

        // Configure consumable button
        if (IssueUiUtils.isConsumableUsable(config, issue)) {
            consumableButton.setVisibility(View.VISIBLE);
        } else {
            consumableButton.setVisibility(View.GONE);
        }
        if (consumableButton.getVisibility() == View.VISIBLE) {
            consumableButton.measure(componentWidth, 0);
            consumableButton.setX(dateX);
            consumableButton.setY(nextY);
            consumableButton.getLayoutParams().width = consumableButton.getMeasuredWidth();
            consumableButton.getLayoutParams().height = consumableButton.getMeasuredHeight();
            nextY = nextY + consumableButton.getLayoutParams().height;
        }

        // Action component
        nextY = Math.max(Math.round(issueCover.getY() + issueCover.getLayoutParams().height), nextY);
        nextY += margin;
        // Used as the column's width: it spans from the cover's left edge to the mirrored point on
        // the right, e.g. 1080 - 2 × 53 = 974, centred at x 53.
        final int componentHeight = Math.round(width - issueCover.getX() * 2);

        actionsLayout.setX((width - componentHeight) / 2);
        actionsLayout.setY(nextY);
        actionsLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        actionsLayout.measure(MeasureSpec.makeMeasureSpec(componentHeight, MeasureSpec.EXACTLY), 0);
        actionsLayout.getLayoutParams().width = componentHeight;
        nextY = nextY + actionsLayout.getMeasuredHeight();

        // Set total height
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(nextY + margin, MeasureSpec.EXACTLY));
    }

    /**
     * Clears the Glide load on the background band and the cover view's image.
     */
    public void clearCover() {

        // Clear image views
        if (activity != null) {
            Glide.with(activity.getApplicationContext()).clear(coverImage);
        }
        issueCover.clearCover();
    }

    @Override
    public void contextDidChangeStatusOfIssueRelease(KCIssue issue, KCIssueRelease release, KCIssueRelease.Status status) {
        IssueUiUtils.setIssueStatusText(activity.getKioskConfig(), activity.getPurchaseManager(), this.issue, statusView);
        IssueUiUtils.updateActionButtonVisibility2(activity.getKioskConfig(), this.issue, statusView);
    }

    @Override
    public void contextDidChangeStatusOfIssue(KCIssue issue, KCIssue.Status status) {
        IssueUiUtils.setIssueStatusText(activity.getKioskConfig(), activity.getPurchaseManager(), this.issue, statusView);
        IssueUiUtils.updateActionButtonVisibility2(activity.getKioskConfig(), this.issue, statusView);
        // An issue status change can grant the right, so the terms card is re-checked as well.
        updateTermsVisibility();
    }

    /**
     * Hides or shows the terms card with the same condition used to create it; it never adds a
     * card when none was created.
     */
    public void updateTermsVisibility() {

        if (termsCard != null) {
            if (!issue.getHasRight() && TermUtils.getPurchasableTerms(issue).size() > 0) {
                termsCard.setVisibility(View.VISIBLE);
            } else {
                termsCard.setVisibility(View.GONE);
            }
        }
    }

}
