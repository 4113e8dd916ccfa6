/*
 * Shows the search filter list and keeps its selection state. Rows come from a list of FilterItem
 * objects: headers use their own layout, while date and title rows share a layout with a label and
 * a checkbox. Tapping an unchecked date or title row selects it and clears every other row of the
 * same kind. The choice is written into the FilterItem objects themselves, so FilterFragment can
 * read it back through getItems.
 */
package com.evdarix.mlks.core.ui.search.filter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evdarix.mlks.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the search filter list.
 *
 * The list is composed by 3 kind of item: headers, dates and titles.
 *
 * Only a date and a title could be selected.
 */
public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public FilterAdapter() {
        super();
    }

    /**
     * Date and title rows both map to the value view type; only the label source differs when
     * binding.
     */
    private static final int VIEWTYPE_HEADER = 0;
    private static final int VIEWTYPE_VALUE = 1;

    /**
     * The list passed to setItems is kept as it is, not copied, so selection changes are written
     * into the caller's FilterItem objects.
     */
    private List<FilterItem> items = new ArrayList<FilterItem>();

    public List<FilterItem> getItems() {
        return items;
    }

    public void setItems(List<FilterItem> items) {
        this.items = items;
        // Rebinds every row, so each row gets a listener that holds its current position.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == VIEWTYPE_HEADER) {
            return new HeaderViewHolder(
                LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.search_article_filters_item_header, viewGroup, false)
            );
        } else {
            // Value
            return new ValueViewHolder(
                LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.search_article_filters_item_value, viewGroup, false)
            );
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, final int position) {
        FilterItem item = items.get(position);

        // Header rows get no click listener and cannot be selected.
        if (item.kind == FilterItem.KIND_HEADER) {
            HeaderViewHolder holder = (HeaderViewHolder) baseHolder;
            holder.label.setText(item.labelRes);
        } else if (item.kind == FilterItem.KIND_DATE) {
            final ValueViewHolder holder = (ValueViewHolder) baseHolder;
            holder.label.setText(item.labelRes);
            holder.checkBox.setChecked(item.selected);

            // The listener keeps the position from bind time; the notifyItemChanged calls in the
            // select methods rebind the row and replace the listener.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignore clicks on an already selected item
                    if (!holder.checkBox.isChecked()) {
                        // Only unchecked rows react, so tapping the selected row cannot clear it.
                        selectDate(position);
                    }
                }
            });
        }else {
            final ValueViewHolder holder = (ValueViewHolder) baseHolder;
            holder.label.setText(item.title);
            holder.checkBox.setChecked(item.selected);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignore clicks on an already selected item
                    if (!holder.checkBox.isChecked()) {
                        selectTitle(position);
                    }
                }
            });
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cleared so a recycled view does not act on its old position before it is bound again.
        holder.itemView.setOnClickListener(null);
    }

    /**
     * Mark as selected the date filter item and unselect the previous one.
     * @param position  the position of the new selected date filter
     */
    private void selectDate(int position) {
        // Every date row is rewritten and rebound, not just the old and new ones. With date rows
        // at positions 1 to 4, tapping row 3 leaves only row 3 selected.
        for (int i = 0; i < items.size(); i++) {
            FilterItem item = items.get(i);
            if (item.kind == FilterItem.KIND_DATE) {
                boolean newSelected = (i == position);
                item.selected = newSelected;
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Mark as selected the title filter item and unselect the previous one.
     * @param position  the position of the new selected title filter
     */
    private void selectTitle(int position) {
        // The "any title" row is also a title item, so picking it deselects every specific title.
        // Its mid is null, and applyFilters skips null mids, which leaves no title filters.
        for (int i = 0; i < items.size(); i++) {
            FilterItem item = items.get(i);
            if (item.kind == FilterItem.KIND_TITLE) {
                boolean newSelected = (i == position);
                item.selected = newSelected;
                notifyItemChanged(i);
            }
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Values follow the VIEWTYPE constants, which onCreateViewHolder receives back as its int
        // argument.
        return items.get(position).kind == FilterItem.KIND_HEADER ? VIEWTYPE_HEADER : VIEWTYPE_VALUE;
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder{
        public final TextView label;
        public HeaderViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.text);
        }
    }

    public static class ValueViewHolder extends RecyclerView.ViewHolder{
        public final TextView label;
        public final CheckBox checkBox;

        public ValueViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.text);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        }
    }
}
