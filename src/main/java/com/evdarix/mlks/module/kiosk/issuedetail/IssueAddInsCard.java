/*
 * Shows a card with a caption and a grid of issue status tiles, one for each issue in a Realm
 * result list. Tapping a tile opens the best matching issue. onMeasure stacks the caption above
 * the grid and picks the column count from the measured width and a cover width reduced to 80%. It
 * then fixes the card's height to the sum of both children plus one padding.
 */
package com.evdarix.mlks.module.kiosk.issuedetail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.LibraryActions;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.issue.IssueStatusView2;
import com.evdarix.mlks.core.catalog.IssueUtils;
import com.evdarix.mlks.drawer.KioskConfig;

import io.realm.RealmResults;

@SuppressLint("ViewConstructor")
public final class IssueAddInsCard extends CardView {
    private final KioskConfig kioskConfig;
    private final TextView titleView;
    private final GridLayoutManager layoutManager;
    private final RecyclerView recyclerView;
    /**
     * The adapter reads the issue list directly, so position i always shows issues.get(i) and the
     * item count follows the list's current size.
     */
    public IssueAddInsCard(final BaseKioskActivity activity, final RealmResults<KCIssue> issues) {
        super(activity);
        this.kioskConfig = activity.getKioskConfig();
        final int padding = kioskConfig.getDefaultPadding(activity);
        // For example, a padding of 15 gives a vertical title padding of round(7.5) = 8.
        final int halfPadding = Math.round(padding / 2f);
        setCardElevation(10f);

        this.titleView = new TextView(activity);
        // Full width (MATCH_PARENT) and natural height (WRAP_CONTENT).
        titleView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        titleView.setPadding(padding, halfPadding, padding, halfPadding);
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        titleView.setText(R.string.ks_kiosk_front_issue_view_detail_action_addins);
        titleView.setTextSize(kioskConfig.getCaptionTextSize());
        titleView.setTextColor(kioskConfig.getCaptionColor());
        titleView.setTypeface(kioskConfig.getSecondaryTypeface(activity));
        addView(titleView);

        // Starts with one column. onMeasure resets the span count on every pass.
        this.layoutManager = new GridLayoutManager(activity, 1);
        this.recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final IssueStatusView2 card = new IssueStatusView2(activity);
                // Each tile is full cell width and 80% of the configured cover height, matching
                // the 80% cover width used for the column count.
                card.setLayoutParams(new ViewGroup.LayoutParams(
                        -1,
                        Math.round(kioskConfig.getCoverHeight(activity) * .8f)
                ));
                return new IssueStatusView2.IssueStatusHolder(card);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final IssueStatusView2 card = ((IssueStatusView2.IssueStatusHolder) holder).getIssueView();
                KCIssue issue= issues.get(position);
                if (issue != null) {
                    // The tile shows the resolved issue, and a tap opens the same resolved issue,
                    // not the raw list entry.
                    final KCIssue resolvedIssue = IssueUtils.resolveBestIssue(activity.getPurchaseManager(), issue);
                    card.setIssue(resolvedIssue);
                    card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (resolvedIssue != null) {
                                LibraryActions.openIssue(activity, resolvedIssue, new Status(4));
                            }
                        }
                    });
                }
            }

            @Override
            public int getItemCount() {
                return issues.size();
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                // Clears a tile's binding before it is reused for another position.
                super.onViewRecycled(holder);
                ((IssueStatusView2.IssueStatusHolder) holder).getIssueView().clear2();
            }
        });
        addView(recyclerView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Context context = getContext();
        final int padding = kioskConfig.getDefaultPadding(context);
        int yOffset = 0;

        // Each child is measured with an UNSPECIFIED height spec (0) at the card's width and then
        // positioned by hand below the previous one.
        titleView.measure(widthMeasureSpec, 0);
        titleView.getLayoutParams().width = titleView.getMeasuredWidth();
        titleView.getLayoutParams().height = titleView.getMeasuredHeight();
        titleView.setX(0);
        titleView.setY(yOffset);
        yOffset += titleView.getMeasuredHeight();

        recyclerView.measure(widthMeasureSpec, 0);
        recyclerView.getLayoutParams().width = recyclerView.getMeasuredWidth();
        recyclerView.getLayoutParams().height = recyclerView.getMeasuredHeight();
        recyclerView.setX(0);
        recyclerView.setY(yOffset);

        // As many reduced covers per row as the measured width allows, at least one
        final int count = Math.round(recyclerView.getMeasuredWidth() / (padding * 2 + kioskConfig.getCoverWidth(context) * .8f));
        // For example, a width of 1080 with padding 16 and cover width 300 gives 1080 / (32 + 240)
        // = 3.97, which rounds to 4 columns. A result of 0 is raised to 1.
        layoutManager.setSpanCount(count < 1 ? 1 : count);

        // The card height is fixed to the title height, plus the grid height, plus one padding
        // below.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                recyclerView.getMeasuredHeight() + kioskConfig.getDefaultPadding(context) + yOffset,
                View.MeasureSpec.EXACTLY
        ));
    }
}
