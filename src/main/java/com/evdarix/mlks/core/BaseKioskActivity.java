/*
 * Hosts the kiosk's main screen: it wires the shared KioskCore (billing, library configuration,
 * listeners) to this activity, builds the toolbar and navigation drawer, and swaps content
 * fragments in one container. It implements the core library's operation callbacks (download,
 * purchase, rights, consumables, fetch, prepare, categories) and the PDF reader's statistics
 * callbacks, and turns most of them into AnalyticsEvent values pushed onto a PublishSubject that
 * listeners subscribe to in onCreate. A timer started in onResume and stopped at onPause calls
 * refreshKiosk, which marks data as changed and schedules a sync. Auto-download is then driven by
 * the fetch, compile and rights callbacks, and opening a prepared release starts the PDF reader
 * with colours and sharing taken from KioskConfig.
 */
package com.evdarix.mlks.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evdarix.lib.mlkc.MlkcClient;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.operations.CarouselSyncOperation;
import com.evdarix.lib.mlkc.operations.CategorySyncTask;
import com.evdarix.lib.mlkc.operations.CompileRights;
import com.evdarix.lib.mlkc.operations.ConsumeConsumable;
import com.evdarix.lib.mlkc.operations.FetchRemoteIssuesOperation;
import com.evdarix.lib.mlkc.operations.GoogleDeviceId;
import com.evdarix.lib.mlkc.operations.IssueReleaseDownloadOperation;
import com.evdarix.lib.mlkc.operations.PrepareReleaseForReadingOperation;
import com.evdarix.lib.mlkc.operations.PurchaseOperation;
import com.evdarix.lib.mlkc.operations.RightsSyncTask;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.consumable.Consumables;
import com.evdarix.lib.mlkc.utilities.purchase.billing.google.GooglePlayBilling;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCSale;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.DeeplinkHandler;
import com.evdarix.mlks.actions.ImageLoader;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.actions.LibraryActions;
import com.evdarix.mlks.actions.LibraryConfigurator;
import com.evdarix.mlks.actions.ReleaseDeleteDialog;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.core.events.listeners.EventLogger;
import com.evdarix.mlks.core.events.listeners.FirstStartHandler;
import com.evdarix.mlks.core.events.listeners.MediametrieTracker;
import com.evdarix.mlks.core.events.listeners.MemberSessionChecker;
import com.evdarix.mlks.core.events.listeners.OjdNotifier;
import com.evdarix.mlks.core.events.listeners.StatsCollector;
import com.evdarix.mlks.core.ui.search.SearchFragment;
import com.evdarix.mlks.core.util.DateFormats;
import com.evdarix.mlks.core.util.MenuEntry;
import com.evdarix.mlks.core.catalog.IssueUtils;
import com.evdarix.mlks.core.catalog.SettingUtils;
import com.evdarix.mlks.core.catalog.VersionUtils;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.account.AccountFragment;
import com.evdarix.mlks.module.library.LibraryFragment;
import com.evdarix.mlks.module.tutorial.TutorialView;
import com.evdarix.mlks.module.web.BaseFragment;
import com.evdarix.mlks.module.web.Marker;
import com.evdarix.mlks.module.web.TitleProvider;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.Flowable;
import io.reactivex.Observer;
import io.realm.Realm;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Abstract base activity: a subclass supplies only createKioskConfig, and every screen-level
 * choice here (colours, drawer entries, search, tutorial, sync interval, sharing) is read from
 * that config. The same instance is registered with KioskCore as the current activity and as a
 * listener, so core operation results reach the callbacks below on this object until onDestroy
 * detaches it.
 */
@SuppressLint("Registered")
public abstract class BaseKioskActivity extends RxAppCompatActivity
		implements GoogleDeviceId.GoogleDeviceIdListener,
		ConsumeConsumable.ConsumeConsumableListener,
		CompileRights.CompileRightsListener,
		IssueReleaseDownloadOperation.IssueReleaseDownloadListener, CategorySyncTask.CategoryListener,
		RightsSyncTask.RightsListener, FetchRemoteIssuesOperation.FetchIssuesListener,
		PrepareReleaseForReadingOperation.PrepareListener, PurchaseOperation.PurchaseListener, StatsListener {

	// Constants
	private static final String TAG = BaseKioskActivity.class.getName();

	// Configs
	protected final KioskConfig kioskConfig;

	// Control
	private final Set<String> addedCategories = new HashSet<>();
	/**
	 * Plain set of Marker registrations: adding the same object twice keeps one entry, and removal
	 * needs an object equal to the one added.
	 */
	private final Set<Marker> listeners = new HashSet<>();

	// Views
	private Toolbar toolbar;
	/**
	 * Tutorial overlay created by addDrawerPanel. It counts as shown only while it has a parent,
	 * which is how onBackPressed and removeDrawerPanel decide whether to take it out.
	 */
	private TutorialView drawerPanel;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private AppCompatImageButton searchButton;
	/**
	 * Drawer item whose title matches the review string; it stays null if no configured entry has
	 * that title.
	 */
	private MenuItem reviewItem;
	/**
	 * Drawer item currently drawn with the drawer-title typeface. A click restores the plain title
	 * typeface on this item before highlighting the new one.
	 */
	private MenuItem lastSelectedItem;

	// Events
	protected io.reactivex.subjects.PublishSubject<AnalyticsEvent> eventBus = null;
	/**
	 * Set when onActivityResult receives request code 4242 and cleared at the end of the next
	 * onResume. In between, isActivityResultPending returns true.
	 */
	private boolean activityResultPending = false;
	/**
	 * True only between onResume and onPause.
	 */
	private boolean resumed = false;

	// Life-Cycle

	public BaseKioskActivity() {
		// createKioskConfig is abstract and runs here, inside the base constructor, before any
		// subclass field initializer. An implementation must therefore not depend on its own
		// instance fields. The config is final and is read from onCreate onward.
		this.kioskConfig = createKioskConfig();
		this.eventBus = io.reactivex.subjects.PublishSubject.create();
	}

	/**
	 * Ordering matters throughout onCreate. The core is attached and configured before any view
	 * exists, all event subscribers are added before the first event (APP_CREATE) is emitted, and
	 * the drawer is filled before the home fragment and any intent are handled. A PublishSubject
	 * does not replay, so a listener subscribed after an event misses it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get Kiosk Core
		MlkcClient mlkc = getMlkc();
		KioskCore kioskCore = mlkc.getKioskCore();

		// Set Google Purchases Listener
		String appPK = kioskConfig.getAboutText();
		// The billing backend is installed only when getAboutText returns a non-empty string.
		// Otherwise purchases have no billing manager and only an error is logged.
		if (appPK != null && appPK.length() > 0) {
			final GooglePlayBilling googleBilling = new GooglePlayBilling(kioskCore, this, appPK);
			kioskCore.setBillingManager(googleBilling);
		} else {
			Log.e(TAG, "Application license public key is missing. Can't initialize purchase backend.");
		}

		// Set Activity Provider
		kioskCore.setActivityProvider(new KioskCore.ActivityProvider() {
			// Lets the core obtain this activity on demand, for example when an operation needs an
			// Activity to show UI.
			@Override
			public Activity getActivity() {
				return BaseKioskActivity.this;
			}
		});

		// Configure Kiosk
		LibraryConfigurator.applyLibraryConfig(kioskCore, LibraryConfigurator
				.buildLibraryConfig(kioskCore,
				                    getApplicationContext(),
				                    kioskConfig).setCarouselSourceUrls(addedCategories));

		// Attach current activity to listen events
		kioskCore.setCurrentActivity(this);
		// The cast selects the KioskListener overload of addListener. onDestroy removes the same
		// object, so listener registration lasts for the activity's lifetime.
		kioskCore.addListener((KioskListener) this);

		// Configure Activity only once
		if (savedInstanceState == null) {

			// Discover only once selected categories
			if (kioskConfig.getCarouselSourceUrl() != null) {
				// On a fresh start, the configured carousel and root-category source URLs are
				// recorded so that refreshCategories does not treat them as new. After a
				// recreation the set starts empty and these two are not added.
				addedCategories.add(kioskConfig.getCarouselSourceUrl());
			}

			// A null category asks the config for the root category source; the same call is
			// repeated for the value it adds.
			if (kioskConfig.getCategorySourceUrl((KCCategory) null) != null) {
				addedCategories.add(kioskConfig.getCategorySourceUrl((KCCategory) null));
			}
		}

		// Check member session when a Google account is configured
		if (kioskConfig.getGoogleAccountName() != null) {
			// The session checker is subscribed only when a Google account name is configured; the
			// other listeners below are always subscribed.
			eventBus.subscribeWith(new MemberSessionChecker(this));
		}

		// Subscribe event listeners
		eventBus.subscribeWith(new EventLogger());
		eventBus.subscribeWith(new MediametrieTracker(this));
		eventBus.subscribeWith(new OjdNotifier(this));
		eventBus.subscribeWith(new StatsCollector(this));
		eventBus.subscribeWith(new FirstStartHandler(this));

		if (kioskConfig.isGuestAllowed()) {
			// Only when guests are allowed does the config supply an observer for login status. A
			// null return simply adds nothing.
			Observer<AnalyticsEvent> loginStatusObservable = kioskConfig.getLoginStatusObservable(BaseKioskActivity.this);
			if (loginStatusObservable != null) {
				eventBus.subscribeWith(loginStatusObservable);
			}
		}

		// Inflate Activity Layout
		setContentView(R.layout.activity_kiosk);

		// Setup Status Bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Window.setStatusBarColor exists only from Lollipop, hence the version guard.
			getWindow().setStatusBarColor(kioskConfig.getStatusBarColor(getApplicationContext()));
		}

		// Inflate Activity's Toolbar
		toolbar = findViewById(R.id.toolbar);
		// The toolbar is used below without a null check (search button, navigation icon), so the
		// layout is expected to contain it.
		if (toolbar != null) {
			toolbar.setBackgroundColor(kioskConfig.getTintColor(getApplicationContext()));
			toolbar.setTitleTextColor(kioskConfig.getSurfaceColor());
			setSupportActionBar(toolbar);
		}
		assert getSupportActionBar() != null;
		// With home-as-up enabled, the navigation button becomes the drawer toggle at the root of
		// the back stack and a back arrow otherwise, as set by the back-stack listener below.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Setting elevation to zero removes the app bar shadow on API levels where elevation
			// applies.
			AppBarLayout appBarLayout = findViewById(R.id.appbar_layout);
			assert appBarLayout != null;
			appBarLayout.setElevation(0.0f);
		}

		// Setup Toolbar if Required
		if (kioskConfig.isSearchEnabled()) {
			// The search button is added to the toolbar's end side and pushes a SearchFragment on
			// top of the current screen each time it is tapped.
			searchButton = new AppCompatImageButton(getApplicationContext(), null, R.attr.toolbarNavigationButtonStyle);
			searchButton.setImageResource(android.R.drawable.ic_menu_search);
			Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Gravity.END);
			toolbar.addView(searchButton, layoutParams);
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pushFragment(new SearchFragment());
				}
			});
		}

		// Inflate Drawer's Layout
		drawerLayout = findViewById(R.id.drawer_layout);
		if (drawerLayout != null) {
			// The toggle listens to the drawer so that its icon animates between open and closed
			// states.
			drawerToggle = new ActionBarDrawerToggle(
					this,
					drawerLayout,
					R.string.ks_navigation_drawer_open,
					R.string.ks_navigation_drawer_close);
			drawerLayout.addDrawerListener(drawerToggle);
			drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					// Hiding the keyboard on both open and close stops an input field behind the
					// drawer from keeping it on screen.
					closeKeyboard(drawerView);
					// Each drawer opening is reported as KIOSK_OPEN_DRAWER with no payload.
					eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.KIOSK_OPEN_DRAWER, null));
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					closeKeyboard(drawerView);
				}

				@Override
				public void onDrawerStateChanged(int newState) {
				}
			});
			// syncState aligns the toggle icon with the drawer's current state once both have been
			// set up.
			drawerToggle.syncState();
			Drawable drawable = IssueUiUtils.getTintedDrawable(
					(Context) this,
					R.drawable.ic_arrow_back,
					kioskConfig.getSurfaceColor());
			// This tinted arrow replaces the default up indicator. It is shown whenever the
			// back-stack listener disables the drawer indicator.
			drawerToggle.setHomeAsUpIndicator(drawable);
		}

		// Configure Drawer Toggle
		Drawable toolbarIcon = toolbar.getNavigationIcon();
		// The navigation icon is tinted with the surface colour using SRC_IN, so only its shape is
		// kept. Alpha 255 makes it fully opaque.
		if (toolbarIcon != null) {
			toolbarIcon.setColorFilter(kioskConfig.getSurfaceColor(), PorterDuff.Mode.SRC_IN);
			toolbarIcon.setAlpha(255);
		}

		// Configure Drawer Menu
		NavigationView drawerMenu = findViewById(R.id.nav_view_left);
		// One state list entry (enabled) means every enabled drawer item's text uses the default
		// text colour.
		drawerMenu.setItemTextColor(new ColorStateList(
				new int[][]{new int[]{android.R.attr.state_enabled}},
				new int[]{kioskConfig.getDefaultTextColor()}));

		drawerMenu.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				// The item id was assigned as the entry's position in getDrawerItems when the menu
				// was filled below, so get(id) returns the matching MenuEntry.
				int id = item.getItemId();

				MenuEntry menuItem = kioskConfig.getDrawerItems(BaseKioskActivity.this).get(id);
				// An entry may open a fragment, run an action, or both. If instantiation throws,
				// the fragment stays null, and replaceFragment then does nothing because null is
				// not a TitleProvider.
				if (menuItem.fragmentClass != null) {
					Fragment fragment = null;
					try {
						fragment = menuItem.fragmentClass.newInstance();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					// Drawer navigation always replaces the root, clearing the whole back stack.
					replaceFragment(fragment);
				}
				if (menuItem.action != null) {
					menuItem.action.run();
				}

				// Returning true marks the item as handled after the drawer has been closed.
				DrawerLayout drawer = findViewById(R.id.drawer_layout);
				drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		// Fill Drawer Menu with Configured Items
		Menu drawerSection = drawerMenu.getMenu();
		// index becomes the item id. group starts at 0 and increases at each null entry, so null
		// entries act as separators between menu groups.
		int index = 0;
		int group = 0;
		for (MenuEntry menuItem : kioskConfig.getDrawerItems(this)) {
			if (menuItem == null) {
				group++;
			} else {
				// Menu.NONE as order keeps the items in insertion order, which is the order of
				// getDrawerItems.
				MenuItem sharingTextForLanguage = drawerSection.add(group, index, Menu.NONE, menuItem.title);

				// The review item is found by comparing titles with the localized string. It is
				// visible only while the config reports downloads as paused.
				if (menuItem.title.equals(getString(R.string.module_item_review))) {
					reviewItem = sharingTextForLanguage;
					reviewItem.setVisible(getKioskConfig().isDownloadPaused());
				}

				sharingTextForLanguage.setIcon(menuItem.icon);
				// Returning false leaves the click unconsumed, so after the typeface swap the
				// NavigationView's own selection listener still runs and performs the navigation.
				sharingTextForLanguage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (lastSelectedItem != null) {
							IssueUiUtils.setMenuItemTypeface(kioskConfig.getTitleTypeface(BaseKioskActivity.this), lastSelectedItem);
						}
						IssueUiUtils.setMenuItemTypeface(kioskConfig.getDrawerTitleTypeface(BaseKioskActivity.this), item);
						lastSelectedItem = item;

						return false;
					}
				});

				// Every item starts in the plain title typeface. The first real item becomes
				// lastSelectedItem, so the first click resets it.
				IssueUiUtils.setMenuItemTypeface(kioskConfig.getTitleTypeface(this), sharingTextForLanguage);
				if (lastSelectedItem == null) {
					lastSelectedItem = sharingTextForLanguage;
				}
			}
			// The index also advances for null separators, so every item id equals its position in
			// getDrawerItems. The navigation listener looks items up with get(id), so the two must
			// stay aligned.
			index++;
		}

		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				// The drawer indicator is shown only with an empty back stack (root screen). With
				// one or more pushed entries, the back arrow appears instead and
				// onSupportNavigateUp pops.
				int index = getSupportFragmentManager().getBackStackEntryCount();
				drawerToggle.setDrawerIndicatorEnabled(index == 0);
			}

		});

		// Then Open Home Fragment
		openHomeFragment();

		// If Required, Push 'Account' Fragment
		if (kioskConfig.isSocialLoginEnabled() && KCMember.getMainAuthenticatedMember() == null) {
			// When social login is enabled and nobody is authenticated, the account page is pushed
			// over home and the launch intent is not handled in this onCreate.
			pushFragment(new AccountFragment());
		} else {
			handleIntent(getIntent());
		}

		// APP_CREATE is emitted only after every subscriber above has been added.
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.APP_CREATE, null));

		// Runs on every onCreate, including recreations, and emits APP_N_LAUNCH with the new
		// count.
		incrementLaunchCount();
	}

	/**
	 * LOCK_MODE_LOCKED_CLOSED closes the drawer if open and blocks opening by swipe. unlockDrawer
	 * restores normal behaviour. Both do nothing when the layout has no drawer.
	 */
	public void lockDrawer() {
		if (drawerLayout != null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	public void unlockDrawer() {
		if (drawerLayout != null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}

	/**
	 * The view only supplies a window token; any view attached to the same window works.
	 */
	public void closeKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private void incrementLaunchCount() {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseKioskActivity.this);
		// The launch counter is kept in default shared preferences and starts at 0, so the first
		// launch reports 1. apply writes asynchronously.
		int nbLaunch = sharedPreferences.getInt("SP_APP_N_LAUNCH", 0) + 1;
		sharedPreferences.edit().putInt("SP_APP_N_LAUNCH", nbLaunch).apply();

		HashMap<String, Object> data = new HashMap<>(1);
		data.put("nbLaunch", nbLaunch);
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.APP_N_LAUNCH, data));
	}

	/**
	 * Passes the memory-trim level to Glide so its caches shrink with the system's request.
	 */
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Glide.get((Context) this).trimMemory(level);
	}

	public void openHomeFragment() {
		try {
			// The config's first-fragment entry is instantiated and set as the new root, clearing
			// the back stack. Any failure, including a null entry, is only printed and leaves the
			// current screen in place.
			final MenuEntry body = kioskConfig.getFirstFragmentItem(this);
			final Class<? extends Fragment> firstFragmentClass = body.fragmentClass;
			if (firstFragmentClass != null) {
				final Fragment instanceFragment = firstFragmentClass.newInstance();
				replaceFragment(instanceFragment);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The offline notice appears on each start, as a toast only; nothing is blocked.
		if (!IssueUiUtils.isOnlineAvailable(this)) {
			Toast.makeText(this, getString(R.string.ks_core_popup_no_network_connection_text), Toast.LENGTH_LONG).show();
		}

		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.APP_START, null));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Periodic refresh: the first tick waits for the rest of the current interval since the
		// last refresh, then ticks every interval. For a 3,600,000 ms interval and a refresh
		// 1,000,000 ms ago, delta plus timestamp gives 2,600,000 ms. A zero timestamp (never
		// refreshed) gives a negative value, so the first refresh runs at once.
		resumed = true;

		// Start Periodic Refreshes
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		long delta = kioskConfig.getSyncIntervalMillis() - ((new Date()).getTime());
		long timestamp = sharedPreferences.getLong("SP_LAST_KIOSK_REFRESH_TIME", 0);
		int initialDelay = Math.round(delta + timestamp);
		// bindUntilEvent(PAUSE) disposes the timer at onPause, and each onResume starts a new one.
		// At most one timer therefore runs, and none runs while paused. onBackpressureDrop drops
		// ticks that arrive while a refresh is still being consumed.
		Flowable
				.interval(initialDelay > 0 ? initialDelay : 0L, kioskConfig.getSyncIntervalMillis(), TimeUnit.MILLISECONDS)
				.onBackpressureDrop()
				.compose(bindUntilEvent(ActivityEvent.PAUSE))
				.subscribe(new Consumer<Object>() {
					@Override
					public void accept(Object androidVoid) {
						refreshKiosk();
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) {
						Log.e(TAG, "Error on kiosk refresh.");
					}
				});

		// Send App First Start Analytics
		if (SettingUtils.getBooleanSetting(getPurchaseManager(), "IS_FIRST_LAUNCH", true)) {
			// The flag defaults to true, so APP_FIRST_START is emitted on the first resume of the
			// install, and setting it to false prevents it afterwards. It is read through the core
			// and written through this context.
			eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.APP_FIRST_START, null));
			SettingUtils.setBooleanSetting(this, "IS_FIRST_LAUNCH", false);
		}

		// Send App Resume Analytics
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME, null));
		// Cleared after APP_RESUME has been emitted, so subscribers handling that event can still
		// see a pending result from onActivityResult.
		activityResultPending = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		resumed = false;
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE, null));
	}

	/**
	 * Outstanding image loads are cancelled when the activity is no longer visible; onStart does
	 * not restart them.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Cancel Remaining Requests
		ImageLoader.cancelAllRequests();

		// Send App Stop Analytics
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.APP_STOP, null));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Detach Listeners and Activity
		MlkcClient mlkc = getMlkc();
		// Detaches from the core in the reverse order of onCreate's attach, so core callbacks stop
		// reaching this destroyed instance.
		mlkc.getKioskCore().removeListener(this);
		mlkc.getKioskCore().releaseActivity();

		// Complete EventBus
		eventBus.onComplete();

		// After onComplete the subject ignores further onNext calls, and its subscribers receive
		// the completion signal.
		drawerToggle = null;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, then removes an attached tutorial panel, and only then
		// does the default back navigation. The title is then reset from whichever fragment is
		// current after the pop.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawer(Gravity.START);
		} else {
			// APP_ON_BACK_PRESSED is emitted after whichever of the three branches ran.
			if (drawerPanel != null && drawerPanel.getParent() != null) {
				removeDrawerPanel();
			} else {
				super.onBackPressed();
				TitleProvider titleProvider = getCurrentFragment();
				if (titleProvider != null) {
					setTitle(titleProvider.getTitle(this));
				}
			}
		}

		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.APP_ON_BACK_PRESSED, null));
	}

	/**
	 * The toolbar's up arrow behaves exactly like the back key.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles the home button while the drawer indicator is enabled. Otherwise the
		// item falls through to the default handling, which ends in onSupportNavigateUp.
		return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	// Fragment Managing

	public TitleProvider getCurrentFragment() {
		// Returns null when the current fragment does not implement TitleProvider, or when nothing
		// is found. showFragment treats that null as "no current screen" and displays the next
		// fragment as root.
		FragmentManager manager = getSupportFragmentManager();
		int backstackSize = manager.getBackStackEntryCount();
		if (backstackSize > 0) {
			// The current fragment is the one named by the top back-stack entry. That lookup finds
			// a fragment only when the entry was added with a tag, so untagged pushes are tagged
			// with their class name. With an empty stack the root tag is used.
			Fragment fragment = manager.findFragmentByTag(manager.getBackStackEntryAt(backstackSize - 1).getName());
			if (fragment instanceof TitleProvider) {
				return (TitleProvider) fragment;
			}
		} else {
			Fragment fragment = manager.findFragmentByTag("ROOT_FRAGMENT_TAG");
			if (fragment != null && fragment instanceof TitleProvider) {
				return ((TitleProvider) fragment);
			}
		}
		return null;
	}

	/**
	 * Sets a new root and clears the back stack.
	 */
	public void replaceFragment(Fragment fragment) {
		displayFragment(fragment, true, null);
	}

	/**
	 * Pushes onto the back stack, unless there is no current TitleProvider screen, in which case
	 * the fragment becomes the root.
	 */
	public void pushFragment(Fragment fragment) {
		showFragment(fragment, null);
	}

	/**
	 * Displays as a pushed back-stack entry with its class name as tag, whatever the current
	 * state.
	 */
	public void addFragment(Fragment fragment) {
		displayFragment(fragment, false, null);
	}

	public void showFragment(Fragment fragment, String tag) {
		// With a tag, any existing back-stack entry of that tag is popped inclusively before the
		// push, so the same screen is not stacked twice.
		displayFragment(fragment, getCurrentFragment() == null, tag);
	}

	public void showFragment(Fragment fragment) {
		showFragment(fragment, null);
	}

	/**
	 * Only TitleProvider fragments are displayed; anything else, including null, is ignored. On
	 * tablets a BaseFragment is shown as a dialog instead, leaving the container, toolbar menu,
	 * back stack and title unchanged.
	 */
	private void displayFragment(Fragment fragment, Boolean root, String tag) {
		if (fragment instanceof TitleProvider) {
			FragmentManager manager = getSupportFragmentManager();
			if (fragment instanceof BaseFragment && IssueUiUtils.isTablet(this)) {
				((BaseFragment) fragment).show(manager, "fragment_alert");
			} else {
				Toolbar toolbar = findViewById(R.id.toolbar);
				// Clearing the toolbar menu before the swap removes action items added by the
				// previous fragment.
				toolbar.getMenu().clear();
				if (root) {
					// Root display pops the whole back stack first, then replaces the container
					// under ROOT_FRAGMENT_TAG, the tag getCurrentFragment looks up when the stack
					// is empty.
					manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					// commitAllowingStateLoss lets the swap run even after the activity state has
					// been saved (for example from a callback after onStop), at the cost of the
					// transaction being lost if the activity is then recreated.
					manager.beginTransaction().setReorderingAllowed(false).replace(R.id.app_main_container, fragment, "ROOT_FRAGMENT_TAG").commitAllowingStateLoss();
				} else {
					if (tag != null) {
						manager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
					// 4097: fragment open transition
					String entryTag = tag != null ? tag : fragment.getClass().getName();
					// The same tag names both the fragment and its back-stack entry. This lets
					// getCurrentFragment find the fragment from the top entry's name, and lets a
					// later showFragment with that tag pop it.
					manager.beginTransaction().setReorderingAllowed(false).setTransition(4097).replace(R.id.app_main_container, fragment, entryTag).addToBackStack(entryTag).commitAllowingStateLoss();
				}
				// The title is taken from the new fragment immediately, before the asynchronous
				// commit has run.
				setTitle(((TitleProvider) fragment).getTitle(this));
			}
		}
	}

	/**
	 * The tutorial overlay is added only when the tutorial is enabled. Each call creates a new
	 * view and replaces the reference, so back and removeDrawerPanel handle only the most recent
	 * one.
	 */
	public void addDrawerPanel() {
		if (kioskConfig.isTutorialEnabled()) {
			DrawerLayout drawer = findViewById(R.id.drawer_layout);
			drawerPanel = new TutorialView(this);
			drawer.addView(drawerPanel);
		}
	}

	/**
	 * Safe to call when no panel was added or it is already removed; the parent check makes the
	 * removal happen at most once per panel.
	 */
	public void removeDrawerPanel() {
		if (drawerPanel != null && drawerPanel.getParent() != null) {
			DrawerLayout drawer = findViewById(R.id.drawer_layout);
			drawer.removeView(drawerPanel);
		}
	}


	// Refresh During Runtime

	private void refreshKiosk() {

		// Get Kiosk Core
		final MlkcClient mlkc = getMlkc();
		// Nothing happens offline, not even the timestamp update, so the next onResume computes
		// its delay from the last successful online refresh.
		KioskCore kioskCore = mlkc.getKioskCore();

		// Refresh Only if Connected
		if (IssueUiUtils.isOnlineAvailable(getApplicationContext())) {
			// Issues, products, releases and categories are always marked as changed. The other
			// kinds depend on config flags, and scheduleSync then runs one sync over everything
			// marked.
			kioskCore.markIssuesChanged();
			kioskCore.markProductsChanged();
			kioskCore.markReleasesChanged();
			kioskCore.markCategoriesChanged();
			// Settings are re-synced only once at least one category source URL has been recorded.
			if (addedCategories.size() > 0) {
				kioskCore.markSettingsChanged();
			}
			if (kioskConfig.isOfflineModeEnabled()) {
				kioskCore.markPurchasesChanged();
			}
			if (kioskConfig.isLocalContentOnly()) {
				kioskCore.markDownloadsChanged();
			}
			if (!kioskConfig.getEmptyMessage().isEmpty()) {
				kioskCore.markBookmarksChanged();
			}
			if (kioskConfig.isDownloadPaused() && !kioskConfig.getEmptyTitle().isEmpty()) {
				kioskCore.markUpdatesChanged();
			}
			// Nothing here waits for the sync; its results arrive later through the listener
			// callbacks.
			kioskCore.scheduleSync();

			// Fetch issues of auto-download titles whose catalog is stale
			if (kioskConfig.isSignInRequired()) {
				// The catalog check runs on the looper of the core's background handler, keeping
				// Realm reads off the main thread.
				Flowable.just(new Object())
				   .observeOn(AndroidSchedulers.from(getPurchaseManager().getBackgroundHandler().getLooper()))
				   .subscribe(new Consumer<Object>() {

					   @Override
					   public void accept(Object o) {
						   for (KCTitle title : VersionUtils.getAutoDownloadTitles(getPurchaseManager(), kioskConfig)) {
							   KCVersion version = VersionUtils.findCurrentVersion(BaseKioskActivity.this, title);
							   if (version != null) {
								   KCVersion.FetchingState fetchingstate = KCVersion.getFetchingstate(getPurchaseManager(), version);
								   // A version is fetched only when it is not already fetching and
								   // its last fetch is at least one sync interval old. With a
								   // 30-minute interval, a catalog fetched 29 minutes ago is left
								   // alone and one fetched 31 minutes ago is fetched again.
								   if (fetchingstate.getValue() != KCVersion.FetchingState.FETCHING.getValue()) {
									   long lastFetchTime = KCVersion.getLastFetchTime(getPurchaseManager(), version);
									   long timeSpent = (new Date()).getTime() - lastFetchTime;
									   if (timeSpent >= kioskConfig.getSyncIntervalMillis()) {
										   KCVersion.fetchIssues(mlkc.getKioskCore(), version);
									   }
								   }
							   }
						   }
					   }
				   });
			}

			// Update Last Sync
			PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit()
			                 .putLong("SP_LAST_KIOSK_REFRESH_TIME", (new Date()).getTime()).apply();
		}
	}

	// Runtime Permissions Requesting

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		// The core sees the permission result before the superclass forwards it to fragments.
		getMlkc().getKioskCore().onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	// Activity For Result Processing

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The core sees every result first. Request code 4242 additionally raises the pending flag
		// that the next onResume clears.
		getMlkc().getKioskCore().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 4242:
				activityResultPending = true;
				break;
		}
	}

	// Deeplinks

	@Override
	protected void onNewIntent(Intent intent) {
		// An activity already running receives later intents here and handles them like the launch
		// intent.
		super.onNewIntent(intent);
		// Handle opening external URIs.
		handleIntent(intent);
	}

	/**
	 * Three ways in, tried in order: the intent's data URI, then a deep-link extra, then a view
	 * shortcut. Each later one runs only when the earlier ones report not handled.
	 */
	private void handleIntent(Intent intent) {
		// Handle data URIs first, then deep-link extras.
		boolean handled = handleDataUri(intent);
		if (!handled) {
			handled = handleDeepLink(intent);
		}
		if (!handled) {

			// Handle shortcuts.
			String action = intent.getAction();
			// Shortcuts are honoured only for ACTION_VIEW intents. The only screen recognised is
			// the editions shortcut, which opens the library fragment as the new root.
			if (action != null && action.equals(Intent.ACTION_VIEW)) {
				String shortcutScreen = intent.getStringExtra("EXTRA_SHORTCUT_SCREEN");
				if (shortcutScreen != null) {
					if (shortcutScreen.equals("EXTRA_SHORTCUT_MY_EDITIONS")) {
						// Open My Editions
						Fragment myEditions = LibraryFragment.newInstance(0);
						replaceFragment(myEditions);
					}
				}
			}
		}
	}

	/**
	 * Returns false when the extra is absent or null. Otherwise it returns whatever
	 * DeeplinkHandler reports for the URL.
	 */
	private boolean handleDeepLink(Intent intent) {
		// Handle deep-link URLs.
		if (intent.hasExtra("EXTRA_DEEP_LINK")) {
			String deepLinkURL = intent.getStringExtra("EXTRA_DEEP_LINK");
			if (deepLinkURL != null) {
				return DeeplinkHandler.handleDeeplink(this, deepLinkURL);
			}
		}
		return false;
	}

	private boolean handleDataUri(Intent intent) {
		Uri uri = intent.getData();
		// An intent without data is not handled here and falls through to the deep-link extra.
		return uri != null && DeeplinkHandler.handleDeeplink(this, uri.toString());
	}

	public boolean isActivityResultPending() {
		return activityResultPending;
	}

	public KioskConfig getKioskConfig() {
		return kioskConfig;
	}

	/**
	 * Requires the application object to be a BaseApplication; any other application class fails
	 * with a ClassCastException.
	 */
	public MlkcClient getMlkc() {
		return ((BaseApplication) getApplication()).getMlkcClient();
	}

	/**
	 * Returns the same KioskCore instance as getMlkc().getKioskCore().
	 */
	public KioskCore getPurchaseManager() {
		return getMlkc().getKioskCore();
	}

	public io.reactivex.subjects.PublishSubject<AnalyticsEvent> getEventBus() {
		return eventBus;
	}

	/**
	 * One-button dialog whose button only dismisses it. It is built by showConfirmDialog with no
	 * negative listener.
	 */
	public void showAlert(String title, String message) {
		showConfirmDialog(title, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, null);
	}

	public void showConfirmDialog(String title, String message,
	                              DialogInterface.OnClickListener positiveListener,
	                              DialogInterface.OnClickListener negativeListener) {
		// The positive button is always present with the system "yes" label. A negative "no"
		// button is added only when a listener is given.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.yes, positiveListener);
		if (negativeListener != null) {
			dialogBuilder.setNegativeButton(android.R.string.no, negativeListener);
		}
		final AlertDialog dialog = dialogBuilder.show();
		// The button is recoloured after show, because AlertDialog creates its buttons only once
		// the dialog is shown; getButton returns null before that.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(kioskConfig.getSecondaryTextColor());
	}

	public void showAlert(int title, int message, DialogInterface.OnClickListener positiveListener) {
		showConfirmDialog(getString(title), getString(message), positiveListener, null);
	}

	public void showConfirmDialog(int title, int message,
	                              DialogInterface.OnClickListener positiveListener,
	                              DialogInterface.OnClickListener negativeListener) {
		showConfirmDialog(getString(title), getString(message), positiveListener, negativeListener);
	}

	public void showAlert(int title, int message) {
		showAlert(getString(title), getString(message));
	}

	// Download Operation Handler

	@Override
	public void onProgress(IssueReleaseDownloadOperation operation,
	                       KCIssue issue,
	                       KCIssueRelease issueRelease,
	                       long bytesReceived,
	                       long contentLength,
	                       Status requestCtx) {
	}

	/**
	 * Every failed download emits CORE_FAIL_DOWNLOAD with the release. Then, when the operation
	 * carries an error, the codes 42, 43 and -42303 each get their own message. Any other code
	 * shows nothing.
	 */
	@Override
	public void onError(IssueReleaseDownloadOperation operation,
	                    KCIssue issue,
	                    KCIssueRelease issueRelease,
	                    Status requestCtx) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("release", issueRelease);
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_FAIL_DOWNLOAD, map));

		if (operation.getError() != null) {
			switch (operation.getError().code) {
				case 42: {
					Toast.makeText(this, getString(R.string.ks_core_toast_no_free_space), Toast.LENGTH_LONG).show();
				}
				break;

				case 43: {
					if (drawerLayout != null) {
						Snackbar snackbar = Snackbar.make(drawerLayout,
						                               R.string.ks_core_error_external_storage_not_mounted,
						                               Snackbar.LENGTH_LONG);
						int navigationColor = getKioskConfig().getNavigationColor(getApplicationContext());
						// A navigation colour of -1 leaves the snackbar's default background. The
						// snackbar needs the drawer layout as its anchor and is skipped without
						// it.
						if (navigationColor != -1) {
							snackbar.getView().setBackgroundColor(navigationColor);
						}
						snackbar.show();
					}
				}
				break;

				case -42303: {
					Toast.makeText(this, getString(R.string.ks_core_popup_max_download_for_issue_text), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}

	/**
	 * A cancelled download is reported as CORE_PAUSE_DOWNLOAD.
	 */
	@Override
	public void onCancelled(IssueReleaseDownloadOperation operation,
	                        KCIssue issue,
	                        KCIssueRelease issueRelease,
	                        Status requestCtx) {

		HashMap<String, Object> map = new HashMap<>(1);
		map.put("release", issueRelease);
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_PAUSE_DOWNLOAD, map));
	}

	@Override
	public void onCompleted(IssueReleaseDownloadOperation operation,
	                        KCIssue issue,
	                        KCIssueRelease issueRelease,
	                        Status requestCtx) {
		HashMap<String, Object> map = new HashMap<>(1);
		map.put("release", issueRelease);
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_FINISH_DOWNLOAD, map));
	}

	@Override
	public void onStarted(IssueReleaseDownloadOperation operation,
	                      KCIssue issue,
	                      KCIssueRelease issueRelease,
	                      Status requestCtx) {
		HashMap<String, Object> data = new HashMap<>(3);
		data.put("release", issueRelease);
		// A status code of 3 is reported as isAutoDownload, and the full status is included in the
		// payload.
		data.put("isAutoDownload", requestCtx.getCode() == 3);
		data.put("requestCtx", requestCtx);
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_START_DOWNLOAD, data));

		Log.i(TAG, "start: KCDowloadIssueReleaseOperation");
		// When the setting is on, starting a regular issue also queues its add-ins, each resolved
		// to its best issue first. Because add-ins fail the getIsAddIn check, their own start
		// events do not queue further downloads.
		if ((issue != null) && !issue.getIsAddIn() &&
		    SettingUtils.getBooleanSetting(getPurchaseManager(), "AUTO_DOWNLOAD_ADDINS_TITLE", false)) {
			for (KCIssue addIn : KCIssue.getAddIns(issue)) {
				addIn = IssueUtils.resolveBestIssue(getPurchaseManager(), addIn);
				LibraryActions.requestDownload(BaseKioskActivity.this, addIn, true);
			}
		}
	}

	// -- Purchase Listetner

	@Override
	public void onPurchaseStarted(PurchaseOperation operation, Status requestCtx) {
		// The issue id is checked before the term id, so an operation carrying both is reported as
		// an issue purchase. findFirst returns null when no local row matches, and that null goes
		// into the payload.
		if (operation.getIssueObjectId() != null) {
			KCIssue issue = RealmManager.getRealm()
			                            .where(KCIssue.class)
			                            .equalTo("objectId", operation.getIssueObjectId())
			                            .findFirst();
			HashMap<String, Object> map = new HashMap<>(2);
			map.put("issue", issue);
			map.put("requestCtx", requestCtx);
			eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_START_PURCHASE_ISSUE, map));
		} else if (operation.getTermObjectId() != null) {
			KCTerm term = RealmManager.getRealm()
			                          .where(KCTerm.class)
			                          .equalTo("objectId", operation.getTermObjectId())
			                          .findFirst();
			HashMap<String, Object> map = new HashMap<>(2);
			map.put("term", term);
			map.put("requestCtx", requestCtx);
			eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_START_PURCHASE_TERM, map));
		}
	}

	/**
	 * Status codes 0 to 3 each show a toast; any other value is only logged. The analytics event
	 * below is emitted whatever the status was.
	 */
	@Override
	public void onPurchaseResult(PurchaseOperation operation, int statusCode, Status requestCtx) {
		switch (statusCode) {
			case 0:
				Toast.makeText(this, R.string.ks_core_popup_purchase_success, Toast.LENGTH_LONG).show();
				break;

			case 1:
				Toast.makeText(this, R.string.ks_core_popup_purchase_failure, Toast.LENGTH_LONG).show();
				break;

			case 2:
				Toast.makeText(this, R.string.ks_core_popup_purchase_already, Toast.LENGTH_LONG).show();
				break;

			case 3:
				Toast.makeText(this, R.string.ks_core_popup_purchase_not_found, Toast.LENGTH_LONG).show();
				break;

			default: {
				Log.w(TAG, "Unknow purchase statusCode");
			}
		}

		// Same issue-then-term lookup as in onPurchaseStarted; nothing is emitted when neither id
		// is set.
		if (operation.getIssueObjectId() != null) {
			KCIssue issue = RealmManager.getRealm()
			                            .where(KCIssue.class)
			                            .equalTo("objectId", operation.getIssueObjectId())
			                            .findFirst();
			HashMap<String, Object> map = new HashMap<>(1);
			map.put("issue", issue);
			eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_FAIL_PURCHASE_ISSUE, map));
		} else if (operation.getTermObjectId() != null) {
			KCTerm term = RealmManager.getRealm()
			                          .where(KCTerm.class)
			                          .equalTo("objectId", operation.getTermObjectId())
			                          .findFirst();
			HashMap<String, Object> map = new HashMap<>(1);
			map.put("term", term);
			eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_CANCEL_PURCHASE_TERM, map));
		}
	}

	/**
	 * The purchase state value is not used; only the issue or term of the operation is reported.
	 */
	@Override
	public void onPurchaseStateChanged(PurchaseOperation operation, int purchaseState, Status requestCtx) {
		if (operation.getIssueObjectId() != null) {
			KCIssue issue = RealmManager.getRealm()
			                            .where(KCIssue.class)
			                            .equalTo("objectId", operation.getIssueObjectId())
			                            .findFirst();
			HashMap<String, Object> map = new HashMap<>(1);
			map.put("issue", issue);
			eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_FINISH_PURCHASE_ISSUE, map));
		} else if (operation.getTermObjectId() != null) {
			KCTerm term = RealmManager.getRealm()
			                          .where(KCTerm.class)
			                          .equalTo("objectId", operation.getTermObjectId())
			                          .findFirst();
			HashMap<String, Object> map = new HashMap<>(1);
			map.put("term", term);
			eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_FINISH_PURCHASE_TERM, map));
		}
	}

	// Google Device ID Handler

	@Override
	public void onGoogleDeviceIdStart(GoogleDeviceId googleDeviceId) {

	}

	/**
	 * Shows an alert titled with the kiosk title and a fixed message.
	 */
	@Override
	public void onGoogleDeviceIdSuccess(GoogleDeviceId googleDeviceId) {
		showAlert(kioskConfig.getKioskTitle(this),
		          getString(R.string.ks_purchases_device_google_account_not_synchronized));
	}

	@Override
	public void onGoogleDeviceIdFailure(GoogleDeviceId googleDeviceId) {
		// The message's "%s" is replaced by the account name from the operation result, or by an
		// empty string when there is no result.
		showAlert(kioskConfig.getKioskTitle(this),
		          getString(R.string.ks_purchases_device_google_account_synchronized)
				          .replace("%s",
				                   googleDeviceId.getResult() != null
				                   ? ((GoogleDeviceId.GoogleDeviceIdResult) googleDeviceId.getResult()).accountName : ""));
	}

	// Rights Sync Listener

	@Override
	public void onSyncStarted(RightsSyncTask operation) {
	}

	@Override
	public void onSyncSucceeded(RightsSyncTask operation) {

	}

	@Override
	public void onSyncFailed(RightsSyncTask operation) {
		// Only when auto-refresh is disabled does a failed rights sync still start auto-download
		// of the latest issues.
		if (!kioskConfig.isAutoRefreshEnabled()) {
			autoDownloadIssues();
		}
	}

	// Consumable Listener

	@Override
	public void onConsumeStart(ConsumeConsumable operation, KCConsumable consumable, KCIssue issue) {
		Log.i(TAG, "start: KCUseConsumableOperation");
	}

	@Override
	public void onConsumeSuccess(ConsumeConsumable operation, KCConsumable consumable, KCIssue issue) {
		Log.i(TAG, "fail: KCUseConsumableOperation");
	}

	@Override
	public void onConsumeFailure(ConsumeConsumable operation, KCConsumable consumable, KCIssue issue) {
		Log.i(TAG, "finish: KCUseConsumableOperation");

		final Realm realm = RealmManager.getRealm();
		final KCMember member = KCMember.getMainAuthenticatedMember();

		// The member's sale with automatic renewal supplies an expiry date for the
		// no-remaining-credits message. It stays null with no authenticated member or no such
		// sale.
		KCSale sale = null;
		if (member != null) {
			sale = realm.where(KCSale.class)
			            .equalTo("member.objectId", member.getObjectId())
			            .equalTo("automaticRenew", true)
			            .findFirst();
		}

		// Sorting by expiresDate ascending makes the first unused consumable the one that expires
		// soonest. first(null) returns null instead of throwing when none is left.
		final KCConsumable kcConsumable = realm.where(KCConsumable.class)
		                                       .equalTo("isUsed", false)
		                                       .findAllSorted("expiresDate")
		                                       .first(null);

		// No toast appears when no unused consumable exists. If the soonest one has an expiry
		// date, the message shows 1 credit, the remaining unexpired count minus one, and that
		// date. Otherwise it shows the sale's expiry or an empty string.
		if (kcConsumable != null) {
			Toast.makeText(BaseKioskActivity.this,
			               (kcConsumable.getExpiresDate() != null) ?
			               String.format(getString(R.string.ks_core_consumable_use_finish_toast),
			                             1,
			                             Consumables.countUnexpiredUnusedConsumables() - 1,
			                             DateFormats.getInstance().formatDefault(kcConsumable.getExpiresDate()))
			                                                       :
			               String.format(getString(R.string.ks_core_consumable_use_finish_no_remaining_credits_toast),
			                             1,
			                             sale != null && sale.getExpirationDate() != null ?
			                             DateFormats.getInstance().formatDefault(sale.getExpirationDate()) : ""),
			               Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onFetchStarted(FetchRemoteIssuesOperation operation) {
		Log.i(TAG, "start: KCFetchRemoteIssuesForVersionOperation");
	}

	/**
	 * Each finished catalog fetch triggers a pass of autoDownloadIssues over all auto-download
	 * titles, not only the title that was fetched.
	 */
	@Override
	public void onFetchFinished(FetchRemoteIssuesOperation operation) {
		Log.i(TAG, "finish: KCFetchRemoteIssuesForVersionOperation");
		autoDownloadIssues();
	}

	@Override
	public void onFetchFailed(FetchRemoteIssuesOperation operation) {
		Log.i(TAG, "fail: KCFetchRemoteIssuesForVersionOperation");
	}

	// Rights Compiling Listener

	@Override
	public void onCompileStart(CompileRights operation) {

	}

	@Override
	public void onCompileSuccess(CompileRights operation) {

	}

	/**
	 * A failed rights compilation still runs the auto-download pass.
	 */
	@Override
	public void onCompileFailure(CompileRights operation) {
		autoDownloadIssues();
	}

	// Prepare Download Listeners

	@Override
	public void onPrepareStarted(PrepareReleaseForReadingOperation operation, KCIssue issue, KCIssueRelease issueRelease,
	                      Status status) {

	}

	@Override
	public void onPrepareFailed(PrepareReleaseForReadingOperation operation, KCIssue issue, KCIssueRelease issueRelease,
	                            Status status) {
		// An unreadable content directory after a failed prepare leads to asking the user whether
		// to delete the release. A readable or missing path shows nothing.
		String path = issueRelease == null ? null : issueRelease.getContentPath();
		if (path != null) {
			File downloadDir = new File(path);
			if (!downloadDir.canRead()) {
				ReleaseDeleteDialog.confirmDeleteRelease(this, issueRelease);
			}
		}
	}

	@Override
	public void onPrepareSucceeded(PrepareReleaseForReadingOperation operation, final KCIssue issue,
	                              final KCIssueRelease issueRelease, Status status) {
		// Any missing piece (release, issue, content path) or a reader that is still open aborts
		// with a log entry, so at most one reader session is started at a time.
		if ((issueRelease == null) || (issue == null)) {
			Log.e(TAG, "Unable to open PDFReader because release or issue is null.");
			return;
		}
		String contentPath = issueRelease.getContentPath();
		if (contentPath == null) {
			Log.e(TAG, "Unable to open PDFReader because release content path is null.");
			return;
		}

		// An existing but closed reader is reused through reset. A new reader is created only when
		// none exists.
		PdfReader reader = PdfReader.getCurrentReader();
		if ((reader != null) && !reader.isClosed()) {
			Log.e(TAG, "Unable to open PDFReader because it is already opened.");
			return;
		}

		// Bridges the reader's styling and feature questions to KioskConfig. Each getter is
		// evaluated whenever the reader asks, so it reflects the config at that moment.
		PdfReader.Configuration config = new PdfReader.Configuration() {
			@Override
			public int getNavigationTextColor() {
				return kioskConfig.getSurfaceColor();
			}

			@Override
			public int getNavigationTintColor(Context ctx) {
				return kioskConfig.getTintColor(ctx);
			}

			@Override
			public boolean areSectionsEnabled() {
				return kioskConfig.isFilterEnabled();
			}

			@Override
			public boolean isArticlesSharingEnabled() {
				return kioskConfig.isPurchaseRestoreEnabled();
			}

			@Override
			public void shareArticleContent(PdfReader.Article article, Activity activity) {

				// Share text stays empty when the release has no parent issue; subject and type
				// are still set and the chooser still opens.
				String extraText = "";
				if (issueRelease.getParentIssue() != null) {
					// With an app name configured, the text is the article subtitle followed by a
					// share path built from the app name, the parent issue's mid and the article
					// mid. Otherwise it is built from the article body.
					if (kioskConfig.getAppName() != null) {
						extraText = String.format(
								(Locale) null, "%s%s/share/article/%s/%s",
								kioskConfig.getArticleSubtitle(issue, article),
								kioskConfig.getAppName(),
								issueRelease.getParentIssue().getMid(),
								article.mid);
					} else {

						// Get Article Content
						String articleContent = article.getContent();

						// Strip <head> section
						int start = articleContent.indexOf("<head>", 0);
						// The 7 is the length of "</head>". For "<html><head>x</head><body>",
						// start is 6 and end is 20, giving "<html><body>". The strip runs only
						// when both tags are present.
						int end = articleContent.indexOf("</head>", 0) + 7;
						if (start >= 0 && end > 6) {
							articleContent = String.format(
									(Locale) null, "%s%s",
									articleContent.substring(0, start),
									articleContent.substring(end));
						}

						// Sharing text, then the article HTML converted to text and ellipsized
						// using the config's category-colour value, follow the subtitle. Only the
						// fromHtml call differs by API level; FROM_HTML_MODE_LEGACY needs Android
						// N.
						String issueTitle = kioskConfig.getSharingText(activity);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							int indent = kioskConfig.getDefaultCategoryColor();
							CharSequence summarySpanned = IssueUiUtils.ellipsize(
									Html.fromHtml(articleContent, Html.FROM_HTML_MODE_LEGACY), indent);
							String subtitle = kioskConfig.getArticleSubtitle(issue, article);
							extraText = String.format((Locale) null, "%s%s%s", subtitle, issueTitle, summarySpanned);
						} else {
							int indent = kioskConfig.getDefaultCategoryColor();
							CharSequence summarySpanned = IssueUiUtils.ellipsize(
									Html.fromHtml(articleContent), indent);
							extraText = String.format((Locale) null,
							                          "%s%s%s",
							                          kioskConfig.getArticleSubtitle(issue, article),
							                          issueTitle,
							                          summarySpanned);
						}
					}
				}

				// Construct Share Intent
				ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity)
				                               .setText((CharSequence) extraText)
				                               .setSubject(kioskConfig.getArticleTitle(issue, article));
				// The isArticleSharingEnabled flag selects an email MIME type instead of plain
				// text, which changes the apps offered by the chooser.
				if (kioskConfig.isArticleSharingEnabled()) {
					builder.setType("message/rfc822");
				} else {
					builder.setType("text/plain");
				}
				builder.startChooser();

				// Log it
				Log.i(TAG, String.format((Locale) null, "Share article content with extra text : %s", extraText));
			}

			@Override
			public boolean usePageNumbersAsArticleSections() {
				return kioskConfig.isKioskEnabled();
			}

			@Override
			public int getSelectedPageBorderColor(Context ctx) {
				return kioskConfig.getThemeColor(ctx);
			}

			@Override
			public int getDeselectedSectionTextColor(Context ctx) {
				return kioskConfig.getThemeColor(ctx);
			}

			@Override
			public int getSelectedSectionTextColor() {
				return kioskConfig.getBackgroundColor();
			}

			@Override
			public ArticleWebView createArticleWebView(Context context, String s) {
				return kioskConfig.createArticleWebView(context, s);
			}
		};

		if (reader != null) {
			// reset reuses the reader with this activity, the new config and the new content path.
			// A fresh reader also receives the status name and index.
			reader.reset(this, config, issueRelease.getContentPath());
		} else {
			reader = new PdfReader(getApplicationContext(),
			                       issueRelease.getContentPath(),
			                       status.getName(),
			                       status.getIndex(),
			                       config);
		}
		// Registering this activity as stats listener routes page moves and box openings to the
		// READER_* callbacks below.
		reader.setStatsListener(this);
		reader.startReaderActivity(this);

		HashMap<String, Object> map = new HashMap<>(1);
		map.put("release", issueRelease);
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_PRESENT_READER, map));
	}

	// Categories

	@Override
	public void onCategoriesFetched(CategorySyncTask operation) {

	}

	@Override
	public void onUpdateFailed(CategorySyncTask operation) {

	}

	/**
	 * Each finished category update checks for category sources not yet recorded.
	 */
	@Override
	public void onUpdateFinished(CategorySyncTask operation) {
		refreshCategories();
	}

	// Issues Download

	private void autoDownloadIssues() {
		// Each auto-download title gets its latest issue queued. When sign-in is required, titles
		// with no current version, or whose catalog was last fetched more than two sync intervals
		// ago, are skipped. With a 30-minute interval, a catalog 61 minutes old is skipped.
		for (KCTitle title : VersionUtils.getAutoDownloadTitles(getPurchaseManager(), kioskConfig)) {

			if (kioskConfig.isSignInRequired()) {

				// Check if catalog is fresh enough
				KCVersion version = VersionUtils.findCurrentVersion(this, title);
				if (version == null) {
					Log.e(TAG, "autoDownloadIfNeeded() : Can't check last fetchTime. Skipping...");
					continue;
				}

				long time = (new Date()).getTime();
				long spentMillis = time - KCVersion.getLastFetchTime(getPurchaseManager(), version);
				if ((time - KCVersion.getLastFetchTime(getPurchaseManager(), version)) > (2 *
				                                                                          kioskConfig.getSyncIntervalMillis())) {
					Log.v(TAG, "autoDownloadIfNeeded() : " + version.getName() + "(" + version.getMid() + "). Catalog is expired : " + spentMillis / 1000 + "s");
					continue;
				}
			}

			// Download Issue Now
			KCIssue issue = IssueUtils.findLatestIssue(this, title);
			// The true flag is passed to requestDownload for every issue queued by this pass, as
			// it is for add-ins.
			if (issue != null) {
				LibraryActions.requestDownload(this, issue, true);
			}
		}
	}

	// Refresh Categories on Runtime

	public void refreshCategories() {

		// Collect newly added category sources
		boolean fetched = false;
		// Scans every stored category for a source URL not yet recorded. Duplicates and null URLs
		// are ignored, and only a newly seen URL sets fetched.
		Realm realm = RealmManager.getRealm();
		for (Iterator iterator = realm.where(KCCategory.class).findAll().iterator(); iterator.hasNext(); ) {
			KCCategory category = (KCCategory) iterator.next();
			String url = kioskConfig.getCategorySourceUrl(category);
			if (url != null && !addedCategories.contains(url)) {
				addedCategories.add(url);
				fetched = true;
			}
		}

		// Refresh if new categories were found
		if (fetched) {

			// Cancel running carousel sync tasks
			for (Task task : CarouselSyncOperation.getAllTasks()) {
				// Running carousel syncs are cancelled before the new settings sync is scheduled,
				// so the next sync works from the enlarged set of sources.
				task.cancel();
			}

			// Schedule a New Refresh
			if (IssueUiUtils.isOnlineAvailable(this)) {
				// Offline, the new URLs are still recorded but no sync is scheduled. The periodic
				// refresh marks settings as changed later, since the set is then non-empty.
				KioskCore kioskCore = getPurchaseManager();
				kioskCore.markSettingsChanged();
				kioskCore.scheduleSync();
			}
		}
	}

	/**
	 * Same set semantics as the field: duplicates are kept once.
	 */
	public void addListener(Marker listener) {
		listeners.add(listener);
	}

	public void removeListener(Marker listener) {
		listeners.remove(listener);
	}

	/**
	 * Called from the base constructor, before subclass fields are initialized; the result is
	 * stored once and never replaced.
	 */
	public abstract KioskConfig createKioskConfig();

	// -- Statistics Interface

	@Override
	public void onMoveToPageNumber(PdfReader reader, int pageNumber) {
		// Every reader statistics callback follows one pattern: log, look up the release from the
		// reader's content path, and emit a READER_* event with that release plus the callback's
		// own value under its own key.
		Log.i(TAG, "READER_MOVE_TO_PAGE");

		HashMap<String, Object> data = new HashMap<>(2);
		data.put("release", KCIssueRelease.getRelaseFromContentPath(reader.getContentPath()));
		data.put("page", pageNumber);
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.READER_MOVE_TO_PAGE, data));
	}

	@Override
	public void onOpenArticle(PdfReader reader, Map<String, Object> article) {
		Log.i(TAG, "READER_OPEN_ARTICLE");

		HashMap<String, Object> data = new HashMap<>(2);
		data.put("release", KCIssueRelease.getRelaseFromContentPath(reader.getContentPath()));
		data.put("article", article);
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.READER_OPEN_ARTICLE, data));
	}

	@Override
	public void onOpenLinkBoxWithContentUrl(PdfReader reader, String link) {
		Log.i(TAG, "READER_OPEN_LINK");

		HashMap<String, Object> data = new HashMap<>(2);
		data.put("release", KCIssueRelease.getRelaseFromContentPath(reader.getContentPath()));
		data.put("link", link);
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.READER_OPEN_LINK, data));
	}

	@Override
	public void onOpenSlideshowBoxWithResourceName(PdfReader reader, String name) {
		Log.i(TAG, "READER_OPEN_SLIDESHOW");

		HashMap<String, Object> data = new HashMap<>(2);
		data.put("release", KCIssueRelease.getRelaseFromContentPath(reader.getContentPath()));
		data.put("slideshow", name);
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.READER_OPEN_SLIDESHOW, data));
	}

	@Override
	public void onOpenVideoBoxWithContentUrl(PdfReader reader, String contentUrl) {
		Log.i(TAG, "READER_OPEN_VIDEO");

		HashMap<String, Object> data = new HashMap<>(2);
		data.put("release", KCIssueRelease.getRelaseFromContentPath(reader.getContentPath()));
		data.put("video", contentUrl);
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.READER_OPEN_VIDEO, data));
	}

	@Override
	public void onOpenHtml5BoxWithResourceName(PdfReader reader, String name) {
		Log.i(TAG, "READER_OPEN_HTML5");

		HashMap<String, Object> data = new HashMap<>(2);
		data.put("release", KCIssueRelease.getRelaseFromContentPath(reader.getContentPath()));
		data.put("zipName", name);
		eventBus.onNext(new AnalyticsEvent(AnalyticsEvent.EventType.READER_OPEN_HTML5, data));
	}


	// account

	/**
	 * Called by the account page after a login, or after a logout that leaves the page: back to
	 * the home screen.
	 */
	public void onMemberChanged() {
		// Rebuilds the home screen as the root, which also clears any pushed account page from the
		// back stack.
		openHomeFragment();
	}
}
