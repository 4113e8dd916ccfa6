/*
 * Builds one cell of a title row: a TitleCoverView using thumbnail covers, aligned to its bottom,
 * and, unless the kiosk config makes categories collapsible, a one-line ellipsized name label
 * beneath it with padding around the cell. onMeasure gives the cover whatever height is left after
 * the label and the default padding. setTitle and clear bind and release a title, and
 * TitleViewHolder wraps the cell for RecyclerView adapters.
 */
package com.evdarix.mlks.module.kiosk.catalog2;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.mlks.core.BaseKioskActivity;

@SuppressLint("ViewConstructor")
public final class TitleItemView extends LinearLayout {
    private final BaseKioskActivity host;
    private final TextView label;
    private final TitleCoverView cover;
    private KCTitle title;

    public TitleItemView(BaseKioskActivity host) {
        super(host);
        this.host = host;

        boolean collapsible = host.getKioskConfig().isCategoryCollapsible();

        // In collapsible mode the cell has no padding and no label, only the cover.
        if (!collapsible) {
            int mediumSpacing = this.host.getKioskConfig().getDefaultPadding(host);
            setPadding(mediumSpacing, mediumSpacing / 2, mediumSpacing, mediumSpacing / 2);
        }
        setOrientation(VERTICAL);

        // cover (thumbnail size)
        cover = new TitleCoverView(host, 1);
        cover.setGravity(Gravity.BOTTOM);
        addView(cover);

        // text
        if (!collapsible) {
            label = new TextView(host);
            label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            label.setGravity(Gravity.CENTER);
            label.setSingleLine();
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            addView(label);
        } else {
            label = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int spacing = host.getKioskConfig().getDefaultPadding(getContext());

        int labelHeight;
        if (label != null) {
            measureChild(label, widthMeasureSpec, heightMeasureSpec);
            labelHeight = label.getMeasuredHeight();
        } else {
            labelHeight = 0;
        }

        // For a height of 400, a 40-pixel label and a padding of 16, the cover gets 344; in
        // collapsible mode it gets 384.
        int coverHeight = height - labelHeight - spacing;
        // addView gave the cover default layout params, so they exist here and are overwritten
        // before the normal LinearLayout pass measures it.
        cover.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        cover.getLayoutParams().height = coverHeight;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setTitle(KCTitle title) {
        this.title = title;
        this.cover.setTitle(title);
        // A null title leaves the label text as it was.
        if (label != null && title != null) {
            this.label.setText(title.getName());
        }
    }

    public void clear() {
        title = null;
        if (label != null) {
            label.setText("");
        }
        // Cancels the cover's pending load so a finished request cannot paint into a reused cell.
        cover.clearCover();
    }

    public KCTitle getTitle() {
        return title;
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        private final TitleItemView item;

        public TitleViewHolder(TitleItemView item) {
            super(item);
            this.item = item;
        }

        public TitleItemView getItem() {
            return item;
        }
    }
}
