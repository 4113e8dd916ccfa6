/*
 * Shows one issue as a card in a list: a blurred cover backdrop, the cover itself, a date title,
 * the parent title's name, an action or consumable button and a version picker. onMeasure picks a
 * narrow or wide layout by comparing the measured width with the configured row width. Each layout
 * helper places children with setX/setY and writes their layout params before super.onMeasure
 * measures them. setIssue fills the children and registers the view with IssueEventDispatcher,
 * whose status callbacks refresh the action button. The version picker lists the catalog versions
 * of the same parent title and reports the choice to the listener and the activity's event bus.
 */
package com.evdarix.mlks.core.ui.issue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.consumable.Consumables;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.actions.LibraryActions;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.core.ui.form.FormTextView;
import com.evdarix.mlks.core.util.listeners.IssueEventDispatcher;
import com.evdarix.mlks.drawer.KioskConfig;

import io.realm.RealmResults;
import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View for a single publication
 */
@SuppressLint("ViewConstructor")
public final class IssueCardView extends FrameLayout implements KCIssue.ContextListener,
        KCIssueRelease.ContextListener {

    /**
     * Receives the version picked in showVersionPicker's dialog; it is called before the analytics
     * event is posted.
     */
    public interface VersionSelectListener {
        void onVersionSelected(KCVersion version);
    }

    /**
     * RecyclerView holder that only keeps a typed reference to its card, so adapters can reach the
     * view without casting itemView.
     */
    public static class IssueCardHolder extends RecyclerView.ViewHolder {

        private final IssueCardView cardView;

        public IssueCardHolder(IssueCardView itemView) {
            super(itemView);
            cardView = itemView;
        }

        public IssueCardView getView() {
            return cardView;
        }

    }

    private final BaseKioskActivity activity;

    private final TextView titleView;

    private final TextView parentTitleView;

    private final ImageView coverView;

    private final FormTextView actionButton;

    private final FormTextView consumableButton;

    private final IssueCoverView issueContainer;

    private final FormTextView versionButton;

    /**
     * Optional; when null, a pick in the version dialog only posts the analytics event.
     */
    private VersionSelectListener versionListener;

    /**
     * issue currently bound to the view
     */
    private KCIssue issue;

    /**
     * Children are added in a fixed order and FrameLayout draws later children on top, so the
     * blurred coverView is the backdrop and versionButton is drawn last. Colors, sizes and fonts
     * come from KioskConfig once here; setIssue only fills in content.
     */
    public IssueCardView(BaseKioskActivity activity) {
        super(activity);
        this.activity = activity;
        final KioskConfig config = activity.getKioskConfig();

        coverView = new ImageView(activity);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setBackgroundColor(config.getCoverBackgroundColor());
        addView(coverView);

        titleView = new TextView(activity);
        titleView.setTextColor(config.getShadowColor());
        titleView.setTextSize(config.getIssueTitleSize());
        titleView.setTypeface(config.getIssueTitleFont(activity));
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView);

        parentTitleView = new TextView(activity);
        parentTitleView.setTextColor(config.getPlaceholderColor());
        parentTitleView.setTextSize(config.getIssueTitleSize(activity));
        parentTitleView.setTypeface(config.getBoldTypeface());
        parentTitleView.setSingleLine();
        parentTitleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(parentTitleView);

        actionButton = new FormTextView(activity);
        addView(actionButton);

        consumableButton = new FormTextView(activity);
        addView(consumableButton);

        issueContainer = new IssueCoverView(activity, 2);
        issueContainer.setBorder(0);
        issueContainer.setGravity(Gravity.CENTER);
        addView(issueContainer);

        versionButton = new FormTextView(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        versionButton.setLayoutParams(params);
        // The picker does nothing unless an issue whose parent version has a parent title is
        // bound.
        versionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showVersionPicker();
            }
        });
        // Stays hidden until setIssue finds more than one version for the issue's parent title.
        versionButton.setVisibility(View.GONE);
        // The drawable is wrapped so that DrawableCompat.setTint can apply the highlight color on
        // every API level.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(activity,
                R.drawable.ic_keyboard_arrow_down_black_24dp));
        DrawableCompat.setTint(drawable, config.getHighlightColor());
        versionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        addView(versionButton);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Context context = getContext();
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        // Example: if the configured row width is 600 px and the spec gives 400 px, the narrow
        // layout is used. Without a context, the wide layout runs, and it then does nothing.
        if (context != null && w < activity.getKioskConfig().getIssueRowWidth(context)) {
            layoutNarrow(widthMeasureSpec, heightMeasureSpec);
        } else {
            layoutWide(widthMeasureSpec, heightMeasureSpec);
        }

        // Runs after the layout helpers so each child is measured with the width and height just
        // written into its layout params; positions come only from the translations set with
        // setX/setY.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Layout with the cover on top and the title and version stacked below it
     */
    private void layoutNarrow(int widthMeasureSpec, int heightMeasureSpec) {
        final Context context = getContext();
        if (context != null) {
            final KioskConfig config = activity.getKioskConfig();
            final int w = MeasureSpec.getSize(widthMeasureSpec);
            final int h = MeasureSpec.getSize(heightMeasureSpec);
            final int m = config.getDefaultPadding(context);
            final int s = config.getDefaultSpacing(context);
            int bottomMargin;

            // The narrow layout hides the parent title and both buttons; layoutWide decides their
            // visibility again on its next pass.
            parentTitleView.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            consumableButton.setVisibility(View.GONE);
            titleView.setGravity(Gravity.CENTER);
            versionButton.setGravity(Gravity.CENTER);

            // default size
            titleView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // take care of the title
            measureChild(titleView, widthMeasureSpec, heightMeasureSpec);
            // Here bottomMargin first holds the height reserved under the cover: the title, plus
            // spacing and the version button when that button is shown.
            bottomMargin = titleView.getMeasuredHeight();

            // take care of the version
            if (versionButton.getVisibility() == View.VISIBLE) {
                versionButton.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                measureChild(versionButton, widthMeasureSpec, heightMeasureSpec);
                bottomMargin += (s + versionButton.getMeasuredHeight());
            }

            // layout the cover
            issueContainer.setX(m);
            issueContainer.setY(m);
            issueContainer.getLayoutParams().width = w - 2 * m;
            // Example: h=500, m=16, s=8, title 40 px and a visible 30 px version button give
            // bottomMargin 40+8+30=78, so the cover height is 500-16-8-78-16=382.
            issueContainer.getLayoutParams().height = h - m - s - bottomMargin - m;

            // layout the title
            bottomMargin = issueContainer.getLayoutParams().height + s + m;

            titleView.setX(m);
            titleView.setY(bottomMargin);
            titleView.getLayoutParams().width = w - 2 * m;
            titleView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // layout the version
            bottomMargin += (s + titleView.getMeasuredHeight());
            versionButton.setX(m);
            versionButton.setY(bottomMargin);
            versionButton.getLayoutParams().width = w - 2 * m;
            versionButton.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Layout the cover on the left half, and the buttons and titles stacked from the bottom on the right half
     */
    private void layoutWide(int widthMeasureSpec, int heightMeasureSpec) {
        final Context context = getContext();
        if (context != null) {
            final KioskConfig config = activity.getKioskConfig();
            final int w = MeasureSpec.getSize(widthMeasureSpec);
            final int h = MeasureSpec.getSize(heightMeasureSpec);
            // The wide layout uses a larger margin, 1.5 times the padding rounded; for example,
            // padding 10 gives 15.
            final int m = Math.round(1.5F * config.getDefaultPadding(context));
            final int s = config.getDefaultSpacing(context);
            // Elements in the right half are stacked upward from this bottom edge, h minus the
            // margin.
            final int bm = h - m;
            final int left = w / 2;
            int bottomMargin = bm;

            parentTitleView.setVisibility(View.VISIBLE);

            // The action button needs the category header enabled and non-empty text, and it is
            // shown only when no issue is bound or the issue has no usable consumable. Because
            // consumableButton is shown only when one is usable, the two buttons are never visible
            // together for a bound issue.
            if (config.isCategoryHeaderEnabled() && !actionButton.getText().equals("") &&
                    ((issue != null && !IssueUiUtils.isConsumableUsable(config, issue)) || issue == null)) {
                actionButton.setVisibility(View.VISIBLE);
            } else {
                actionButton.setVisibility(View.GONE);
            }

            if (issue != null && IssueUiUtils.isConsumableUsable(config, issue)) {
                consumableButton.setVisibility(View.VISIBLE);
            } else {
                consumableButton.setVisibility(View.GONE);
            }

            titleView.setGravity(Gravity.LEFT);
            versionButton.setGravity(Gravity.LEFT);

            // layout the cover
            issueContainer.setX(m);
            issueContainer.setY(m);
            // The cover fills the left half minus margins: w=800 and m=15 give left=400 and a
            // width of 370, with a height of h-30.
            issueContainer.getLayoutParams().width = left - 2 * m;
            issueContainer.getLayoutParams().height = h - 2 * m;

            // layout the action button
            if (actionButton.getVisibility() == View.VISIBLE) {
                // measure(0, 0) passes UNSPECIFIED specs, so the button reports its natural size,
                // which is then copied into its layout params.
                actionButton.measure(0, 0);
                actionButton.getLayoutParams().width = actionButton.getMeasuredWidth();
                actionButton.getLayoutParams().height = actionButton.getMeasuredHeight();
                actionButton.setX(left + m);
                // Each element's bottom edge is placed at bottomMargin, then bottomMargin moves up
                // by its height plus spacing. Example: h=300, m=15 gives a bottom of 285; a 40 px
                // button sits at Y 245, and with s=8 the next element ends at 237.
                actionButton.setY(bottomMargin - actionButton.getMeasuredHeight());
                bottomMargin -= (s + actionButton.getMeasuredHeight());
            }

            // layout the consumable action
            if (consumableButton.getVisibility() == View.VISIBLE) {
                consumableButton.measure(0, 0);
                consumableButton.getLayoutParams().width = consumableButton.getMeasuredWidth();
                consumableButton.getLayoutParams().height = consumableButton.getMeasuredHeight();
                consumableButton.setX(left + m);
                consumableButton.setY(bottomMargin - consumableButton.getMeasuredHeight());
                bottomMargin -= (s + consumableButton.getMeasuredHeight());
            }

            // layout the version
            if (versionButton.getVisibility() == View.VISIBLE) {
                versionButton.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                measureChild(versionButton, widthMeasureSpec, heightMeasureSpec);
                versionButton.setX(left + m);
                versionButton.setY(bottomMargin - versionButton.getMeasuredHeight());
                // The right column is w - left - 2m wide, the remaining half minus margins on both
                // sides.
                versionButton.getLayoutParams().width = w - left - 2 * m;
                bottomMargin -= (s + versionButton.getMeasuredHeight());
            }

            // layout the title
            titleView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            measureChild(titleView, widthMeasureSpec, heightMeasureSpec);
            titleView.setX(left + m);
            titleView.setY(bottomMargin - titleView.getMeasuredHeight());
            titleView.getLayoutParams().width = w - left - 2 * m;
            // No spacing is subtracted here, so the parent title sits directly on top of the title
            // line.
            bottomMargin -= (titleView.getMeasuredHeight());

            // layout the parent title
            parentTitleView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            measureChild(parentTitleView, widthMeasureSpec, heightMeasureSpec);
            parentTitleView.setX(left + m);
            parentTitleView.setY(bottomMargin - parentTitleView.getMeasuredHeight());
            parentTitleView.getLayoutParams().width = w - left - 2 * m;
        }
    }

    /**
     * Lists every version with the same parent-title objectId whose inCatalog flag is true, in
     * query order. The tapped index is mapped back into the same RealmResults, which is captured
     * by the click listener. Nothing happens unless a context, a bound issue and its parent
     * version's parent title all exist.
     */
    public void showVersionPicker() {
        final Context context = getContext();
        if (context != null && issue != null && issue.getParentVersion() != null
                && issue.getParentVersion().getParentTitle() != null) {
            final RealmResults<KCVersion> versions = RealmManager.getRealm().where(KCVersion.class)
                    .equalTo("parentTitle.objectId", issue.getParentVersion().getParentTitle().getObjectId())
                    .equalTo("inCatalog", Boolean.valueOf(true))
                    .findAll();

            final ArrayList<CharSequence> names = new ArrayList<>();
            for (KCVersion version : versions) {
                names.add(version.getName());
            }

            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.ks_kiosk_version_picker_title))
                    .setItems(names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The listener is optional; the analytics event carrying the picked
                            // version's mid is posted either way.
                            if (versionListener != null) {
                                versionListener.onVersionSelected(versions.get(which));
                            }

                            Map<String, Object> optionals = new HashMap<>(1);
                            optionals.put("versionMid", versions.get(which).getMid());
                            activity.getEventBus().onNext(new AnalyticsEvent(
                                    AnalyticsEvent.EventType.KIOSK_PRESENT_VERSION, optionals));
                        }
                    })
                    .setNegativeButton(context.getString(R.string.ks_kiosk_version_picker_cancel), null)
                    .show()
                    .getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(activity.getKioskConfig().getSecondaryTextColor());
        }
    }

    /**
     * Gets the issue currently bound to the view.
     *
     * @return the issue
     */
    public KCIssue getIssue() {
        return issue;
    }

    /**
     * Sets a new issue on the view.
     *
     * @param issue the new issue
     */
    public void setIssue(final KCIssue issue) {
        // Rebinding is skipped when both issues are null or both have the same mid, so a repeated
        // bind of the same item neither reloads the cover nor registers again. Passing null only
        // clears the field; the children keep their old content.
        final Context context = getContext();
        if (context != null && (issue != null || this.issue != null) &&
                (this.issue == null || issue == null || !issue.getMid().equals(this.issue.getMid()))) {
            this.issue = issue;

            if (this.issue != null) {
                final KioskConfig config = activity.getKioskConfig();
                final KioskCore kioskCore = activity.getPurchaseManager();

                issueContainer.loadCover(issue, true);
                titleView.setText(config.formatIssueDate(issue));
                // Without a parent title, the previous parent-title text stays on screen, and the
                // same holds for versionButton without a parent version.
                if (issue.getParentVersion() != null && issue.getParentVersion().getParentTitle() != null) {
                    parentTitleView.setText(config.getTitleName(issue.getParentVersion().getParentTitle()));
                }
                if (issue.getParentVersion() != null) {
                    versionButton.setText(issue.getParentVersion().getName());
                }
                // Unlike the picker query, this count does not filter on inCatalog, so the button
                // can appear when the picker lists fewer entries than were counted.
                long nameCount = 0;

                if (this.issue.getParentVersion() != null && this.issue.getParentVersion().getParentTitle() != null) {
                    nameCount = RealmManager.getRealm().where(KCVersion.class)
                            .equalTo("parentTitle.objectId", this.issue.getParentVersion().getParentTitle().getObjectId())
                            .count();
                }
                // A count of 1 (or 0 without a parent title) hides the button; 2 or more shows it.
                versionButton.setVisibility(nameCount > 1 ? View.VISIBLE : View.GONE);
                if (config.isIssueCoverEnabled()) {
                    // Draws a blurred (radius 35, sampling 7), color-filtered copy of the cover
                    // into the backdrop ImageView, with the cover cached on disk by Glide. The
                    // actual cover is loaded separately by issueContainer.
                    RequestOptions options = new RequestOptions()
                            .autoClone()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .transforms(
                                    new BlurTransformation(35, 7),
                                    new ColorFilterTransformation(config.getIssueOverlayColor())
                            );
                    Glide.with(context)
                            .load(KCIssue.cover(this.issue))
                            .apply(options)
                            .into(coverView);
                }

                // The click reads the field at click time, so it opens whichever issue is bound
                // when the button is tapped.
                actionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LibraryActions.openIssue(activity, IssueCardView.this.issue, Status.getEmpty());
                    }
                });
                IssueUiUtils.setIssueStatusText(config, kioskCore, this.issue, actionButton);
                IssueUiUtils.updateActionButtonVisibility2(config, this.issue, actionButton);
                // The consumable button only receives text and a listener when the issue has no
                // right and an unused, unexpired consumable exists; the click always uses the
                // first one in the list. Whether the button is shown is decided in layoutWide.
                final List<KCConsumable> consumables = Consumables.getUnexpiredUnusedConsumables();
                if (!issue.getHasRight() && !consumables.isEmpty()) {
                    consumableButton.setText(R.string.ks_core_consumable_use);
                    consumableButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            IssueUiUtils.showConsumableUsePopup(activity, issue, consumables.get(0));
                        }
                    });
                }

                // Registers this card for status changes of the issue's default release, which
                // drive the two callbacks below.
                IssueEventDispatcher.getInstance(kioskCore).addReleaseListener(
                        this.issue, KCIssue.getDefaultRelease(kioskCore, this.issue), this);
            }
        }
    }

    /**
     * The callback ignores the issue passed in and refreshes the button from the issue currently
     * bound to the card.
     */
    @Override
    public void contextDidChangeStatusOfIssueRelease(final KCIssue issue, final KCIssueRelease issueRelease,
                                                     KCIssueRelease.Status status) {
        IssueUiUtils.setIssueStatusText(activity.getKioskConfig(),
                activity.getPurchaseManager(), this.issue, actionButton);
        IssueUiUtils.updateActionButtonVisibility2(activity.getKioskConfig(), this.issue, actionButton);
    }

    @Override
    public void contextDidChangeStatusOfIssue(KCIssue issue, KCIssue.Status status) {
        IssueUiUtils.setIssueStatusText(activity.getKioskConfig(),
                activity.getPurchaseManager(), this.issue, actionButton);
        IssueUiUtils.updateActionButtonVisibility2(activity.getKioskConfig(), this.issue, actionButton);
    }

    /**
     * Has no body, so calling it leaves the bound issue and all children unchanged.
     */
    public void reset() {

    }

    public void setOnSelectVersionListener(VersionSelectListener listener) {
        versionListener = listener;
    }
}
