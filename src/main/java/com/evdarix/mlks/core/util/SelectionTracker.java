/*
 * Tracks a multi-selection of RecyclerView adapter positions together with an on/off selection
 * mode. Each change updates the position set, refreshes the whole adapter where the method does
 * so, and then passes the tracker to every registered SelectionListener. Positions are plain
 * integers and are not shifted when adapter items move or are removed.
 */
package com.evdarix.mlks.core.util;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectionTracker {

    private final RecyclerView recyclerView;
    private final Set<Integer> selectedPositions = new HashSet<>();
    private boolean active = false;

    private final List<SelectionListener> listeners = Collections.synchronizedList(new ArrayList<>());

    public SelectionTracker(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Sets the selection mode active or inactive.
     */
    public void setActive(boolean active) {
        // Turning the mode off keeps the stored positions, so they show as selected again once it
        // is turned back on.
        this.active = active;
        if(recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        notifyListeners();
    }

    /**
     * Returns if selection mode is active or not.
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Returns wether the given adapterPosition is selected or not.
     */
    public boolean isSelected(int adapterPosition) {
        // While inactive this reports false for every position, even if the set still holds some.
        return active && selectedPositions.contains(adapterPosition);
    }

    /**
     * Returns the currently selected positions.
     */
    public Set<Integer> getSelectedPositions() {
        // Returns the live backing set, so changes the caller makes alter the selection without
        // notifying listeners.
        return selectedPositions;
    }

    /**
     * Returns the selection count.
     */
    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Toggles the selection state of the given position and returns the new state.
     */
    public boolean toggleSelection(int adapterPosition) {
        // While inactive a position always counts as unselected, so toggling adds it and then
        // returns false.
        if (isSelected(adapterPosition)) {
            selectedPositions.remove(adapterPosition);
        } else {
            selectedPositions.add(adapterPosition);
        }
        notifyListeners();
        return isSelected(adapterPosition);
    }

    /**
     * Selects all items.
     */
    public void selectAll() {
        if (recyclerView.getAdapter() != null) {
            // Adds positions 0 to itemCount-1 to what is already there, e.g. 3 items give {0, 1,
            // 2}; the active flag is left unchanged.
            for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
                selectedPositions.add(i);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        notifyListeners();
    }

    public void clearSelection() {
        selectedPositions.clear();
        if(recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        notifyListeners();
    }

    /**
     * Runs after every change; toggleSelection does not refresh the adapter, so redrawing that row
     * is left to listeners or the caller.
     */
    private void notifyListeners() {
        for(SelectionListener listener : listeners) {
            listener.onSelectionChanged(this);
        }
    }

    public void addListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public interface SelectionListener {
        void onSelectionChanged(SelectionTracker selectionTracker);
    }
}
