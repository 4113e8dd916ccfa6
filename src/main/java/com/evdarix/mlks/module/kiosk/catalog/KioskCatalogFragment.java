/*
 * Shows the kiosk catalog as one vertical list: a member banner row at the top, a favorites row
 * when any title is marked favorite, then one row per Realm category, with configurable header
 * views placed among them at offsets given by their descriptors. onCreate queries live Realm
 * results and probes the header descriptors; onCreateView builds a FrameLayout that holds the
 * RecyclerView and, when guest login is enabled, a one-time add-favorite banner drawn over it. The
 * adapter maps each adapter position to a view type and, for category rows, back to a category
 * index by subtracting the leading rows and the headers placed before it. A finished carousel sync
 * rebuilds the member banner and rebinds the list, and onDestroyView keeps the first visible
 * position for the next view.
 */
package com.evdarix.mlks.module.kiosk.catalog;

import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.pdfreader.util.display.WeakSet;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.operations.CarouselSyncOperation;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.core.ui.list.ItemActionListener;
import com.evdarix.mlks.core.ui.linked.LinkedViewHolder;
import com.evdarix.mlks.core.ui.list.ListItem;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.kiosk.catalog2.CategoryRowView;
import com.evdarix.mlks.module.kiosk.catalog2.FavoritesView;
import com.evdarix.mlks.module.web.CoreFragment;
import com.evdarix.mlks.view.ViewDescriptor;

import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.lang.reflect.InvocationTargetException;

public final class KioskCatalogFragment extends CoreFragment implements CarouselSyncOperation.CarouselSyncListener {

    private static final String logTag = KioskCatalogFragment.class.getSimpleName();

    /**
     * Live Realm query of every category ordered by its position field; the adapter shows it with
     * auto-update on.
     */
    private RealmResults<KCCategory> categories;
    /**
     * Live query of titles whose mIsFavorite flag is true; whether it is non-empty decides if
     * adapter position 1 is the favorites row.
     */
    private RealmResults<KCTitle> favoriteTitles;

    /**
     * Set in onCreateView and cleared in onDestroyView, so the measure override, onStart and
     * onFinished check it for null.
     */
    private RecyclerView recyclerView;

    /**
     * Built by refreshMemberBanner; the one instance is moved into the position-0 container on
     * each bind.
     */
    private View memberBanner;

    // Hosts the list and the favorite banner
    private FrameLayout rootFrame;

    //Views
    private int viewCount;
    /**
     * Header descriptors whose probe instance was built and set up, keyed by their offset after
     * the leading rows: key k sits at adapter position leadingCount + k.
     */
    private final SparseArray<ViewDescriptor<? extends View>> headerViewClasses = new SparseArray<>();
    private final SparseArray<ViewDescriptor<? extends View>> footerViewClasses = new SparseArray<>();

    /**
     * Every CategoryRowView the adapter creates is added here so a changed prefetch count can be
     * pushed to rows that already exist.
     */
    private final WeakSet<CategoryRowView> prefetchViews = new WeakSet<>();

    /**
     * First visible adapter position saved by onDestroyView and restored with scrollToPosition
     * when the view is rebuilt.
     */
    private int scrollPosition = 0;
    /**
     * Items each category row prefetches initially; the measure override only replaces it with
     * values above 2.
     */
    private int prefetchCount = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listener registration, header probing and both queries run only when there is no saved
        // state.
        if (savedInstanceState == null) {
            if (activity != null) {
                // Registers this fragment with the purchase manager; onDestroy removes it.
                activity.getPurchaseManager().addListener(this);
            }

            this.registerViewTypes();

            Realm realm = RealmManager.getRealm();

            categories = realm.where(KCCategory.class).findAllSorted("position");
            favoriteTitles = realm.where(KCTitle.class).equalTo("mIsFavorite", Boolean.valueOf(true)).findAll();
        }
    }

    /**
     * Builds each catalog descriptor's class once through its Context constructor and calls setup
     * with an empty ListItem; a descriptor is kept in headerViewClasses only after that succeeds,
     * while the four reflection exceptions are logged and skip it.
     */
    private void registerViewTypes() {
        // Clearing first makes a repeated call start from an empty set instead of merging with
        // earlier entries.
        this.footerViewClasses.clear();
        this.headerViewClasses.clear();

        if (this.activity != null) {
            Context context = getContext();

            if (context != null) {
                //Views
                SparseArray<ViewDescriptor<? extends View>> viewClasses = this.activity.getKioskConfig().getCatalogViewDescriptors(context);

                for (int i = 0; i < viewClasses.size(); i++) {
                    try {
                        // Counted before the attempt and undone in each catch below, so failed
                        // descriptors do not stay counted.
                        this.viewCount += 1;

                        final int position = i;

                        // This probe instance is only set up and then dropped; the adapter builds
                        // its own instances later by matching class hash codes.
                        ItemActionListener linkedView = (ItemActionListener) viewClasses.valueAt(i).getViewClass().getConstructor(Context.class).newInstance(this.activity);
                        linkedView.setup(new ListItem() {
                        }, null);
                        // position equals i; keyAt keeps the descriptor's configured offset as the
                        // key.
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
    }

    /**
     * Returns null without an activity or context; otherwise returns rootFrame holding the list
     * and, when shown, the favorite banner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity != null) {
            Context context = getContext();

            if (context != null) {
                rootFrame = new FrameLayout(context);

                final KioskConfig config = activity.getKioskConfig();

                // Builds the member banner before the adapter exists, so position 0 has content on
                // its first bind.
                refreshMemberBanner();

                // onMeasure is overridden to derive how many category cells fit in the measured
                // width.
                recyclerView = new RecyclerView(context) {
                    @Override
                    protected void onMeasure(int widthSpec, int heightSpec) {
                        super.onMeasure(widthSpec, heightSpec);

                        // Sets the prefetch count of the category rows to the number of cells that fit in the width
                        RecyclerView recyclerView = KioskCatalogFragment.this.recyclerView;
                        if (recyclerView != null) {
                            // Example: measured width 1080 and cell width 300 give 3; since 3
                            // differs from the default 2 and is above 2, every tracked row gets 3.
                            // A width giving 2 or less keeps the current count.
                            int pc = (int) Math.floor(recyclerView.getMeasuredWidth() / config.getCategoryCellWidth(context));
                            if (pc != prefetchCount && pc > 2) {
                                prefetchCount = pc;

                                for (CategoryRowView prefetchView : prefetchViews) {
                                    prefetchView.setInitialItemPrefetchItemCount(prefetchCount);
                                }
                            }
                        }
                    }
                };

                recyclerView.setBackgroundColor(config.getCatalogBackgroundColor());
                recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                // Restores the position saved by onDestroyView; it is 0 on the first view.
                recyclerView.getLayoutManager().scrollToPosition(this.scrollPosition);
                // Backed by the categories query with auto-update on; getItemCount adds the
                // leading rows and header rows to its size.
                recyclerView.setAdapter(new RealmRecyclerViewAdapter<KCCategory, RecyclerView.ViewHolder>(this.categories, true) {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        RecyclerView.ViewHolder viewHolder;

                        // Types 0, 1 and 2 are the banner container, favorites row and category
                        // row; any other value is a header class hash from getItemViewType.
                        switch (viewType) {
                            case 0:
                                LinearLayout layout = new LinearLayout(context);
                                layout.setOrientation(LinearLayout.VERTICAL);
                                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the container
                                // takes the banner's height.
                                layout.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                                viewHolder = new LayoutHolder(layout);
                                break;
                            case 1:
                                FavoritesView favoritesView = new FavoritesView(activity);
                                favoritesView.setLayoutParams(new ViewGroup.LayoutParams(-1, config.getCategoryHeight(activity)));
                                viewHolder = new FavoritesView.FavoritesViewHolder(favoritesView);
                                break;
                            case 2:
                                CategoryRowView categoryRowView = new CategoryRowView(activity);
                                categoryRowView.setLayoutParams(new ViewGroup.LayoutParams(-1, config.getCategoryHeight(context)));
                                // Tracked so the measure override can update this row's prefetch
                                // count later.
                                prefetchViews.add(categoryRowView);
                                viewHolder = new CategoryRowView.CategoryViewHolder(categoryRowView);
                                break;
                            default:
                                viewHolder = null;

                                // Finds the header descriptor whose class hash equals the view
                                // type and builds a fresh instance with the Context constructor;
                                // break leaves the loop after the first success.
                                for (int i = 0; i < headerViewClasses.size(); i++) {
                                    if (headerViewClasses.valueAt(i).getViewClass().hashCode() == viewType) {
                                        try {
                                            View view = (View) headerViewClasses.valueAt(i).getViewClass().getConstructor(Context.class).newInstance(context);
                                            view.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                                            viewHolder = new LinkedViewHolder(view);
                                            break;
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

                                // When no descriptor matched or construction failed, an empty
                                // placeholder View is used so this branch never returns a null
                                // holder.
                                if (viewHolder == null) {
                                    View v = new View(context);
                                    viewHolder = new RecyclerView.ViewHolder(v) {
                                        @Override
                                        public String toString() {
                                            return super.toString();
                                        }
                                    };
                                }

                                break;
                        }

                        return viewHolder;
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        // The banner is one view, so it is detached from any previous container
                        // before addView, because a view can have only one parent.
                        if (holder instanceof LayoutHolder && memberBanner != null) {
                            LayoutHolder layoutHolder = (LayoutHolder) holder;
                            LinearLayout layout = layoutHolder.getContainer();

                            // Height is re-read from the carousel height setting on each bind;
                            // width matches the list.
                            memberBanner.setLayoutParams(new ViewGroup.LayoutParams(-1, config.getCarouselHeight(context)));

                            if (memberBanner.getParent() != null) {
                                ((ViewGroup) memberBanner.getParent()).removeView(memberBanner);
                            }

                            layout.addView(memberBanner);
                        } else if (holder instanceof FavoritesView.FavoritesViewHolder && favoriteTitles != null) {
                            FavoritesView.FavoritesViewHolder favoritesViewHolder = (FavoritesView.FavoritesViewHolder) holder;
                            // Passes the live favorites query; the row color is chosen by adapter
                            // position with no category.
                            favoritesViewHolder.getFavoritesView().setFavorites(favoriteTitles);
                            favoritesViewHolder.getFavoritesView().setBackgroundColor(config.getCategoryRowColor(position, null));
                        } else if (holder instanceof CategoryRowView.CategoryViewHolder && categories != null) {
                            // Converts an adapter position to a category index. Example: with
                            // favorites (leadingCount 2) and one header under key 1 at position 3,
                            // position 4 gives 4 - 2 - 1 = 1 and position 2 gives 2 - 2 - 0 = 0.
                            int index = position - this.leadingCount() - this.countCategoriesBefore(position);

                            // Skips binding when the computed index is past the end of the
                            // results.
                            if (categories.size() > index) {
                                KCCategory category = categories.get(index);

                                CategoryRowView.CategoryViewHolder categoryViewHolder = (CategoryRowView.CategoryViewHolder) holder;
                                categoryViewHolder.getRow().setCategory(category);
                                categoryViewHolder.getRow().setBackgroundColor(config.getCategoryRowColor(position, category));
                            }
                        } else if (holder instanceof LinkedViewHolder) {
                            LinkedViewHolder headerHolder = (LinkedViewHolder) holder;

                            if ((headerHolder.getItemView() instanceof ItemActionListener)) {
                                ItemActionListener header = (ItemActionListener) headerHolder.getItemView();

                                // Headers load lazily on first bind with null arguments and are
                                // unloaded again in onViewRecycled.
                                if (!header.isLoaded())
                                    header.load(null, null);
                            }
                        }
                    }

                    @Override
                    public int getItemCount() {
                        // One row per category, plus the banner row, the favorites row when
                        // favorites exist, and one row per registered header.
                        return this.leadingCount() + super.getItemCount() + headerViewClasses.size();
                    }

                    private int leadingCount() {
                        // 2 when favorites exist (banner and favorites rows), otherwise 1 (banner
                        // only).
                        return (KioskCatalogFragment.this.favoriteTitles != null && !KioskCatalogFragment.this.favoriteTitles.isEmpty()) ? 2 : 1;
                    }

                    @Override
                    public int getItemViewType(int position) {
                        int type;

                        switch (position) {
                            case 0:
                                type = 0;
                                break;
                            case 1:
                                if (KioskCatalogFragment.this.favoriteTitles != null && !KioskCatalogFragment.this.favoriteTitles.isEmpty()) {
                                    type = 1;
                                    break;
                                }
                                // Without favorites, falls through to the default handling
                            default:
                                // A category row unless a header's key plus leadingCount equals
                                // this position; a header then reports its class hash code, which
                                // onCreateViewHolder matches back. Example: without favorites, a
                                // header under key 0 takes position 1.
                                type = 2;

                                for (int i = 0; i < headerViewClasses.size(); i++) {
                                    if (this.leadingCount() + headerViewClasses.keyAt(i) == position) {
                                        type = headerViewClasses.valueAt(i).getViewClass().hashCode();
                                        break;
                                    }
                                }
                        }

                        return type;
                    }

                    // Counts headers whose key is below the position minus the leading rows; a
                    // header at exactly that offset is not counted because that position is the
                    // header itself.
                    private int countCategoriesBefore(int position) {
                        int count = 0;

                        for (int i = 0; i < headerViewClasses.size(); i += 1) {
                            if (headerViewClasses.keyAt(i) < position - this.leadingCount()) {
                                count += 1;
                            }
                        }

                        return count;
                    }

                    @Override
                    public void onViewRecycled(RecyclerView.ViewHolder holder) {
                        super.onViewRecycled(holder);

                        // Undoes each bind: the banner is taken out of the recycled container so
                        // the next bind can attach it, category rows are cleared and headers
                        // unloaded.
                        if (holder instanceof LayoutHolder) {
                            LayoutHolder layoutHolder = (LayoutHolder) holder;
                            layoutHolder.getContainer().removeAllViews();
                        } else if (holder instanceof CategoryRowView.CategoryViewHolder) {
                            CategoryRowView.CategoryViewHolder categoryViewHolder = (CategoryRowView.CategoryViewHolder) holder;
                            categoryViewHolder.getRow().clear();
                        } else if (holder instanceof LinkedViewHolder) {
                            LinkedViewHolder headerHolder = (LinkedViewHolder) holder;

                            if ((headerHolder.getItemView() instanceof ItemActionListener)) {
                                ItemActionListener header = (ItemActionListener) headerHolder.getItemView();
                                header.unload();
                            }
                        }
                    }
                });

                // Added before the banner, so the banner added later draws above the list in the
                // FrameLayout.
                rootFrame.addView(recyclerView);

                showFavoriteBanner(config);

                return rootFrame;
            }
        }

        return null;
    }

    /**
     * The counter lives under SP_IS_FAVORITE_BANNER_SHOWED in the default shared preferences and
     * is only written when guest login is enabled; apply writes it asynchronously.
     */
    private void incrementBannerShownCount(KioskConfig config) {
        if (config.isGuestLoginEnabled() && activity != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

            int favoriteTitleBannerShownCount = preferences.getInt("SP_IS_FAVORITE_BANNER_SHOWED", 0);
            preferences.edit().putInt("SP_IS_FAVORITE_BANNER_SHOWED", favoriteTitleBannerShownCount + 1).apply();
        }
    }

    /**
     * Shows the add-favorite banner as long as the user has not dismissed it.
     */
    private void showFavoriteBanner(KioskConfig config) {
        // Shown only with guest login, with a frame to host it, and while the stored counter is
        // still 0; one OK tap raises it to 1 and keeps the banner away on later views.
        if (!config.isGuestLoginEnabled()) {
            return;
        }

        if (rootFrame == null || activity == null) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        int favoriteTitleBannerShownCount = preferences.getInt("SP_IS_FAVORITE_BANNER_SHOWED", 0);
        if (favoriteTitleBannerShownCount >= 1) {
            return;
        }

        // Inflated with rootFrame only for its layout params, then added explicitly on top of the
        // list.
        final ViewGroup banner = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.fragment_catalog_banner_add_favorite, rootFrame, false);
        banner.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incrementBannerShownCount(activity.getKioskConfig());
                // The counter is raised before the animation starts, so the banner stays hidden
                // later even if the animation does not finish.
                dismissBanner(banner);
            }
        });
        rootFrame.addView(banner);
    }

    /**
     * Translates the banner up by its own measured height; removal happens only in onAnimationEnd
     * and only while rootFrame is still set.
     */
    private void dismissBanner(final ViewGroup banner) {
        // Slides the banner up, then removes it
        banner.animate().translationY(-banner.getMeasuredHeight()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (rootFrame != null) {
                    rootFrame.removeView(banner);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (activity != null) {
            // Posts the catalog-shown analytics event on every start, not just the first.
            activity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.KIOSK_PRESENT_CATALOG, null));

            KioskConfig config = activity.getKioskConfig();

            // The offline snackbar needs the config flag, offline mode and a live list to anchor
            // to.
            if (config.isOfflineSnackbarEnabled() && IssueUiUtils.isOfflineModeEnabled(activity) && recyclerView != null) {
                IssueUiUtils.showOfflineSnackbar(recyclerView, config);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (this.recyclerView != null) {
            // Remembers the first visible item for the next onCreateView; the field is then nulled
            // so callbacks arriving after the view is gone skip it.
            this.scrollPosition = ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            this.recyclerView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.activity != null) {
            // Undoes the registration made in onCreate.
            this.activity.getPurchaseManager().removeListener(this);
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.ks_kiosk_title);
    }

    @Override
    public void onStarted(CarouselSyncOperation syncOperation) {
    }

    @Override
    public void onFailed(CarouselSyncOperation syncOperation) {
    }

    @Override
    public void onFinished(CarouselSyncOperation syncOperation) {
        // After a carousel sync the banner is rebuilt and the whole list rebound, so position 0
        // picks up the new banner instance.
        refreshMemberBanner();

        if (recyclerView != null) {
            this.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * When the config hides the banner for a signed-in member and one is signed in, it returns
     * without touching memberBanner, so a banner built earlier stays; otherwise a fresh banner
     * replaces the field.
     */
    private void refreshMemberBanner() {
        if (activity != null) {
            KioskConfig config = activity.getKioskConfig();

            if (config.isMemberBannerHiddenWhenAuthenticated() && KCMember.getMainAuthenticatedMember() != null) {
                return;
            }

            this.memberBanner = config.createMemberBanner(activity);
        }
    }

    /**
     * Holder for the position-0 container; the banner is added to its LinearLayout on bind and
     * removed on recycle.
     */
    private static final class LayoutHolder extends RecyclerView.ViewHolder {

        private final LinearLayout container;

        LayoutHolder(LinearLayout container) {
            super(container);

            this.container = container;
        }

        LinearLayout getContainer() {
            return this.container;
        }

    }
}
