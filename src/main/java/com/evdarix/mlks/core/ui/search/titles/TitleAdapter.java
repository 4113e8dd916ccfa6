/*
 * Binds KCTitle Realm results to single-line rows for the title search list and reports row clicks
 * to a TitleListener. SearchTitleView feeds it results through updateData and calls detach on
 * release, after which clicks are ignored.
 */
package com.evdarix.mlks.core.ui.search.titles;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.mlks.R;

import io.realm.RealmRecyclerViewAdapter;

public class TitleAdapter extends RealmRecyclerViewAdapter<KCTitle, RecyclerView.ViewHolder> {

    private TitleListener listener;

    public TitleAdapter(TitleListener listener) {
        // Starts with no data. The true flag asks RealmRecyclerViewAdapter to refresh the list
        // itself when the bound results change.
        super(null, true);
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_title_item, parent, false);
        return new TitleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final KCTitle title = getItem(position);

        TitleViewHolder vh = (TitleViewHolder) holder;
        vh.titleText.setText(title.getName());

        // The click closure captures this row's title. onViewRecycled removes it, so a recycled
        // holder never reports a stale title.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTitleSelected(title);
                }
            }
        });
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        holder.itemView.setOnClickListener(null);
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleText;

        public TitleViewHolder(View itemView) {
            super(itemView);

            titleText = (TextView) itemView.findViewById(R.id.text);
        }
    }

    public void detach() {
        listener = null;
    }

    /**
     * Implemented by the search screen: it receives row selection, touches outside text fields
     * from SearchTitleView, and the new-search button.
     */
    public interface TitleListener {

        void onTitleSelected(KCTitle title);

        void onOutsideTouch();

        void onNewSearch();
    }
}
