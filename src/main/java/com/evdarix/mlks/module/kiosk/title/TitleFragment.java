/*
 * Shows one title's catalog issues for a single selected version as a grid, where position 0 is a
 * full-width front card, the other issues are cover tiles, and extra views from the kiosk config's
 * footer descriptors are inserted at configured positions. onCreate resolves the title and its
 * current version, and onCreateView builds the layered layout, the Realm-backed adapter and the
 * column logic. onStart then either polls on the sync interval so that remote issues get fetched
 * (when sign-in is required) or simply queries Realm. refreshIssues swaps in a fresh query and
 * re-registers this fragment as the change listener, which keeps the "no issues" message up to
 * date. Choosing a version, from the front card or from the picker dialog, saves it to shared
 * preferences and reloads the list, and tapping an issue either opens the issue page or opens the
 * issue directly.
 */
package com.evdarix.mlks.module.kiosk.title;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.operations.FetchRemoteIssuesOperation;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.actions.LibraryActions;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.core.catalog.VersionUtils;
import com.evdarix.mlks.core.ui.form.FormTextView;
import com.evdarix.mlks.core.ui.issue.IssueCardView;
import com.evdarix.mlks.core.ui.issue.IssueStatusView2;
import com.evdarix.mlks.core.ui.list.ItemActionListener;
import com.evdarix.mlks.core.ui.linked.LinkedViewHolder;
import com.evdarix.mlks.core.ui.list.ListItem;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.kiosk.issue.IssueFragment;
import com.evdarix.mlks.module.web.CoreFragment;
import com.evdarix.mlks.view.ViewDescriptor;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.realm.RealmChangeListener;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class TitleFragment extends CoreFragment implements RealmChangeListener<RealmResults<KCIssue>> {
    private static final String TAG = TitleFragment.class.getSimpleName();
    /**
     * View type of adapter position 0. The constructor fixes it at 0, which selects the
     * IssueCardView branch in onCreateViewHolder and a full row in the span lookup.
     */
    private final int frontViewType;
    /**
     * View type of ordinary issue positions. Any type other than 0 that matches no descriptor
     * falls into the default branch, which builds an IssueStatusView2 tile one span wide.
     */
    private final int otherViewType = 1;
    /**
     * First visible position, recorded in onDestroyView and scrolled back to by onMeasure when the
     * size changes, so a recreated view reopens at the same place.
     */
    private int scrollPosition = 0;
    /**
     * Last measured size of the RecyclerView. These are reset to -1 in onCreateView so that the
     * first measure of a new view always recomputes the column count.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    private RecyclerView recyclerView;
    private KCVersion currentVersion;
    /**
     * objectId of currentVersion, used by the Realm queries in refreshIssues and updateIssues. It
     * stays null until setCurrentVersion runs, and then those queries match no issue.
     */
    private String versionObjectId;
    private String titleName = "";
    /**
     * Live Realm results backing the adapter. This fragment listens to them from refreshIssues
     * until onStop.
     */
    private RealmResults<KCIssue> issues;
    private FormTextView noIssuesView;
    /**
     * Raised for each descriptor tried in loadDescriptors and lowered again when building it
     * fails, so it ends at the number of descriptors that were set up.
     */
    private int itemCount;
    private RealmRecyclerViewAdapter<KCIssue, RecyclerView.ViewHolder> adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Extra views keyed by the adapter position they occupy, filled by loadDescriptors. Each entry
     * adds one slot to the adapter's item count.
     */
    private final SparseArray<ViewDescriptor<? extends View>> itemDescriptors = new SparseArray<>();
    private final SparseArray<ViewDescriptor<? extends View>> pendingDescriptors = new SparseArray<>();
    private FrameLayout container;

    /**
     * Static, so one flag is shared by every TitleFragment. While it is true, taps on issue views
     * are ignored.
     */
    private static boolean clickLocked = false;

    /**
     * Sets the shared click lock. Passing true makes every instance ignore issue taps until false
     * is passed.
     */
    public static void setScrolling(boolean clickLocked) {
        TitleFragment.clickLocked = clickLocked;
    }

    /**
     * Stores the title's objectId and name in the arguments under the same keys that onCreate
     * reads back.
     */
    public static TitleFragment newInstance(KCTitle title) {
        TitleFragment fragment = new TitleFragment();
        Bundle args = new Bundle();
        args.putString("TITLE_OBJECT_ID_KEY", title.getObjectId());
        args.putString("TITLE_NAME_KEY", title.getName());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so all input
     * comes from arguments or saved state.
     */
    public TitleFragment() {
        frontViewType = 0;
        titleName = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String vid = null;
        // Saved state is read before the arguments. onSaveInstanceState writes the parent title's
        // objectId under the same key, so a restored fragment resolves the same title.
        if (savedInstanceState != null) {
            vid = savedInstanceState.getString("TITLE_OBJECT_ID_KEY");
            titleName = savedInstanceState.getString("TITLE_NAME_KEY", "");
        } else if (getArguments() != null) {
            vid = this.getArguments().getString("TITLE_OBJECT_ID_KEY", null);
            titleName = getArguments().getString("TITLE_NAME_KEY", "");
        }
        if (vid != null) {
            // Finds the title in Realm and takes the version that VersionUtils picks for it. With
            // no title, context or version, currentVersion stays null and the list stays empty.
            KCTitle title = RealmManager.getRealm().where(KCTitle.class).equalTo("objectId", vid).findFirst();
            Context context = getContext();
            if (title != null && context != null) {
                KCVersion version = VersionUtils.findCurrentVersion(context, title);
                if (version != null) {
                    setCurrentVersion(version);
                }
            }
        }
        // Runs here so that itemDescriptors is filled before onCreateView builds the adapter,
        // whose item count and view types read it.
        loadDescriptors();
    }

    // region VIEW
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an attached activity or context no view is built.
        if (activity == null) {
            return null;
        }
        Context context = getContext();
        if (context == null) {
            return null;
        }
        final KioskConfig config = activity.getKioskConfig();
        // The hierarchy is FrameLayout, then SwipeRefreshLayout, then a RelativeLayout holding the
        // grid and the "no issues" text. Swiping is disabled, so the spinner only shows while
        // updateIssues calls setRefreshing.
        this.container = new FrameLayout(activity);
        swipeRefresh = new SwipeRefreshLayout(activity);
        this.container.addView(swipeRefresh);
        swipeRefresh.setEnabled(false);
        // RecyclerView as content
        RelativeLayout layout = new RelativeLayout(this.activity);
        // A new RecyclerView must compute its columns again, so the sizes are cleared.
        lastWidth = -1;
        lastHeight = -1;
        // Built with autoUpdate set to true, so the adapter follows changes to the Realm results
        // it holds. issues may still be null here, and refreshIssues later supplies the data
        // through updateData.
        adapter = new RealmRecyclerViewAdapter<KCIssue, RecyclerView.ViewHolder>(this.issues, true) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // A descriptor's view type is the hashCode of its view class. On a match, the view
                // is built by reflection through a constructor that takes BaseKioskActivity. If
                // reflection throws, the error is logged and the switch below builds a plain
                // status tile instead.
                for (int i = 0; i < itemDescriptors.size(); i++) {
                    if (itemDescriptors.valueAt(i).getViewClass().hashCode() == viewType) {
                        try {
                            View view = itemDescriptors.valueAt(i).getViewClass()
                                    .getConstructor(new Class[]{BaseKioskActivity.class}).newInstance(activity);
                            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    config.getCoverHeight(activity)));
                            return new LinkedViewHolder(view);
                        } catch (IllegalAccessException e) {
                            AppLog.error(TAG, e.getMessage());
                        } catch (java.lang.InstantiationException e) {
                            AppLog.error(TAG, e.getMessage());
                        } catch (NoSuchMethodException e) {
                            AppLog.error(TAG, e.getMessage());
                        } catch (InvocationTargetException e) {
                            AppLog.error(TAG, e.getMessage());
                        }
                    }
                }
                // Type 0 builds the front card. Every other type, including otherViewType, builds
                // a status tile.
                switch (viewType) {
                    case 0: {
                        //create the view
                        final IssueCardView card = new IssueCardView(activity);
                        card.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                config.getIssueListHeight(activity)));
                        card.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                               // Taps are ignored while clickLocked is set. Otherwise an analytics
                               // event carrying the issue mid is sent before the issue opens.
                               if (!clickLocked) {
                                   if (card.getIssue() != null) {
                                       Map<String, Object> params = new HashMap<>(1);
                                       params.put("issueMid", card.getIssue().getMid());
                                       activity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.TITLE_ON_CLICK_FRONT_ISSUE_VIEW, params));
                                       openIssue(card.getIssue());
                                   }
                               }
                            }
                        });
                        // Choosing a version on the front card stores it. With sign-in,
                        // updateIssues(true) may fetch remote issues and always re-queries, while
                        // without sign-in only the local query is rerun.
                        card.setOnSelectVersionListener(new IssueCardView.VersionSelectListener() {
                            @Override
                            public void onVersionSelected(KCVersion version) {
                                setCurrentVersion(version);

                                if (config.isSignInRequired()) {
                                    updateIssues(true);
                                } else {
                                    refreshIssues();
                                }

                            }
                        });
                        return new IssueCardView.IssueCardHolder(card);
                    }
                    default: {
                        // create the view
                        final IssueStatusView2 status = new IssueStatusView2(activity);
                        status.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                config.getCoverHeight(activity)));
                        status.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!clickLocked) {
                                    if (status.getIssue() != null) {
                                        // The analytics event for an ordinary tile carries both
                                        // the issue mid and its name.
                                        Map<String, Object> params = new HashMap<>(1);
                                        params.put("issueMid", status.getIssue().getMid());
                                        params.put("issueName", status.getIssue().getName());
                                        activity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.TITLE_ON_CLICK_OTHER_ISSUE, params));
                                        openIssue(status.getIssue());
                                    }
                                }
                            }
                        });
                        return new IssueStatusView2.IssueStatusHolder(status);
                    }
                }
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Descriptors keyed below this position take up adapter slots, so the issue index
                // is the position minus their count. For example, with one descriptor at key 3,
                // position 5 binds issue 4.
                int shiftedPosition = position - countDescriptorsBefore(position);
                // Binds only when the results are loaded and hold that index. Slots beyond the
                // issues bind nothing.
                if (issues != null && issues.isLoaded() && issues.size() > shiftedPosition) {
                    if (holder instanceof IssueCardView.IssueCardHolder) {
                        (((IssueCardView.IssueCardHolder) holder).getView()).setIssue(issues.get(shiftedPosition));
                    } else if (holder instanceof IssueStatusView2.IssueStatusHolder) {
                        (((IssueStatusView2.IssueStatusHolder) holder).getIssueView()).setIssue(issues.get(shiftedPosition));
                    }
                }
                // Descriptor views load their content once, with the title name as a parameter.
                // The isLoaded check stops a rebind from loading again.
                if (holder instanceof LinkedViewHolder
                        && ((LinkedViewHolder)holder).getItemView() instanceof ItemActionListener
                        && !((ItemActionListener) ((LinkedViewHolder) holder).getItemView()).isLoaded()) {
                    ((ItemActionListener) ((LinkedViewHolder)holder).getItemView()).load(null, "titre="+titleName);
                }
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                super.onViewRecycled(holder);
                // Clears recycled views so a reused holder never shows its previous issue.
                // Descriptor views unload, so they load again on their next bind.
                if (holder instanceof IssueCardView.IssueCardHolder) {
                    ((IssueCardView.IssueCardHolder) holder).getView().reset();
                } else if (holder instanceof IssueStatusView2.IssueStatusHolder) {
                    ((IssueStatusView2.IssueStatusHolder) holder).getIssueView().clear2();
                } else if (holder instanceof LinkedViewHolder
                        && ((LinkedViewHolder)holder).getItemView() instanceof ItemActionListener) {
                    ((ItemActionListener) ((LinkedViewHolder) holder).getItemView()).unload();
                }
            }

            @Override
            public int getItemCount() {
                // One slot per issue plus one per descriptor. For example, 10 issues and 2
                // descriptors give 12 positions.
                return itemDescriptors.size() + super.getItemCount();
            }

            @Override
            public int getItemViewType(int position) {
                // todo check les ViewType selon les configs d'affichage premier et suivant
               if (position == 0) {
                   return frontViewType;
               } else {
                   for (int i = 0; i < itemDescriptors.size(); i++) {
                       if (itemDescriptors.valueAt(i).getGridType() == 1 &&
                               position == itemDescriptors.keyAt(i)) {
                           return itemDescriptors.valueAt(i).getViewClass().hashCode();
                       }
                   }
               }
                return otherViewType;
            }

            // Counts descriptor keys strictly below the position, whatever their grid type.
            private int countDescriptorsBefore(int position) {
                int count = 0;
                for (int i = 0; i < itemDescriptors.size(); i++) {
                    if (itemDescriptors.keyAt(i) < position) {
                        count++;
                    }
                }
                return count;
            }

        };
        // Starts with one column, and onMeasure sets the real span count once the width is known.
        final GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
        recyclerView = new RecyclerView(context) {
            @Override
            public void onMeasure(int widthSpec, int heightSpec) {
                int width = MeasureSpec.getSize(widthSpec);
                int height = MeasureSpec.getSize(heightSpec);
                // Columns are recomputed only when the size changes: floor(width / cover width),
                // with a minimum of 1. For example, a width of 1080 with covers 300 wide gives
                // 3.6, so 3 columns. The saved position is then scrolled back into view.
                if (width != lastWidth || height != lastHeight) {
                    lastWidth = width;
                    lastHeight = height;
                    int newCols = (int) Math.floor(lastWidth * 1f / config.getCoverWidth(context));
                    if (newCols < 1) {
                        newCols = 1;
                    }
                    layoutManager.setSpanCount(newCols);
                    layoutManager.scrollToPosition(scrollPosition);
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Looks up a descriptor keyed at this position. When its class hash equals the
                // position's view type and its grid type is 0, the item spans the full row.
                for (int i = 0; i < itemDescriptors.size(); i++) {
                    ViewDescriptor<? extends View> descriptor = itemDescriptors.get(position);
                    if (descriptor != null && descriptor.getViewClass().hashCode() == recyclerView.getAdapter().getItemViewType(position)) {
                        switch (descriptor.getGridType()) {
                            case 0:
                                return layoutManager.getSpanCount();
                        }
                    }
                }
                // The front card fills every column, and every other item takes one span.
                switch (recyclerView.getAdapter().getItemViewType(position)) {
                    case 0:
                        return layoutManager.getSpanCount();
                    default:
                        return 1;
                }
            }
        });
        recyclerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        layout.addView(recyclerView);
        // "No issue yet, select another version" view
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The arrow is tinted with the highlight color and drawn right of the text, and tapping
        // the text opens the version picker.
        Drawable arrowDrawable = ContextCompat.getDrawable(context,
                com.evdarix.mlks.R.drawable.ic_keyboard_arrow_down_black_24dp);
        if (arrowDrawable != null) {
            DrawableCompat.setTint(arrowDrawable, config.getHighlightColor());
        }
        noIssuesView = new FormTextView(activity);
        // Hidden until updateNoIssuesVisibility decides to show it.
        noIssuesView.setVisibility(android.view.View.GONE);
        noIssuesView.setLayoutParams(params);
        noIssuesView.setText(com.evdarix.mlks.R.string.ks_kiosk_version_no_issues_message);
        noIssuesView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable, null);
        noIssuesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVersionPicker();
            }
        });
        layout.addView(noIssuesView);
        swipeRefresh.addView(layout);

        return this.container;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.getKioskConfig().releaseView(container, activity);
        }
    }
    // endregion VIEW

    // region LIFECYCLE
    @Override
    public void onStart() {
        super.onStart();
        if (activity != null) {
            final KioskConfig config = activity.getKioskConfig();
            if (config.isSignInRequired()) {
                // The interval's first tick fires at once, then one fires every sync interval plus
                // one second. Ticks that cannot be handled are dropped, and the subscription ends
                // at STOP, so polling runs only while the fragment is started. A tick asks for an
                // immediate query only while issues is still null.
                io.reactivex.Flowable.interval(0L, config.getSyncIntervalMillis() + 1000L, TimeUnit.MILLISECONDS).onBackpressureDrop()
                        .compose(this.<Object>bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.STOP)).subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object integer) {
                        updateIssues(issues == null);
                    }
                });
            } else {
                // Without sign-in there is no remote fetch, and the local query is just run.
                refreshIssues();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops listening while stopped. The next onStart leads to refreshIssues, which registers
        // the listener again.
        if (issues != null) {
            issues.removeChangeListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recyclerView != null && recyclerView.getLayoutParams() != null) {
            // Remembers the first visible item so onMeasure can scroll back to it in the next
            // view.
            scrollPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // isValid guards against a Realm object that has been deleted. What is stored is the
        // parent title's id, which onCreate reads under the same key.
        if (currentVersion != null && currentVersion.isValid() && currentVersion.getParentTitle() != null) {
            outState.putString("TITLE_OBJECT_ID_KEY", currentVersion.getParentTitle().getObjectId());
        }
    }

    // region DATA
    private void refreshIssues() {
        // The query and the adapter update run on the purchase manager's main handler. Realm
        // results belong to the thread that made them, so the adapter and listener must use that
        // same thread.
        if (activity != null) {
            activity.getPurchaseManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The listener comes off the old results before they are replaced, so only the
                    // current query notifies this fragment.
                    if (issues != null) {
                        issues.removeChangeListener(TitleFragment.this);
                    }
                    // Takes in-catalog issues of the selected version, newest date first.
                    // versionObjectId stays null until a version is set; no issue matches then
                    // (null would match the previews and add-ins, which have no parent version).
                    TitleFragment.this.issues = RealmManager.getRealm().where(KCIssue.class)
                            .equalTo("parentVersion.objectId", versionObjectId)
                            .isNotNull("parentVersion")
                            .equalTo("inCatalog", true)
                            .findAllSorted("date", Sort.DESCENDING);
                    // Hands the new results to the adapter, which then redraws from them.
                    if (adapter != null) {
                        adapter.updateData(issues);
                    }
                    if (issues != null) {
                        issues.addChangeListener(TitleFragment.this);
                    }
                    // The query result may be empty at once, so the message is updated without
                    // waiting for a change.
                    updateNoIssuesVisibility();
                }
            });
        }
    }

    @Override
    public void onChange(RealmResults<KCIssue> kcIssues) {
        updateNoIssuesVisibility();
    }

    // region VERSIONS
    private void updateNoIssuesVisibility() {
        // The message shows only for loaded, empty results of a known version whose last fetch
        // time is not 0. An empty list before any recorded fetch therefore stays blank.
        if (noIssuesView != null && activity != null) {
            if (issues != null && issues.isLoaded() && issues.size() == 0 && currentVersion != null
                    && KCVersion.getLastFetchTime(activity.getPurchaseManager(), currentVersion) != 0) {
                noIssuesView.setVisibility(android.view.View.VISIBLE);
            } else {
                noIssuesView.setVisibility(android.view.View.GONE);
            }
        }
    }

    private void showVersionPicker() {
        // The picker needs a current version with a parent title to know whose versions to list.
        if (currentVersion == null || currentVersion.getParentTitle() == null || activity == null) {
            return;
        }
        final KioskConfig config = activity.getKioskConfig();
        // Lists every in-catalog version of the same title. The names are added in the same order,
        // so dialog index i points to versions.get(i).
        final RealmResults<KCVersion> versions = RealmManager.getRealm().where(KCVersion.class)
                .equalTo("parentTitle.objectId", currentVersion.getParentTitle().getObjectId())
                .equalTo("inCatalog", true)
                .findAll();
        ArrayList<CharSequence> names = new ArrayList<>();
        for (KCVersion version : versions) {
            names.add(version.getName());
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(com.evdarix.mlks.R.string.ks_kiosk_version_picker_title))
                .setItems(names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final KCVersion version;
                        // An index outside the results gives no version. The list is still
                        // reloaded and the analytics event is sent without versionMid.
                        if (i < versions.size()) {
                            version = versions.get(i);
                        } else {
                            version = null;
                        }
                        if (version != null) {
                            setCurrentVersion(version);
                        }

                        // Same reload rule as choosing a version on the front card.
                        if (config.isSignInRequired()) {
                            updateIssues(true);
                        } else {
                            refreshIssues();
                        }

                        // Send Analytics Event
                        Map<String, Object> params = new HashMap<>(1);
                        if (version != null) {
                            params.put("versionMid", version.getMid());
                        }
                        activity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.KIOSK_PRESENT_VERSION, params));
                    }
                })
                .setNegativeButton(activity.getString(com.evdarix.mlks.R.string.ks_kiosk_version_picker_cancel), null)
                .show()
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).setTextColor(config.getSecondaryTextColor());
    }

    /**
     * Needs a non-null version. The version's mid is saved in default shared preferences under
     * "version_" plus the title's mid, while its objectId drives the Realm queries.
     */
    private void setCurrentVersion(KCVersion version) {
        currentVersion = version;
        versionObjectId = version.getObjectId();
        if (version.getParentTitle() == null) {
            AppLog.error(TAG, "Unable to store currentVersion in sharedPreferences because parentTitle is null.");
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            preferences.edit().putString("version_" + version.getParentTitle().getMid(), version.getMid()).apply();
        }
    }
    // endregion VERSIONS

    /**
     * Fetches the issues of the current version when the sync interval is over.
     * @param refreshNow Tells if the refreshIssues method should be called immediately
     */
    private void updateIssues(boolean refreshNow) {
        // Three paths: the offline mode of debug builds, online, and no network. The argument only
        // controls whether the local query also runs.
        if (activity == null) { return; }
        final Context context = getContext();
        if (context == null) { return; }
        final KioskConfig config = activity.getKioskConfig();
        // Offline mode applies only with debug mode on and the offline flag set. It shows a
        // snackbar on the UI thread and never fetches.
        if (config.isDebugMode() && IssueUiUtils.isOfflineModeEnabled(context)) {
            // offline mode
            if (swipeRefresh != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IssueUiUtils.showOfflineSnackbar(swipeRefresh, config);
                    }
                });
            }
            if (refreshNow) {
                refreshIssues();
            }
        } else if (IssueUiUtils.isOnlineAvailable(context)) {
            // online mode
            final KioskCore core = activity.getPurchaseManager();
            // Moves the work onto the core's background looper. The version is re-read there by
            // objectId because Realm objects cannot cross threads.
            io.reactivex.Flowable.just(new Object())
                    .observeOn(AndroidSchedulers.from(core.getBackgroundHandler().getLooper()))
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) {
                            KCVersion version = RealmManager.getRealm().where(KCVersion.class)
                                    .equalTo("objectId", versionObjectId).findFirst();
                            if (version != null) {
                                // Milliseconds since the last fetch. With a last fetch time of 0
                                // this is the whole current time, which exceeds any sync interval,
                                // so a fetch starts.
                                final long interval = new Date().getTime() - KCVersion.getLastFetchTime(core, version);
                                // A FETCHING state counts as running only within two sync
                                // intervals of the last fetch. For example, with a 60000 ms
                                // interval, a fetch 90 s old is left alone (90000 ≤ 120000), while
                                // one 150 s old falls through, and since 150000 > 60000 a new
                                // fetch starts.
                                if (KCVersion.getFetchingstate(core, version).getValue() == KCVersion.FetchingState.FETCHING.getValue()
                                        && interval <= 2L * config.getSyncIntervalMillis()) {
                                    // a fetch is already running, started less than two sync intervals ago
                                     if (refreshNow) {
                                        refreshIssues();
                                     }
                                     AppLog.verboseDefault(TAG, "FetchIssueForVersion : "+
                                    		 					version.getName()+"("+version.getMid()+"). "+
                                    		 					"A current operation is already fetching issues");
                                } else if (interval > config.getSyncIntervalMillis()) {
                                     // should sync
                                     if (swipeRefresh != null) {
                                         // The spinner is a view, so it is switched on from the UI
                                         // thread.
                                         activity.runOnUiThread(new Runnable() {
                                             @Override
                                             public void run() {
                                                 swipeRefresh.setRefreshing(true);
                                             }
                                         });
                                     }
                                     // The callbacks cast the task and result to the fetch
                                     // operation types. Success re-queries and stops the spinner,
                                     // while failure only stops the spinner and keeps the current
                                     // list.
                                     KCVersion.fetchIssues(activity.getMlkc().getKioskCore(), version, new Task.Callback() {
                                         @Override
                                         public void onFailure(Task task, Task.TaskError error) {
                                             handleFailure((FetchRemoteIssuesOperation) task, error);
                                         }

                                         @Override
                                         public void onSuccess(Task task, Object result) {
                                             handleSuccess((FetchRemoteIssuesOperation) task, (FetchRemoteIssuesOperation.FetchIssuesResult) result);
                                         }

                                         public void handleSuccess(FetchRemoteIssuesOperation operation, FetchRemoteIssuesOperation.FetchIssuesResult fetchResult) {
                                             // refreshIssues posts its work to the main handler,
                                             // so it can be called from the callback's thread.
                                             refreshIssues();
                                             if (swipeRefresh != null) {
                                                 activity.runOnUiThread(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         swipeRefresh.setRefreshing(false);
                                                     }
                                                 });
                                             }
                                         }

                                         public void handleFailure(FetchRemoteIssuesOperation operation, Task.TaskError error) {
                                             if (swipeRefresh != null) {
                                                 activity.runOnUiThread(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         swipeRefresh.setRefreshing(false);
                                                     }
                                                 });
                                             }
                                         }
                                     });
                                 } else {
                                     // sync interval not over yet
                                     if (refreshNow) {
                                         refreshIssues();
                                     }
                                     // Logged in whole seconds. For example, a 60000 ms interval
                                     // with 45000 ms elapsed logs 15 s remaining.
                                     final long timeRemaining = config.getSyncIntervalMillis() - interval;
                                     AppLog.verboseDefault(TAG, "FetchIssueForVersion : "+version.getName()+
                                    		 					"("+version.getMid()+"). Time interval is not over. "
                                     		 					+timeRemaining/1000+"s remaining");
                                 }
                            }
                        }
                    });
        } else {
            // everything else
            if (refreshNow) {
               // With no network, and only when an immediate query is asked for, a toast is shown
               // on the main thread and local data is queried. Polling ticks that do not ask for a
               // query do nothing here.
               Single.just(new Object())
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(new BiConsumer<Object, Throwable>() {
                           @Override
                           public void accept(Object o, Throwable throwable) throws Exception {
                               final Context context = getContext();
                               if (o != null && context != null) {
                                   Toast.makeText(context,
                                           com.evdarix.mlks.R.string.ks_core_popup_no_network_connection_text,
                                           Toast.LENGTH_LONG).show();
                               }
                           }
                       });
               refreshIssues();
            }
        }
    }

    // region VIEW DESCRIPTOR
    private void loadDescriptors() {
        // Both maps are emptied first, so calling this again does not duplicate entries.
        pendingDescriptors.clear();
        itemDescriptors.clear();
        if (activity != null) {
            Context context = getContext();
            if (context != null) {
                // Descriptors are keyed by the adapter position they should take. Each view class
                // is instantiated once and setup is called with the title name, and the descriptor
                // is kept only when reflection succeeds; otherwise the error is logged.
                final SparseArray<ViewDescriptor<? extends View>> descriptors =
                        activity.getKioskConfig().getFooterFactories(context);
                for (int i = 0; i < descriptors.size(); i++) {
                    try {
                        itemCount++;
                        ItemActionListener listener = (ItemActionListener) descriptors.valueAt(i).getViewClass()
                                .getConstructor(new Class[]{BaseKioskActivity.class}).newInstance(activity);
                        listener.setup(new ListItem() {}, "titre=" + titleName);
                        itemDescriptors.put(descriptors.keyAt(i), descriptors.valueAt(i));
                    } catch (IllegalAccessException e) {
                        AppLog.error(TAG, e.getMessage());
                        itemCount--;
                    } catch (java.lang.InstantiationException e) {
                        AppLog.error(TAG, e.getMessage());
                        itemCount--;
                    } catch (NoSuchMethodException e) {
                        AppLog.error(TAG, e.getMessage());
                        itemCount--;
                    } catch (InvocationTargetException e) {
                        AppLog.error(TAG, e.getMessage());
                        itemCount--;
                    }
                }
            }
        }
    }
    // endregion VIEW DESCRIPTOR

    // region NAVIGATION
    /**
     * Opens the issue.
     * @param issue The KCIssue to open.
     */
    private void openIssue(final KCIssue issue) {
        // Owned issues with add-ins open the issue page, and owned issues without add-ins open
        // directly. Other issues open the page when they have add-ins or no release to open or
        // install, and open directly otherwise.
        if (activity != null) {
            KCIssue.Status status = KCIssue.getStatus(issue);
            switch (status) {
                case OWNED:
                    if ((!KCIssue.getAddIns(issue).isEmpty())) {
                        activity.addFragment(IssueFragment.newInstance(issue));
                    } else {
                        LibraryActions.openIssue(activity, issue, Status.getEmpty());
                    }
                    break;
                default:
                    if ((!KCIssue.getAddIns(issue).isEmpty())
                            || KCIssue.getIssueReleaseToOpenOrInstall(
                            activity.getPurchaseManager(), issue, null) == null) {
                        // Show the issue page when it has add-ins or no release to open
                        activity.addFragment(IssueFragment.newInstance(issue));
                    } else {
                        LibraryActions.openIssue(activity, issue, Status.getEmpty());
                    }
                    break;
            }
        }
    }
    // endregion NAVIGATION
}
