/*
 * Wraps a content view in a frame whose check-mark overlay, tinted in the theme color, shows while
 * the item is selected. Selection state lives in a SelectionTracker keyed by position.
 * setItemPosition reads the state for the bound position, updateSelected toggles it, and
 * setSelected shows or hides the overlay. With a null tracker, setItemPosition and updateSelected
 * do nothing and isSelectable is false.
 */
package com.evdarix.mlks.core.ui.selection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.util.SelectionTracker;

@SuppressLint("ViewConstructor")
public final class SelectableItem<T extends View> extends FrameLayout {
    private final ImageView checkMark;
    private final T contentView;
    private final SelectionTracker selector;

    private int position;

    public SelectableItem(BaseKioskActivity activity, T contentView, SelectionTracker selector) {
        super(activity);
        Context context = activity.getApplicationContext();

        this.selector = selector;
        this.contentView = contentView;

        // The wrapper takes the content's layout params before they are replaced, so it occupies
        // the content's slot; the content then fills the wrapper.
        this.setLayoutParams(contentView.getLayoutParams());

        contentView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        this.addView(contentView);

        Drawable checkMarkIcon = ContextCompat.getDrawable(activity, R.drawable.ic_check_circle_black);
        checkMarkIcon.setColorFilter(activity.getKioskConfig().getThemeColor(context), PorterDuff.Mode.SRC_IN);
        this.checkMark = new ImageView(activity);
        this.checkMark.setBackgroundColor(0x88ffffff);
        this.checkMark.setScaleType(ImageView.ScaleType.CENTER);
        this.checkMark.setImageDrawable(checkMarkIcon);
        this.checkMark.setVisibility(GONE);
        this.checkMark.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // The check mark is added after the content so FrameLayout draws it on top; it starts
        // GONE.
        this.addView(this.checkMark);
    }

    public void setItemPosition(int position) {
        this.position = position;
        if (this.selector != null) {
            this.setSelected(this.selector.isSelected(position));
        }
    }

    public boolean isSelectable() {
        return this.selector != null && this.selector.isActive();
    }

    public void updateSelected() {
        if (this.selector != null) {
            // The boolean that toggleSelection returns is used as the new state, so the check mark
            // follows the tracker.
            this.setSelected(this.selector.toggleSelection(this.position));
        }
    }

    public T getContentView() {
        return this.contentView;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Overriding setSelected keeps the check mark in step for every caller, not only for the
        // methods above.
        this.checkMark.setVisibility(selected ? VISIBLE : GONE);
    }
}
