/*
 * Shows the user's favorite titles as one horizontally scrolling row under a CategoryHeaderView
 * titled from a string resource. The owner hands in a RealmResults with setFavorites, which stores
 * it and asks the adapter to rebind; the adapter reads size and items from those results on every
 * pass. Tapping a cell pushes the favorite variant of KioskTitlesFragment and then posts a
 * CATALOG_ON_CLICK_FAVORITE AnalyticsEvent carrying the title's mid. FavoritesViewHolder lets an
 * outer adapter reach the view.
 */
package com.evdarix.mlks.module.kiosk.catalog2;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.kiosk.KioskTitlesFragment;

import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

public class FavoritesView extends LinearLayout {
    private final BaseKioskActivity activity;

    private final CategoryHeaderView header;
    private RecyclerView titleList;

    private RealmResults<KCTitle> favorites;

    public FavoritesView(BaseKioskActivity activity) {
        super(activity);
        this.activity = activity;

        setOrientation(VERTICAL);

        final KioskConfig kioskConfig = this.activity.getKioskConfig();
        int mediumSpacing = kioskConfig.getDefaultSpacing(activity);

        // header
        header = new CategoryHeaderView(activity);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(mediumSpacing, mediumSpacing / 2, mediumSpacing, mediumSpacing / 2);
        // The title is fixed here and the header's setCategory is not called, so it keeps the
        // colour chosen for a null category, and its "view all" caption gets no listener.
        header.setTitle(activity.getString(R.string.fragment_catalog_favorite_title));
        addView(header);

        // titles
        titleList = new RecyclerView(activity);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        titleList.setLayoutParams(params);
        // Weight 1 makes the list take all the height left below the header.
        params.weight = 1.0f;
        titleList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        titleList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TitleItemView itemView = new TitleItemView(activity);
                itemView.setLayoutParams(new ViewGroup.LayoutParams(kioskConfig.getTitleItemWidth(getContext()), ViewGroup.LayoutParams.MATCH_PARENT));
                return new TitleItemView.TitleViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Both null and not-yet-loaded results are treated as empty; the position check
                // covers results that changed size before the adapter was notified.
                if (holder instanceof TitleItemView.TitleViewHolder && favorites != null && favorites.isLoaded() && position < favorites.size()) {
                    TitleItemView item = ((TitleItemView.TitleViewHolder) holder).getItem();
                    final KCTitle title = favorites.get(position);
                    item.setTitle(title);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // There is no category here, so only the title decides the target
                            // fragment.
                            if (title != null) {
                                Map<String, Object> datas = new HashMap<>(1);

                                datas.put("titleMid", title.getMid());
                                activity.pushFragment(KioskTitlesFragment.newFavoriteInstance(title));
                                activity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CATALOG_ON_CLICK_FAVORITE, datas));
                            }
                        }
                    });
                }
            }

            @Override
            public int getItemCount() {
                // Results that are null or still loading report zero items, so nothing is bound
                // until the results have loaded and the adapter is refreshed.
                return favorites != null && favorites.isLoaded() ? favorites.size() : 0;
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                super.onViewRecycled(holder);
                TitleItemView item = ((TitleItemView.TitleViewHolder) holder).getItem();

                if (item != null) {
                    item.clear();
                    // The listener is removed as well, so a recycled cell holds no reference to
                    // the old title until it is bound again.
                    item.setOnClickListener(null);
                }
            }
        });
        addView(titleList);
    }

    /**
     * Passing null empties the row; the results are read by the adapter on each bind, so they must
     * stay usable while shown.
     */
    public void setFavorites(RealmResults<KCTitle> favorites) {
        this.favorites = favorites;

        titleList.getAdapter().notifyDataSetChanged();
    }

    public static class FavoritesViewHolder extends RecyclerView.ViewHolder {
        private final FavoritesView favoritesView;

        public FavoritesViewHolder(FavoritesView favoritesView) {
            super(favoritesView);
            this.favoritesView = favoritesView;
        }

        public FavoritesView getFavoritesView() {
            return favoritesView;
        }
    }

}
