/*
 * Shows the selected issue of one title and forwards every user action to a TitlePresenter. The
 * screen holds a cover with its own state, action and sign-in buttons, favorite, preview and
 * summary buttons, a version picker, add-in and other-issue carousels, a cover-based background
 * and a pooled native ad. onCreate builds the presenter with the fragment and the hosting
 * activity. onViewCreated hands it the title id from the arguments, and the show methods render
 * what comes back. The status subscription for the shown issue lives in a shared
 * CompositeDisposable, which hideAllViews clears before another issue or version loads. Teardown
 * is split: onDestroyView unbinds and releases view resources, and onDestroy detaches the
 * presenter and releases the adapters.
 */
package com.evdarix.mlks.module.kiosk.title;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.ViewUtils;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.core.ui.list.ListItem;
import com.evdarix.mlks.core.util.DateFormats;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.kiosk.title.issueadapter.IssueAdapter;
import com.evdarix.mlks.module.kiosk.title.views.ArticleModeFragment;
import com.evdarix.mlks.module.kiosk.title.views.BannerAdHolder;
import com.evdarix.mlks.module.kiosk.title.views.BannerAdPool;
import com.evdarix.mlks.module.kiosk.title.views.ButtonIcon;
import com.evdarix.mlks.module.kiosk.title.views.ButtonIconFavorite;
import com.evdarix.mlks.module.kiosk.title.views.ButtonIconPreview;
import com.evdarix.mlks.module.kiosk.title.views.CoverTitleView;
import com.evdarix.mlks.module.kiosk.title.views.VersionPickerDialog;
import com.evdarix.mlks.module.kiosk.title.views.ZoomedImageView;
import com.evdarix.mlks.module.web.CoreFragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.realm.RealmResults;

public class TitleFragment2 extends CoreFragment implements TitleContract.TitleView, CoverTitleView.ZoomListener, VersionPickerDialog.VersionSelectedListener
{
	private static final String TAG = TitleFragment2.class.getSimpleName();

    /**
     * These argument keys are written by newInstance and read back in onViewCreated.
     */
    private static final String TITLE_OBJECT_ID_KEY = "TITLE_OBJECT_ID_KEY";
    private static final String TITLE_NAME_KEY = "TITLE_NAME_KEY";

    private TextView mainActionButton;
    private TextView mainActionZoomedButton;
    private TextView versionText;
    private TextView connectionButton;
    private TextView selectedIssueTitle;
    private TextView selectedIssueDate;
    private TextView articleModeButton;

    private TextView addinsTitle;
    private TextView allIssuesTitle;
    private RecyclerView addinsList;
    private RecyclerView otherIssuesList;
    private IssueAdapter addinsAdapter;
    private IssueAdapter otherIssuesAdapter;

    private KioskConfig theme;
    private FrameLayout rootLayout;
    private ImageView backgroundImage;

    private CoverTitleView coverView;
    private View versionButton;
    private ButtonIconPreview previewButton;
    private ButtonIcon summaryButton;
	private ProgressBar loadingIndicator;
    private ButtonIconFavorite favoriteButton;
    private TitleContract.TitlePresenter presenter;
    /**
     * This stays empty until onViewCreated copies the name argument. showIssue then uses it as the
     * heading for whichever issue is displayed.
     */
    private String titleName = "";
    /**
     * Holds the last issue passed to showIssue, which onZoom uses to bind the zoomed image.
     * onDestroyView clears it.
     */
    private KCIssue issue;

    private ZoomedImageView zoomedImageView;

    private FrameLayout nativeAdContainer;
    private BannerAdHolder nativeAd;
    private io.reactivex.subjects.PublishSubject<AnalyticsEvent> analyticsSubject;

    /**
     * Holds the status subscription of the displayed issue. It is created in onCreate only when an
     * activity is attached.
     */
    private CompositeDisposable disposables;

    /**
     * Only the title's object id and name go into the arguments, so the fragment can be rebuilt
     * from its Bundle. The title must be non-null.
     */
    public static TitleFragment2 newInstance(KCTitle title) {
        final TitleFragment2 fragment = new TitleFragment2();

        final Bundle args = new Bundle();
        args.putString(TITLE_OBJECT_ID_KEY, title.getObjectId());
        args.putString(TITLE_NAME_KEY, title.getName());

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.fragment_catalog_favorite_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no activity attached, theme, presenter, adapters and disposables all stay null, and
        // onCreateView then returns no view.
        if (activity != null) {
            Context context = activity.getApplicationContext();

            theme = activity.getKioskConfig();
            analyticsSubject = activity.getEventBus();

            // The adapters live across view recreation: onDestroyView only detaches them from
            // their lists, and onDestroy releases them.
            presenter = new TitlePresenter(this, activity);
            addinsAdapter = new IssueAdapter(activity, theme.getTypeface(context));
            otherIssuesAdapter = new IssueAdapter(activity, theme.getTypeface(context));
            disposables = new CompositeDisposable();
        }
    }

    /**
     * Resets the screen before another issue or version loads. Clearing the disposables stops the
     * old issue's status stream from rewriting the buttons, while keeping the composite usable for
     * the next subscription. Every action view is then hidden until a show method reveals it
     * again.
     */
    private void hideAllViews() {
        disposables.clear();
        setFavorite(false);

        coverView.setState(4);

        ViewUtils.setViewVisibility(favoriteButton, View.GONE);
        ViewUtils.setViewVisibility(previewButton, View.GONE);
        ViewUtils.setViewVisibility(summaryButton, View.GONE);
        ViewUtils.setViewVisibility(versionButton, View.GONE);
        ViewUtils.setViewVisibility(allIssuesTitle, View.GONE);
        ViewUtils.setViewVisibility(addinsTitle, View.GONE);
        ViewUtils.setViewVisibility(addinsList, View.GONE);
        ViewUtils.setViewVisibility(otherIssuesList, View.GONE);
        ViewUtils.setViewVisibility(articleModeButton, View.GONE);
        ViewUtils.setViewVisibility(mainActionButton, View.GONE);
        ViewUtils.setViewVisibility(mainActionZoomedButton, View.GONE);
        ViewUtils.setViewVisibility(connectionButton, View.GONE);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both checks return no view when nothing is attached, because theme and the adapters used
		// below exist only if onCreate saw an activity.
		if (activity == null) {
			return null;
		}

		Context context = getContext();

		if (context == null) {
			return null;
		}

		// attachToRoot is false because the fragment manager adds the returned root to the
		// container itself.
		rootLayout = (FrameLayout) inflater.inflate(R.layout.titlev2_fragment, container, false);
		rootLayout.setBackgroundColor(theme.getBackgroundColor());

        nativeAdContainer = (FrameLayout) rootLayout.findViewById(R.id.containerNativeAd);
        coverView = (CoverTitleView) rootLayout.findViewById(R.id.viewCoverTitle);
        mainActionButton = (TextView) rootLayout.findViewById(R.id.buttonMainAction);
        mainActionZoomedButton = (TextView) rootLayout.findViewById(R.id.buttonMainActionZoomed);
		previewButton = (ButtonIconPreview) rootLayout.findViewById(R.id.buttonPreview);
		summaryButton = (ButtonIcon) rootLayout.findViewById(R.id.buttonSummary);
		versionButton = rootLayout.findViewById(R.id.buttonVersion);
        versionText = (TextView) rootLayout.findViewById(R.id.buttonVersionText);
		connectionButton = (TextView) rootLayout.findViewById(R.id.buttonConnection);
		favoriteButton = (ButtonIconFavorite) rootLayout.findViewById(R.id.buttonFavorite);
		selectedIssueDate = (TextView) rootLayout.findViewById(R.id.textSelectedIssueDate);
        selectedIssueTitle = (TextView) rootLayout.findViewById(R.id.textSelectedIssueTitle);
        articleModeButton = (TextView) rootLayout.findViewById(R.id.textSelectedIssueArticleMode);
        zoomedImageView = (ZoomedImageView) rootLayout.findViewById(R.id.zoomedImageView);
		backgroundImage = (ImageView) rootLayout.findViewById(R.id.backgroundSelectedIssue);
		loadingIndicator = (ProgressBar) rootLayout.findViewById(R.id.progressLoading);

        articleModeButton.setTypeface(theme.getTitleTypeface());
        selectedIssueTitle.setTypeface(theme.getTitleTypeface());
        mainActionButton.setTypeface(theme.getTypeface(activity));
        mainActionZoomedButton.setTypeface(theme.getTypeface(activity));
        versionText.setTypeface(theme.getTypeface(activity));
        connectionButton.setTypeface(theme.getTypeface(activity));
        // Registers the fragment for the cover's zoom callbacks, which arrive in onZoom.
        coverView.setZoom(this);

		ViewUtils.tintIndeterminateDrawable(loadingIndicator, ContextCompat.getColor(context, R.color.theme_primary));

		addinsTitle = (TextView) rootLayout.findViewById(R.id.textAddins);
        addinsTitle.setTypeface(theme.getTypeface(activity));
		addinsList = (RecyclerView) rootLayout.findViewById(R.id.recyclerAddins);

		allIssuesTitle = (TextView) rootLayout.findViewById(R.id.textAllIsssues);
        allIssuesTitle.setTypeface(theme.getTypeface(activity));
		otherIssuesList = (RecyclerView) rootLayout.findViewById(R.id.recyclerOtherIssues);
		// The adapters come from onCreate, and here each list is laid out horizontally and
		// attached to its adapter.
		setupRecycler(rootLayout, otherIssuesList, otherIssuesAdapter);
        setupRecycler(rootLayout, addinsList, addinsAdapter);

        // Binding happens last because the listeners reference views and adapters that are only
        // set above.
        bindListeners();

		return rootLayout;
	}

    /**
     * Takes a holder from the shared pool only while the container is empty, so repeated showIssue
     * calls keep a single ad. The ad is rendered with an empty ListItem only after its view has
     * been added.
     */
    private void initNativeAd() {
        if (nativeAdContainer.getChildCount() == 0) {
            nativeAd = BannerAdPool.getInstance(activity).acquire();

            if (nativeAd != null) {
                View adView = nativeAd.acquire();

                if (adView != null) {
                    nativeAdContainer.addView(adView);

                    nativeAd.render(new ListItem() {});
                }
            }
        }
    }

	private void setupRecycler(View view, RecyclerView recyclerView, IssueAdapter adapter) {
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setAdapter(adapter);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts only when arguments exist. The presenter receives the title object id,
        // and titleName is set first so showIssue can use it.
        if (getArguments() != null) {
            titleName = getArguments().getString(TITLE_NAME_KEY);
            presenter.loadTitle(getArguments().getString(TITLE_OBJECT_ID_KEY));
        }
    }

    /**
     * Clears what bindListeners set, so no tap reaches the presenter after the views are torn
     * down. The version button's listener is set in showVersions and is not touched here.
     */
    private void unbindListeners() {
        coverView.setPlayPauseListener(null);
        mainActionButton.setOnClickListener(null);
        mainActionZoomedButton.setOnClickListener(null);
        previewButton.setOnClickListener(null);
        summaryButton.setOnClickListener(null);
        favoriteButton.setOnClickListener(null);
        connectionButton.setOnClickListener(null);
        addinsAdapter.setOnIssueClickListener(null);
        otherIssuesAdapter.setOnIssueClickListener(null);
        articleModeButton.setOnClickListener(null);
    }

	/**
	 * Every tap goes to the presenter except the article mode button, which pushes its own
	 * fragment.
	 */
	private void bindListeners() {
        articleModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity can be null here because onDestroy sets it to null.
                if (activity != null) {
                    activity.pushFragment(new ArticleModeFragment());
                }
            }
        });

		// The cover's play/pause control and the main button both trigger the same presenter
		// action.
		coverView.setPlayPauseListener(new View.OnClickListener() {

            @Override
			public void onClick(View v) {
				presenter.onMainAction();
			}
		});

        mainActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                presenter.onMainAction();
            }
        });


        mainActionZoomedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The zoomed image is hidden before either path runs.
                zoomedImageView.hide();

                // The button's label doubles as its mode. When updateSigninButton relabels it with
                // the sign-in text, a tap calls signIn instead of the main action. For example,
                // status 5 hides the button, showConnection(true) brings it back as a sign-in
                // button, and a tap then goes to signIn.
                if (!TextUtils.isEmpty(mainActionZoomedButton.getText()) && mainActionZoomedButton.getText().equals(getString(R.string.common_signin_button_text))) {
                    presenter.signIn();
                } else {
                    presenter.onMainAction();
                }
            }
        });

		previewButton.setOnClickListener(new View.OnClickListener() {

            @Override
			public void onClick(View v) {
				presenter.openPreview();
			}
		});

		summaryButton.setOnClickListener(new View.OnClickListener() {

            @Override
			public void onClick(View v) {
				presenter.openSummary();
			}
		});

		favoriteButton.setOnClickListener(new View.OnClickListener() {

            @Override
			public void onClick(View v) {
				presenter.toggleFavorite();
			}
		});

        connectionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                presenter.signIn();
            }
        });

		addinsAdapter.setOnIssueClickListener(new IssueAdapter.IssueClickListener() {

            @Override
            public void onIssueClick(KCIssue issue, IssueAdapter.IssueViewHolder holder) {
                // The tapped cover is made invisible and the screen is reset before the presenter
                // opens the issue, so the old issue's buttons and lists are not shown while the
                // new one loads.
                ViewUtils.setViewVisibility(holder.coverImage, View.INVISIBLE);
                hideAllViews();
                presenter.openIssue(issue);
            }
		});

        otherIssuesAdapter.setOnIssueClickListener(new IssueAdapter.IssueClickListener() {

            @Override
            public void onIssueClick(KCIssue issue, IssueAdapter.IssueViewHolder holder) {
                ViewUtils.setViewVisibility(holder.coverImage, View.INVISIBLE);
                hideAllViews();
                // Other issues open through openOtherIssue rather than openIssue, but both paths
                // reset the screen first.
                presenter.openOtherIssue(issue);
            }
		});
	}

	@Override
	public void showLoading(boolean show) {
		ViewUtils.setViewVisibility(loadingIndicator, show ? View.VISIBLE : View.GONE);
	}

    @Override
    public void showIssue(KCIssue issue, boolean isFavorite) {
        // The issue is stored before the context check, so onZoom can still bind it even if
        // rendering stops here.
        this.issue = issue;

        Context context = getContext();

        if (context == null) {
            return;
        }

        // The cover is rebound to each new issue before its status stream starts setting the cover
        // state.
        coverView.bind(context, issue);

        addinsTitle.setText(theme.getAddinsTitle(context, issue));

        // Each call adds one more subscription. Earlier subscriptions end only when hideAllViews
        // or onDestroyView clears the composite.
        disposables.add(presenter.observeIssueStatus(issue.getObjectId()).subscribe(new Consumer<TitleContract.IssueStatus>() {

            @Override
            public void accept(TitleContract.IssueStatus status) throws Exception {
                ViewUtils.setViewVisibility(mainActionButton, View.VISIBLE);
                // The zoomed button is hidden only for status 5. updateSigninButton at the end may
                // bring it back as a sign-in button.
                ViewUtils.setViewVisibility(mainActionZoomedButton, (status.getStatus() == 5 ? View.GONE : View.VISIBLE));

                // Map the status code to the button labels and the cover state
                switch (status.getStatus()) {
                    case 0:
                        // The label is passed as the format argument of the purchasable string, so
                        // both buttons show that label inside the same text.
                        mainActionButton.setText(getString(R.string.ks_core_issue_status_purchasable, status.getLabel()));
                        mainActionZoomedButton.setText(getString(R.string.ks_core_issue_status_purchasable, status.getLabel()));
                        coverView.setState(0);
                        break;
                    case 1:
                        mainActionButton.setText(R.string.ks_core_issue_status_downloadable);
                        mainActionZoomedButton.setText(R.string.ks_core_issue_status_downloadable);
                        coverView.setState(0);
                        break;
                    case 2:
                        mainActionButton.setText(R.string.ks_core_issue_status_downloading);
                        mainActionZoomedButton.setText(R.string.ks_core_issue_status_downloading);
                        // Each emission passes the current progress to the cover together with
                        // state 1, so the cover follows the running download.
                        coverView.updateState(1, status.getProgress());
                        break;
                    case 3:
                        // Status 3 shows the same text as status 1 but moves the cover to state 2
                        // instead of 0.
                        mainActionButton.setText(R.string.ks_core_issue_status_downloadable);
                        mainActionZoomedButton.setText(R.string.ks_core_issue_status_downloadable);
                        coverView.setState(2);
                        break;
                    case 4:
                        mainActionButton.setText(R.string.ks_core_issue_status_installing);
                        mainActionZoomedButton.setText(R.string.ks_core_issue_status_installing);
                        coverView.setState(3);
                        break;
                    case 5:
                        // Only the main button is relabelled, because the zoomed button was hidden
                        // above for this status.
                        mainActionButton.setText(R.string.ks_core_issue_status_read);
                        coverView.setState(5);
                        break;
                }

                // This runs after every emission because the zoomed button's visibility was just
                // reset above.
                updateSigninButton();
            }
        }, new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {

            }
        }));

        setFavorite(isFavorite);
        selectedIssueTitle.setText(titleName);

        // The date is formatted with the shared medium date format only when present.
        if (issue.getDate() != null) {
            selectedIssueDate.setText(DateFormats.getInstance().formatMedium(issue.getDate()));
        }

        ViewUtils.setViewVisibilityAnimated(selectedIssueDate, View.VISIBLE, false);

        // With cover backgrounds enabled, the issue cover is loaded into the background blurred
        // and tinted; otherwise the background is a flat cover background color.
        if (theme.isCoverBackgroundEnabled()) {
            // Clearing first cancels any load still running for the previous issue, so it cannot
            // finish over the new one.
            Glide.with(getContext()).clear(backgroundImage);

            RequestOptions requestOptions = new RequestOptions()
                    .autoClone()
                    .placeholder(new ColorDrawable(theme.getCoverBackgroundColor()))
                    .error(new ColorDrawable(theme.getCoverBackgroundColor()))
                    .transforms(new Transformation[]{new jp.wasabeef.glide.transformations.BlurTransformation(35, 7), new jp.wasabeef.glide.transformations.ColorFilterTransformation(theme.getCoverOverlayColor())})
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide.with(getContext()).load(KCIssue.cover(issue)).apply(requestOptions).into(backgroundImage);
        } else {
            backgroundImage.setBackgroundColor(theme.getCoverBackgroundColor());
        }

        // Runs on every shown issue, but initNativeAd adds an ad only while its container is
        // empty.
        initNativeAd();
    }

    /**
     * Turns the zoomed button into a sign-in button when it is hidden and the connection button is
     * visible, and otherwise leaves it alone. It is called both after status emissions and from
     * showConnection, so the result does not depend on which one arrives last.
     */
    private void updateSigninButton() {
        if (mainActionZoomedButton.getVisibility() == View.GONE && connectionButton.getVisibility() == View.VISIBLE) {
            mainActionZoomedButton.setText(R.string.common_signin_button_text);
            ViewUtils.setViewVisibility(mainActionZoomedButton, View.VISIBLE);
        }
    }

    /**
     * Decides by cover state. State 5, set for status 5, runs the main action. State 0, set for
     * status 0 and 1, logs an analytics event when the event bus exists and opens the zoomed
     * image. Any other state does nothing.
     */
    @Override
    public void onZoom() {
        if (coverView.getState() == 5) {
            presenter.onMainAction();
        } else if (coverView.getState() == 0) {
            if (zoomedImageView != null) {
                if (analyticsSubject != null) {
                    analyticsSubject.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.TITLE_V2_ON_CLICK_ZOOM, null));
                }

                if (issue != null) {
                    // Without a shown issue, the zoomed view is shown without being rebound.
                    zoomedImageView.bind(getContext(), issue);
                }

                zoomedImageView.show();
            }
        }
    }

    @Override
	public void showAddins(RealmResults<KCIssue> issues) {
        // Empty results leave the section as it was. Only non-empty results reveal the heading and
        // the list and hand the data to the adapter.
        if (!issues.isEmpty()) {
            ViewUtils.setViewVisibilityAnimated(addinsTitle, View.VISIBLE, false);
            ViewUtils.setViewVisibilityAnimated(addinsList, View.VISIBLE, false);
            addinsAdapter.updateData(issues);
        }
	}

    @Override
    public void showOtherIssues(RealmResults<KCIssue> issues) {
        // The same rule as showAddins applies, for the other-issues carousel.
        if (!issues.isEmpty()) {
            ViewUtils.setViewVisibilityAnimated(allIssuesTitle, View.VISIBLE, false);
            ViewUtils.setViewVisibilityAnimated(otherIssuesList, View.VISIBLE, false);
            otherIssuesAdapter.updateData(issues);
        }
    }

	@Override
	public void showVersions(final RealmResults<KCVersion> versions, int activeVersionIndex) {
        // The picker appears only with two or more versions, and activeVersionIndex must be a
        // valid index into versions. For example, three versions with index 1 display the second
        // version's name.
        if (versions.size() > 1) {
            ViewUtils.setViewVisibilityAnimated(versionButton, View.VISIBLE, false);
            versionText.setText(versions.get(activeVersionIndex).getName());
            // The listener is replaced on each call and captures this versions list, which is
            // passed to the picker on tap.
            versionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                        VersionPickerDialog.showVersionPicker(getContext(), versions, TitleFragment2.this);
                }
            });
		}
	}

    @Override
    public void onVersionSelected(KCVersion version) {
        // The screen is reset before the presenter loads the chosen version, just as when another
        // issue is picked.
        hideAllViews();
        presenter.selectVersion(version);
    }

	@Override
	public void showSummaryButton() {
        ViewUtils.setViewVisibilityAnimated(summaryButton, View.VISIBLE, false);
	}

	@Override
	public void showPreview(boolean visible, boolean enabled) {
        ViewUtils.setViewVisibilityAnimated(previewButton, visible ? View.VISIBLE : View.GONE, false);
        // The enabled flag is passed straight to setLoading on the preview button.
        previewButton.setLoading(enabled);
	}

	private void setFavorite(boolean isFavorite) {
		favoriteButton.setHighlighted(isFavorite);
	}

	@Override
	public void showFavoriteButton() {
		ViewUtils.setViewVisibility(favoriteButton, View.VISIBLE);
	}

	@Override
	public void onFavoriteChanged(boolean isFavorite) {
		// The highlight follows the new state both ways, but a toast appears only when the issue
		// becomes a favorite.
		setFavorite(isFavorite);
		if (isFavorite) {
			Toast.makeText(getContext(), R.string.ks_kiosk_front_issue_view_detail_added_favorite, Toast.LENGTH_LONG).show();
		}
	}

    @Override
    public void showArticleMode() {
        ViewUtils.setViewVisibility(articleModeButton, View.VISIBLE);
    }

	@Override
	public void showOfflineMessage() {
		Toast.makeText(getContext(), R.string.settings_offline_mode_title, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void showConnection(boolean show) {
		ViewUtils.setViewVisibility(connectionButton, show ? View.VISIBLE : View.GONE);

        // Rechecked here because the zoomed button's sign-in mode depends on whether this
        // connection button is visible.
        updateSigninButton();
	}

    /**
     * Returns the holder, empties the container so initNativeAd can acquire a new ad for the next
     * view, and clears the field so a second call does nothing.
     */
    private void releaseNativeAd() {
        if (nativeAd != null) {
            nativeAd.release();

            nativeAdContainer.removeAllViews();

            nativeAd = null;
        }
    }

	@Override
	public void onDestroyView() {
        // Listeners go first so no tap reaches the presenter mid-teardown. Then the ad, the
        // subscriptions and the background load are released, followed by the cover and the
        // presenter's resources.
        unbindListeners();
        releaseNativeAd();
        disposables.clear();

        // Goes through the application context to clear the background request.
        Glide.with(getContext().getApplicationContext()).clear(backgroundImage);

        if (coverView != null) {
            coverView.release();
            coverView = null;
        }

		// The presenter is released here, while the view alone goes away; it is detached only in
		// onDestroy.
		if (presenter != null) {
			presenter.release();
		}

        issue = null;
		// The lists drop their adapters, but the adapters stay alive until onDestroy releases
		// them.
		addinsList.setAdapter(null);
		otherIssuesList.setAdapter(null);

        zoomedImageView.release();
        zoomedImageView = null;

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (presenter != null) {
			presenter.detach();
			presenter = null;
		}
        addinsAdapter.release();
        otherIssuesAdapter.release();
        analyticsSubject = null;
		activity = null;

		super.onDestroy();
	}
}
