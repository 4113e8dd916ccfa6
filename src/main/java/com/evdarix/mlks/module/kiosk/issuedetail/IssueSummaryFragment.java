/*
 * Lists the articles of one issue in a grid, grouped under rubric headings, with a trailing action
 * row for opening or using the issue. onCreate builds a flat list of heading and article entries
 * from Realm, sorted by article position, or restores that list from saved state. The adapter maps
 * each entry type to its own item view and adds one extra position for the action row. That row
 * looks up the issue by object id, subscribes to its state to label the button, and tracks each
 * subscription in a shared CompositeDisposable. The disposable is dropped on rebind and recycle,
 * and all of them are cleared in onDestroyView.
 */
package com.evdarix.mlks.module.kiosk.issuedetail;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueArticle;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.consumable.Consumables;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.actions.LibraryActions;
import com.evdarix.mlks.actions.ViewUtils;
import com.evdarix.mlks.module.kiosk.terms.item.TermHeaderView;
import com.evdarix.mlks.module.kiosk.terms.item.TermTextView;
import com.evdarix.mlks.module.kiosk.title.TitleContract;
import com.evdarix.mlks.module.kiosk.title.status.IssueStateObservable;
import com.evdarix.mlks.module.web.BaseFragment;

import io.realm.OrderedRealmCollection;

import java.util.ArrayList;

public final class IssueSummaryFragment extends BaseFragment {
    private String issueMid;
    private String issueObjectId;
    /**
     * Holds RubricHeader and ArticleItem entries in display order. It is Parcelable so that
     * onSaveInstanceState can store it whole.
     */
    private ArrayList<Parcelable> items = new ArrayList<>();
    /**
     * Holds one subscription per bound action row. Removing an entry from a CompositeDisposable
     * also disposes it.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Either id may be null. A null object id leaves the action row unbound.
     */
    public static IssueSummaryFragment newInstance(final String issueMid, final String issueObjectId) {
        final Bundle args = new Bundle();
        args.putString(ISSUE_MID_KEY, issueMid);
        args.putString(ISSUE_OBJECT_ID_KEY, issueObjectId);
        final IssueSummaryFragment fragment = new IssueSummaryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Activity And Fragment contract

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Realm query runs only on a fresh start. After recreation, the saved list is reused
        // as it was saved.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                issueMid = args.getString(ISSUE_MID_KEY, null);
                issueObjectId = args.getString(ISSUE_OBJECT_ID_KEY, null);
            }

            // Selects every article whose linked issue has the given mid.
            final OrderedRealmCollection<KCIssueArticle> articles = RealmManager.getRealm()
                    .where(KCIssueArticle.class)
                    .equalTo("issue.mid", issueMid)
                    .findAll();

            // Tracks the last rubric text added, so that a heading is inserted only when the
            // rubric changes between consecutive articles.
            String rubric = null;
            for (KCIssueArticle article : articles.sort("position")) {
                String eventRubric = article.getRubricName();
                // Articles with no rubric name are left out entirely, including their title and
                // abstract.
                if (eventRubric != null) {
                    eventRubric = eventRubric.trim();
                    // The one-argument Html.fromHtml is used below API 24. Newer versions use the
                    // form that takes a mode. Either way the result is plain text without markup.
                    eventRubric = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                            ? Html.fromHtml(eventRubric).toString()
                            : Html.fromHtml(eventRubric, Html.FROM_HTML_MODE_LEGACY).toString();
                    // For example, rubrics A, A, B give: heading A, article, article, heading B,
                    // article. A sequence A, B, A gives three headings.
                    if (!eventRubric.equals(rubric)) {
                        items.add(new RubricHeader(eventRubric));
                        rubric = eventRubric;
                    }

                    // A missing title or abstract becomes an empty string, so an article entry
                    // never holds null from this path.
                    String title = "";
                    if (article.getTitle() != null) {
                        title = article.getTitle().trim();
                        title = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                                ? Html.fromHtml(title).toString()
                                : Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY).toString();
                    }

                    String body = "";
                    if (article.getAbstractText() != null) {
                        // Line breaks become spaces before parsing, and trim removes the spaces at
                        // the ends.
                        body = article.getAbstractText().replace("\n", " ").replace("\r", " ").trim();
                        body = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                                ? Html.fromHtml(body).toString()
                                : Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY).toString();
                    }

                    items.add(new ArticleItem(title, body));
                }
            }
        } else {
            issueMid = savedInstanceState.getString(ISSUE_MID_KEY, null);
            issueObjectId = savedInstanceState.getString(ISSUE_OBJECT_ID_KEY, null);
            final ArrayList<Parcelable> savedItems = savedInstanceState.getParcelableArrayList(ITEMS_KEY);
            if (savedItems != null) {
                // The empty list from the field initializer stays in place if the saved state has
                // no list.
                items = savedItems;
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null content view is returned when the fragment has no activity or context.
        if (coreActivity == null) {
            return null;
        }

        final Context context = getContext();
        if (context == null) {
            return null;
        }

        final RecyclerView view = new RecyclerView(context);
        // Tablets get two columns. Articles then flow two per row, while headings and the action
        // row span the full width.
        final GridLayoutManager layoutManager = new GridLayoutManager(context, IssueUiUtils.isTablet(context) ? 2 : 1);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // The position just past the last entry is the action row. It spans as many
                // columns as the layout has.
                if (i == items.size()) {
                    return IssueUiUtils.isTablet(context) ? 2 : 1;
                }
                return items.get(i) instanceof RubricHeader ? layoutManager.getSpanCount() : 1;
            }
        });
        view.setLayoutManager(layoutManager);
        // View types: RubricHeader maps to TEXT_ITEM_VIEW_TYPE (a TermTextView), ArticleItem maps
        // to HEADER_ITEM_VIEW_TYPE (a TermHeaderView with title and text), and the extra last
        // position maps to ACTION_ITEM_VIEW_TYPE.
        view.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                switch (viewType) {
                    case ACTION_ITEM_VIEW_TYPE:
                        final TextView actionView = (TextView) LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.view_button_main_action, parent, false);
                        // A 5 dp margin is converted to pixels by the screen density. For example,
                        // density 3.0 gives 15 px on each side.
                        final int margin = Math.round(IssueSummaryFragment.this.getResources().getDisplayMetrics().density * 5f);
                        ((GridLayoutManager.LayoutParams) actionView.getLayoutParams()).setMargins(margin, margin, margin, margin);
                        return new ActionHolder(actionView);
                    case TEXT_ITEM_VIEW_TYPE:
                        return new TermTextView.TermTextHolder(new TermTextView(coreActivity));
                    case HEADER_ITEM_VIEW_TYPE:
                        return new TermHeaderView.HeaderHolder(new TermHeaderView(coreActivity));
                    // Any other view type gets an empty placeholder view.
                    default:
                        return new RecyclerView.ViewHolder(new View(coreActivity)) {
                            @Override
                            public String toString() {
                                return super.toString();
                            }
                        };
                }
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                // Disposing on recycle stops state updates from relabeling a button that has moved
                // to another position.
                if (holder instanceof ActionHolder) {
                    final ActionHolder actionHolder = (ActionHolder) holder;
                    if (actionHolder.disposable != null) {
                        disposables.remove(actionHolder.disposable);
                        actionHolder.disposable = null;
                    }
                }
                super.onViewRecycled(holder);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The cast matches getItemViewType, which gives the TermTextView type only to
                // RubricHeader entries.
                if (holder instanceof TermTextView.TermTextHolder) {
                    ((TermTextView.TermTextHolder) holder).getItem().setText(((RubricHeader) items.get(position)).getText());
                } else if (holder instanceof ActionHolder) {
                    // Without an object id, the action row is not bound at all.
                    if (issueObjectId == null) {
                        return;
                    }

                    final ActionHolder actionHolder = (ActionHolder) holder;
                    // The button stays hidden until the state stream emits a status that has a
                    // label.
                    ViewUtils.setViewVisibility(actionHolder.getButton(), View.GONE);

                    // The issue is matched by object-id prefix. The first match is used.
                    final KCIssue issue = RealmManager.getRealm()
                            .where(KCIssue.class)
                            .beginsWith("objectId", issueObjectId)
                            .findFirst();
                    if (issue == null) {
                        return;
                    }
                    IssueUiUtils.setIssueStatusText(
                            coreActivity.getKioskConfig(),
                            coreActivity.getPurchaseManager(),
                            issue,
                            actionHolder.getButton()
                    );
                    // A holder that is rebound without being recycled still carries its previous
                    // subscription. Removing it here disposes that subscription, so only one
                    // stream drives the button.
                    if (actionHolder.disposable != null) {
                        disposables.remove(actionHolder.disposable);
                    }
                    actionHolder.disposable = IssueStateObservable.observeState(coreActivity, coreActivity.getKioskConfig(), issue.getObjectId())
                            .subscribe(new io.reactivex.functions.Consumer<TitleContract.IssueStatus>() {
                                @Override
                                public void accept(TitleContract.IssueStatus status) throws Exception {
                                    // Each code from 0 to 5 sets a label and shows the button.
                                    // Codes 1 and 3 share one label, and code 0 formats the status
                                    // label into its string. Any other code hides the button.
                                    switch (status.getStatus()) {
                                        case 0:
                                            actionHolder.getButton().setText(IssueSummaryFragment.this.getString(R.string.ks_core_issue_status_purchasable, status.getLabel()));
                                            ViewUtils.setViewVisibility(actionHolder.getButton(), View.VISIBLE);
                                            break;
                                        case 1:
                                            actionHolder.getButton().setText(R.string.ks_core_issue_status_downloadable);
                                            ViewUtils.setViewVisibility(actionHolder.getButton(), View.VISIBLE);
                                            break;
                                        case 2:
                                            actionHolder.getButton().setText(R.string.ks_core_issue_status_downloading);
                                            ViewUtils.setViewVisibility(actionHolder.getButton(), View.VISIBLE);
                                            break;
                                        case 3:
                                            actionHolder.getButton().setText(R.string.ks_core_issue_status_downloadable);
                                            ViewUtils.setViewVisibility(actionHolder.getButton(), View.VISIBLE);
                                            break;
                                        case 4:
                                            actionHolder.getButton().setText(R.string.ks_core_issue_status_installing);
                                            ViewUtils.setViewVisibility(actionHolder.getButton(), View.VISIBLE);
                                            break;
                                        case 5:
                                            actionHolder.getButton().setText(R.string.ks_core_issue_status_read);
                                            ViewUtils.setViewVisibility(actionHolder.getButton(), View.VISIBLE);
                                            break;
                                        default:
                                            ViewUtils.setViewVisibility(actionHolder.getButton(), View.GONE);
                                            break;
                                    }
                                }
                            }, new io.reactivex.functions.Consumer<Throwable>() {
                                // An error ends the subscription and leaves the button as it was.
                                // Passing a handler keeps RxJava from reporting the error as
                                // unhandled.
                                @Override
                                public void accept(Throwable throwable) throws Exception {

                                }
                            });
                    disposables.add(actionHolder.disposable);

                    ((ActionHolder) holder).getButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // When a consumable can be used, the popup is offered the first
                            // unexpired, unused consumable instead of opening the issue.
                            if (IssueUiUtils.isConsumableUsable(coreActivity.getKioskConfig(), issue)) {
                                IssueUiUtils.showConsumableUsePopup(coreActivity, issue, Consumables.getUnexpiredUnusedConsumables().get(0));
                            } else {
                                LibraryActions.openIssue(coreActivity, issue, new Status(1));
                            }
                            // In both branches the summary closes after the action, whether it is
                            // shown as a dialog or as a pushed fragment.
                            if (isDialogMode()) {
                                IssueSummaryFragment.this.dismiss();
                            } else {
                                coreActivity.onBackPressed();
                            }
                        }
                    });
                } else {
                    // Every remaining holder is for an ArticleItem, as getItemViewType shows.
                    final TermHeaderView header = ((TermHeaderView.HeaderHolder) holder).getHeader();
                    final ArticleItem item = (ArticleItem) items.get(position);
                    header.setTitle(item.getTitle());
                    header.setText(item.getBody());
                }
            }

            @Override
            public int getItemCount() {
                // The extra position is the action row, so an issue without articles still shows
                // that row alone.
                return items.size() + 1;
            }

            @Override
            public int getItemViewType(int position) {
                if (position == items.size()) {
                    return ACTION_ITEM_VIEW_TYPE;
                }
                return items.get(position) instanceof RubricHeader ? TEXT_ITEM_VIEW_TYPE : HEADER_ITEM_VIEW_TYPE;
            }

            // Keeps the button and the disposable of its current state subscription, so that
            // recycling and rebinding can dispose it.
            final class ActionHolder extends RecyclerView.ViewHolder {
                private final TextView button;
                public io.reactivex.disposables.Disposable disposable;

                public ActionHolder(final TextView itemView) {
                    super(itemView);
                    this.button = itemView;
                }

                public TextView getButton() {
                    return button;
                }
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the built list lets onCreate skip the Realm query after recreation.
        outState.putString(ISSUE_MID_KEY, issueMid);
        outState.putString(ISSUE_OBJECT_ID_KEY, issueObjectId);
        outState.putParcelableArrayList(ITEMS_KEY, items);
    }

    @Override
    public void onDestroyView() {
        // Disposes every action-row subscription when the view goes away, so no stream updates a
        // detached button.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.ks_kiosk_front_issue_view_detail_action_summary);
    }

    /**
     * Only the fact that these three values differ matters. The adapter switches on them.
     */
    private static final int TEXT_ITEM_VIEW_TYPE = 1992;
    private static final int HEADER_ITEM_VIEW_TYPE = 2016;
    private static final int ACTION_ITEM_VIEW_TYPE = 1989;
    private static final String ISSUE_MID_KEY = "ISSUE_MID_KEY";
    private static final String ISSUE_OBJECT_ID_KEY = "ISSUE_OBJECT_ID_KEY";
    private static final String ITEMS_KEY = "ITEMS_KEY";

    /**
     * A title and abstract pair for one article. The parcel order, title then body, must be the
     * same in writeToParcel and the Parcel constructor.
     */
    private static final class ArticleItem implements Parcelable {
        public static final Creator<ArticleItem> CREATOR = new Creator<ArticleItem>() {
            @Override
            public ArticleItem createFromParcel(Parcel in) {
                return new ArticleItem(in);
            }

            @Override
            public ArticleItem[] newArray(int size) {
                return new ArticleItem[size];
            }
        };

        private final String title;
        private final String body;

        public ArticleItem(String title, String body) {
            this.title = title;
            this.body = body;
        }

        private ArticleItem(Parcel source) {
            this.title = source.readString();
            this.body = source.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(body);
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    /**
     * A rubric heading that spans the full grid width in the summary list.
     */
    private static final class RubricHeader implements Parcelable {
        public static final Creator<RubricHeader> CREATOR = new Creator<RubricHeader>() {
            @Override
            public RubricHeader createFromParcel(Parcel in) {
                return new RubricHeader(in);
            }

            @Override
            public RubricHeader[] newArray(int size) {
                return new RubricHeader[size];
            }
        };

        private final String text;

        public RubricHeader(String text) {
            this.text = text;
        }

        private RubricHeader(Parcel source) {
            this.text = source.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
        }

        public String getText() {
            return text;
        }
    }
}
