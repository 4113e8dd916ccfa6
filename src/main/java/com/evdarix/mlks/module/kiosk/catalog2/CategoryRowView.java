/*
 * Shows one catalog category as a vertical stack: a CategoryHeaderView, an optional extra view
 * from KioskConfig, and a horizontally scrolling RecyclerView of TitleItemView cells. setCategory
 * swaps in the category's Realm title list, refreshes the adapter, updates the header and its
 * "view all" listener, and rebuilds the extra view. Clicks on a cell or on "view all" post an
 * AnalyticsEvent on the activity's event bus and push a fragment. clear() drops the data so a
 * reused row shows no stale titles, and CategoryViewHolder lets an outer adapter reach the row.
 */
package com.evdarix.mlks.module.kiosk.catalog2;

import android.annotation.SuppressLint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.kiosk.KioskTitlesFragment;
import com.evdarix.mlks.module.kiosk.catalog.KioskCategoryFragment;

import io.realm.RealmList;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("ViewConstructor")
public final class CategoryRowView extends LinearLayout {

    private final BaseKioskActivity activity;
    private final CategoryHeaderView header;
    private RecyclerView titleList;
    private View extraView;
    private KCCategory category;
    /**
     * Starts as an empty list so the adapter can be queried before setCategory is called.
     */
    private RealmList<KCTitle> titles = new RealmList<>();

    public CategoryRowView(BaseKioskActivity activity) {
        super(activity);
        this.activity = activity;

        setOrientation(VERTICAL);

        final KioskConfig kioskConfig = this.activity.getKioskConfig();
        int mediumSpacing = kioskConfig.getDefaultSpacing(activity);

        // header
        header = new CategoryHeaderView(activity);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(mediumSpacing, mediumSpacing / 2, mediumSpacing, mediumSpacing / 2);
        addView(header);

        // titles
        titleList = new RecyclerView(activity);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        titleList.setLayoutParams(params);
        // Weight 1 makes the list take the height left after the header and any extra view.
        params.weight = 1.0f;
        titleList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        titleList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TitleItemView itemView = new TitleItemView(activity);
                // Each cell gets a fixed width from KioskConfig and the row's full height, which
                // TitleItemView.onMeasure splits between cover and label.
                itemView.setLayoutParams(new ViewGroup.LayoutParams(kioskConfig.getTitleItemWidth(getContext()), ViewGroup.LayoutParams.MATCH_PARENT));
                return new TitleItemView.TitleViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // A Realm list stops being valid once its Realm is closed or its owner deleted;
                // binding is skipped then, and the position check guards against the list
                // shrinking before the adapter is notified.
                if (holder instanceof TitleItemView.TitleViewHolder && titles.isValid() && position < titles.size()) {
                    TitleItemView item = ((TitleItemView.TitleViewHolder) holder).getItem();
                    final KCTitle title = titles.get(position);
                    item.setTitle(title);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // category is read when the click happens, so it is the row's current
                            // category, while title is the one captured at bind time.
                            if (category != null && title != null) {
                                Map<String, Object> datas = new HashMap<>(1);

                                datas.put("title", title.getMid());
                                activity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CATALOG_ON_CLICK_TITLE, datas));
                                activity.pushFragment(KioskTitlesFragment.newInstance(category, title));
                            }
                        }
                    });
                }
            }

            @Override
            public int getItemCount() {
                return titles.isValid() ? titles.size() : 0;
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                super.onViewRecycled(holder);
                TitleItemView item = ((TitleItemView.TitleViewHolder) holder).getItem();
                // Clears the label and cancels the cover load so a reused cell does not show the
                // previous title's image.
                item.clear();
            }
        });
        addView(titleList);
    }

    public void setCategory(KCCategory category) {
        KioskConfig kioskConfig = this.activity.getKioskConfig();
        this.category = category;
        // A null category gives an empty list, which also turns the adapter's item count to zero.
        this.titles = this.category == null ? new RealmList<KCTitle>() : this.category.getTitles();
        titleList.getAdapter().notifyDataSetChanged();
        header.setCategory(category);
        header.setTitle(category != null ? kioskConfig.getCategoryName(category) : "");
        header.getButtonViewAll().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so after clear() the listener does nothing.
                if (CategoryRowView.this.category == null) {
                    return;
                }
                Map<String, Object> datas = new HashMap<>(1);

                datas.put("category", CategoryRowView.this.category.getMid());
                activity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CATALOG_ON_CLICK_CATEGORY_DETAIL, datas));

                activity.pushFragment(KioskCategoryFragment.newInstance2(CategoryRowView.this.category));
            }
        });

        // category extra view
        if (extraView != null) {
            removeView(extraView);
        }
        extraView = kioskConfig.createCategoryFooter(this.category);
        if (extraView != null) {
            // add to view at top below the header
            addView(extraView, 1);
        }
    }

    /**
     * Only the data is reset; the header text, colour and extra view stay until the next
     * setCategory.
     */
    public void clear() {
        category = null;
        titles = new RealmList<>();
        titleList.getAdapter().notifyDataSetChanged();
    }

    public void setInitialItemPrefetchItemCount(int count) {
        ((LinearLayoutManager) titleList.getLayoutManager()).setInitialPrefetchItemCount(count);
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final CategoryRowView row;

        public CategoryViewHolder(CategoryRowView row) {
            super(row);
            this.row = row;
        }

        public CategoryRowView getRow() {
            return row;
        }
    }
}
