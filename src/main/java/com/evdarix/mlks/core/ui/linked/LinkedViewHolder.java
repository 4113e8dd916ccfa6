/*
 * A RecyclerView holder whose getItemView returns the view passed to its constructor, the same
 * view the superclass stores in its public itemView field, which this private field hides.
 */
package com.evdarix.mlks.core.ui.linked;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Keeps its own reference to the view also given to the superclass.
 */
public final class LinkedViewHolder extends RecyclerView.ViewHolder {

    private final View itemView;

    public LinkedViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;
    }

    public View getItemView() {
        return itemView;
    }
}
