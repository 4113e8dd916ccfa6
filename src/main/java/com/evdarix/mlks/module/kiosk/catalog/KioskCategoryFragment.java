/*
 * Shows the titles of one Realm category as a grid, with configurable header views placed at fixed
 * adapter positions among them. The category is identified by its objectId, passed in the
 * arguments by newInstance2 and saved in onSaveInstanceState so onCreate can reload it from Realm
 * after recreation. The grid's column count follows the measured width divided by the cover width,
 * and tapping a title posts an analytics event and pushes a KioskTitlesFragment for it. Header
 * descriptors are probed once in registerViewTypes and built again by the adapter when their class
 * hash code comes back as a view type.
 */
package com.evdarix.mlks.module.kiosk.catalog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.core.ui.list.ItemActionListener;
import com.evdarix.mlks.core.ui.linked.LinkedViewHolder;
import com.evdarix.mlks.core.ui.list.ListItem;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.kiosk.KioskTitlesFragment;
import com.evdarix.mlks.module.kiosk.catalog2.TitleItemView;
import com.evdarix.mlks.module.web.CoreFragment;
import com.evdarix.mlks.view.ViewDescriptor;

import io.realm.RealmList;
import io.realm.RealmRecyclerViewAdapter;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public final class KioskCategoryFragment extends CoreFragment {

    private static final String logTag = KioskCategoryFragment.class.getSimpleName();

    /**
     * The category's own title list; stays null when no category matches the id.
     */
    private RealmList<KCTitle> titles;
    private KCCategory category;

    private RecyclerView recyclerView;

    /**
     * Key for the Realm lookup; taken from the arguments on a fresh create and from saved state
     * after recreation.
     */
    private String categoryObjectId;

    //Views
    private int viewCount;
    /**
     * Header descriptors keyed by absolute adapter position, unlike the catalog list where keys
     * are offsets after the leading rows.
     */
    private final SparseArray<ViewDescriptor<? extends View>> headerViewClasses = new SparseArray<>();
    private final SparseArray<ViewDescriptor<? extends View>> footerViewClasses = new SparseArray<>();

    /**
     * Stores only the category's objectId, so the fragment can reload the category from Realm
     * whenever it is created.
     */
    public static KioskCategoryFragment newInstance2(KCCategory category) {
        KioskCategoryFragment fragment = new KioskCategoryFragment();

        Bundle args = new Bundle();
        args.putString("CATEGORY_OBJECT_ID_KEY", category.getObjectId());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both branches register header types; they differ only in where the category id comes
        // from.
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();

            if (arguments != null) {
                this.categoryObjectId = arguments.getString("CATEGORY_OBJECT_ID_KEY");
            }

            this.registerViewTypes();
        } else {
            this.categoryObjectId = savedInstanceState.getString("CATEGORY_OBJECT_ID_KEY");

            this.registerViewTypes();
        }

        // Looked up by objectId on every create; when nothing matches, category and titles stay
        // null.
        category = RealmManager.getRealm().where(KCCategory.class).equalTo("objectId", this.categoryObjectId).findFirst();
        if (category != null) {
            titles = category.getTitles();
        }

        Activity hostActivity = getActivity();
        if (hostActivity != null) {
            // Uses getTitle, so the host's title is the configured category title, or null when no
            // category was found.
            hostActivity.setTitle(this.getTitle(hostActivity.getApplicationContext()));
        }
    }

    /**
     * Probes each category descriptor's class once through a BaseKioskActivity constructor and
     * calls setup with an empty ListItem; a descriptor is kept under its own key only when none of
     * the four caught reflection exceptions occur.
     */
    private void registerViewTypes() {
        this.footerViewClasses.clear();
        this.headerViewClasses.clear();

        if (this.activity != null) {
            //Views
            SparseArray<ViewDescriptor<? extends View>> viewClasses = this.activity.getKioskConfig().getCategoryViewDescriptors(this.activity);

            for (int i = 0; i < viewClasses.size(); i++) {
                try {
                    // Raised before the attempt and lowered in each catch, so failed descriptors
                    // are not counted.
                    this.viewCount += 1;

                    final int position = i;

                    ItemActionListener linkedView = (ItemActionListener) viewClasses.valueAt(i).getViewClass().getConstructor(BaseKioskActivity.class).newInstance(this.activity);
                    linkedView.setup(new ListItem() {
                    }, null);
                    this.headerViewClasses.put(viewClasses.keyAt(position), viewClasses.valueAt(position));
                } catch (IllegalAccessException e) {
                    AppLog.error(logTag, e.getMessage());
                    this.viewCount -= 1;
                } catch (java.lang.InstantiationException e) {
                    AppLog.error(logTag, e.getMessage());
                    this.viewCount -= 1;
                } catch (NoSuchMethodException e) {
                    AppLog.error(logTag, e.getMessage());
                    this.viewCount -= 1;
                } catch (InvocationTargetException e) {
                    AppLog.error(logTag, e.getMessage());
                    this.viewCount -= 1;
                }
            }
        }
    }

    /**
     * Returns null without an activity or context; otherwise a grid RecyclerView whose span count
     * follows its size.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity != null) {
            final KioskConfig config = activity.getKioskConfig();

            final Context context = getContext();
            if (context != null) {
                recyclerView = new RecyclerView(context) {
                    // Start at -1 so the first measure always counts as a change.
                    private int lastWidth = -1;
                    private int lastHeight = -1;

                    @Override
                    protected void onMeasure(int widthSpec, int heightSpec) {
                        int width = MeasureSpec.getSize(widthSpec);
                        int height = MeasureSpec.getSize(heightSpec);

                        // Recomputes only on a size change, so repeated measures at one size leave
                        // the span count alone.
                        boolean hasChanged = width != this.lastWidth || height != this.lastHeight;

                        if (hasChanged) {
                            this.lastWidth = width;
                            this.lastHeight = height;

                            // Example: width 1000 and cover width 240 give 4 columns; width 200
                            // gives 0, which is raised to 1.
                            int columnCount = (int) Math.floor(this.lastWidth / config.getCoverWidth(context));
                            if (recyclerView != null) {
                                ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount((columnCount < 1) ? 1 : columnCount);
                            }

                        }

                        // The span count is set before super.onMeasure so this measure pass lays
                        // out with the new column count.
                        super.onMeasure(widthSpec, heightSpec);
                    }
                };

                if (config.isCategoryTopPaddingEnabled()) {
                    recyclerView.setPadding(0, config.getCategoryTopPadding(context), 0, 0);
                }

                // Starts with one column; the measure override sets the real count.
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
                // Backed by the category's title list with auto-update on; getItemCount adds the
                // header rows to its size.
                recyclerView.setAdapter(new RealmRecyclerViewAdapter<KCTitle, RecyclerView.ViewHolder>(this.titles, true) {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        // Header view
                        for (int i = 0; i < headerViewClasses.size(); i++) {
                            // Matches the view type back to its header descriptor by class hash
                            // and builds a fresh view with the activity; on a reflection failure
                            // the loop goes on and the title cell below is used.
                            if (headerViewClasses.valueAt(i).getViewClass().hashCode() == viewType) {
                                try {
                                    View view = (View) headerViewClasses.valueAt(i).getViewClass().getConstructor(BaseKioskActivity.class).newInstance(activity);
                                    view.setLayoutParams(new ViewGroup.LayoutParams(-1, config.getCoverHeight(context)));
                                    return new LinkedViewHolder(view);
                                } catch (IllegalAccessException e) {
                                    AppLog.error(logTag, e.getMessage());
                                } catch (java.lang.InstantiationException e) {
                                    AppLog.error(logTag, e.getMessage());
                                } catch (NoSuchMethodException e) {
                                    AppLog.error(logTag, e.getMessage());
                                } catch (InvocationTargetException e) {
                                    AppLog.error(logTag, e.getMessage());
                                }
                            }
                        }

                        // Title view
                        TitleItemView titleView = new TitleItemView(activity);
                        // Every type without a matching header, including type 0 from
                        // getItemViewType, gets a title cell sized to the cover height.
                        titleView.setLayoutParams(new ViewGroup.LayoutParams(-1, config.getCoverHeight(context)));
                        return new TitleItemView.TitleViewHolder(titleView);
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        if (holder instanceof TitleItemView.TitleViewHolder) {
                            // Title view

                            final TitleItemView titleView = ((TitleItemView.TitleViewHolder) holder).getItem();

                            if (titles != null) {
                                // Drops the headers placed before this position to index into
                                // titles. Example: headers at 0 and 3, position 4 gives 4 - 2 = 2
                                // and position 1 gives 1 - 1 = 0.
                                position -= this.countHeadersBefore(position);

                                // Leaves the cell unbound when the index is past the end of the
                                // list.
                                if (titles.size() > position) {
                                    KCTitle title = titles.get(position);
                                    titleView.setTitle(title);
                                }
                            }

                            // Reassigned on every bind; the listener reads titleView.getTitle() at
                            // tap time, so it acts on whatever title the cell holds then.
                            titleView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (category != null) {
                                        FragmentActivity activity = KioskCategoryFragment.this.getActivity();
                                        // Needs a BaseKioskActivity host to push the detail
                                        // fragment and a bound title for the analytics payload.
                                        if (activity instanceof BaseKioskActivity && titleView.getTitle() != null) {
                                            Map<String, Object> payload = new HashMap<>(1);
                                            payload.put("title", titleView.getTitle().getMid());
                                            KioskCategoryFragment.this.activity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CATEGORY_DETAIL_ON_CLICK_TITLE, payload));

                                            ((BaseKioskActivity) activity).pushFragment(KioskTitlesFragment.newInstance(category, titleView.getTitle()));
                                        }
                                    }
                                }
                            });
                        } else if (holder instanceof LinkedViewHolder) {
                            // Header view

                            LinkedViewHolder headerHolder = (LinkedViewHolder) holder;

                            if ((headerHolder.getItemView() instanceof ItemActionListener)) {
                                ItemActionListener header = (ItemActionListener) headerHolder.getItemView();

                                // Loaded lazily on first bind with null arguments; onViewRecycled
                                // unloads it.
                                if (!header.isLoaded())
                                    header.load(null, null);
                            }
                        }
                    }

                    @Override
                    public int getItemCount() {
                        // Header rows plus one row per title in the backing list.
                        return headerViewClasses.size() + super.getItemCount();
                    }

                    @Override
                    public int getItemViewType(int position) {
                        // 0 means a title cell; a header position returns its view class hash code
                        // instead.
                        int type = 0;

                        for (int i = 0; i < headerViewClasses.size(); i++) {
                            if (headerViewClasses.keyAt(i) == position) {
                                type = headerViewClasses.valueAt(i).getViewClass().hashCode();
                                break;
                            }
                        }

                        return type;
                    }

                    // Counts headers whose absolute position is below the given one; a header
                    // exactly at that position is not counted because that position is the header
                    // itself.
                    private int countHeadersBefore(int position) {
                        int count = 0;

                        for (int i = 0; i < headerViewClasses.size(); i++) {
                            if (headerViewClasses.keyAt(i) < position) {
                                count += 1;
                            }
                        }

                        return count;
                    }

                    @Override
                    public void onViewRecycled(RecyclerView.ViewHolder holder) {
                        super.onViewRecycled(holder);

                        // Clears title cells and unloads headers, undoing the work done in
                        // onBindViewHolder.
                        if (holder instanceof TitleItemView.TitleViewHolder) {
                            ((TitleItemView.TitleViewHolder) holder).getItem().clear();
                        } else if (holder instanceof LinkedViewHolder) {
                            LinkedViewHolder headerHolder = (LinkedViewHolder) holder;

                            if ((headerHolder.getItemView() instanceof ItemActionListener)) {
                                ItemActionListener header = (ItemActionListener) headerHolder.getItemView();
                                header.unload();
                            }
                        }
                    }
                });

                return recyclerView;
            }
        }

        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the id across recreation; onCreate reads it back from this key.
        outState.putString("CATEGORY_OBJECT_ID_KEY", categoryObjectId);
    }

    @Override
    public String getTitle(Context context) {
        // Null when the category lookup failed or the fragment has no activity.
        return ((category != null) && (this.activity != null)) ? this.activity.getKioskConfig().getCategoryTitle(category) : null;
    }
}
