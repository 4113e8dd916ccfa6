/*
 * Shows the press review as a ViewPager with one page per active section, ordered by position.
 * onCreate opens a realm and copies the active sections out of it into a plain list. onCreateView
 * hands that list to a SectionPagerAdapter, and page selection and the initial section choice read
 * it by index. Each selected section, and the one preselected from the EXTRA_SELECTED_SECTION_MID
 * argument, posts a PRESSREVIEW_SHOW_SECTION analytics event with its mid and name on the
 * activity's event bus. The realm opened in onCreate is closed in onDestroy.
 */
package com.evdarix.mlks.module.review;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.ViewUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.module.web.CoreFragment;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PressReviewFragment extends CoreFragment implements ViewPager.OnPageChangeListener {

  /**
   * Static holder for the newInstance factory that sets the selected section argument.
   */
  public static final Companion Companion = new Companion(null);
  public SectionPagerAdapter pagerAdapter;
  public ProgressBar progressBar;
  public Realm realm;
  /**
   * Detached copies made in onCreate, so they do not follow later database changes; reading this
   * before onCreate throws UninitializedPropertyAccessException.
   */
  public List<? extends RealmPressReviewSection> sections;
  public TabLayout tabLayout;
  public ViewPager viewPager;
  /**
   * Id-to-view cache for findViewCached, emptied in onDestroyView so views of a destroyed layout
   * are dropped.
   */
  private HashMap viewCache;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The guard keeps a repeated onCreate on this instance from opening a second realm; sections
    // and the activity title are set only on the first pass.
    if (realm == null) {
      Realm realmInstance = RealmManager.getRealm();
      Intrinsics.checkExpressionValueIsNotNull((Object) realmInstance, "Utils.getRealmInstance()");
      this.realm = realmInstance;
      Realm copyRealm = realm;
      if (copyRealm == null) {
        Intrinsics.throwUninitializedPropertyAccessException("realm");
      }
      Realm queryRealm = realm;
      if (queryRealm == null) {
        Intrinsics.throwUninitializedPropertyAccessException("realm");
      }
      // copyFromRealm turns the sorted results into standalone objects; for example, active
      // sections with positions 2, 0 and 1 come out ordered 0, 1, 2.
      List sectionList = copyRealm.copyFromRealm(
    		  			queryRealm.where(RealmPressReviewSection.class).equalTo("active", Boolean.valueOf(true)).sort("position", Sort.ASCENDING).findAll()
    		  		);
      Intrinsics.checkExpressionValueIsNotNull((Object) sectionList, "realm.copyFromRealm(real\u2026     .findAll()\n        )");
      sections = sectionList;
      // getActivity is null while the fragment is detached, and the title is then left unset.
      FragmentActivity fragmentActivity = getActivity();
      if (fragmentActivity != null) {
    	  fragmentActivity.setTitle((CharSequence) fragmentActivity.getString(R.string.module_item_review));
      }
    }
  }

  @Override
  public String getTitle(Context ctx) {
    Intrinsics.checkParameterIsNotNull(ctx, "ctx");
    FragmentActivity fragmentActivity = getActivity();
    return fragmentActivity == null ? null : fragmentActivity.getString(R.string.module_item_review);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup view, Bundle savedInstanceState) {
    Intrinsics.checkParameterIsNotNull(inflater, "inflater");
    // Without the root activity set by CoreFragment, no view is created.
    if (activity == null) {
      return null;
    }
    View inflate = inflater.inflate(R.layout.review_section_fragment, view, false);
    Intrinsics.checkExpressionValueIsNotNull((Object) inflate, "inflater.inflate(R.layou\u2026agment, container, false)");
    View findViewById = inflate.findViewById(R.id.viewpager);
    Intrinsics.checkExpressionValueIsNotNull((Object) findViewById, "view.findViewById(R.id.viewpager)");
    viewPager = (ViewPager) findViewById;
    View findViewById2 = inflate.findViewById(R.id.progressLoading);
    Intrinsics.checkExpressionValueIsNotNull((Object) findViewById2, "view.findViewById(R.id.progressLoading)");
    progressBar = (ProgressBar) findViewById2;
    View findViewById3 = inflate.findViewById(R.id.tablayout);
    Intrinsics.checkExpressionValueIsNotNull((Object) findViewById3, "view.findViewById(R.id.tablayout)");
    tabLayout = (TabLayout) findViewById3;
    ProgressBar bar = progressBar;
    if (bar == null) {
      Intrinsics.throwUninitializedPropertyAccessException("progressBar");
    }
    ViewUtils.tintIndeterminateDrawable(bar, android.support.v4.content.ContextCompat.getColor((Context) activity, R.color.theme_primary));
    List<? extends RealmPressReviewSection> sectionList = sections;
    if (sectionList == null) {
      Intrinsics.throwUninitializedPropertyAccessException("sections");
    }
    // Visibility is decided only here, from the list copied in onCreate, so it does not change
    // while the view lives.
    updateProgressVisibility(sectionList);
    BaseKioskActivity baseKioskActivity = activity;
    if (baseKioskActivity == null) {
      Intrinsics.throwNpe();
    }
    Intrinsics.checkExpressionValueIsNotNull((Object) baseKioskActivity, "mRootActivity!!");
    BaseKioskActivity contextActivity = activity;
    if (contextActivity == null) {
      Intrinsics.throwNpe();
    }
    Intrinsics.checkExpressionValueIsNotNull((Object) contextActivity, "mRootActivity!!");
    // The application context goes to the pager adapter, which uses it to inflate pages and to
    // choose the grid span count.
    Context applicationContext = contextActivity.getApplicationContext();
    Intrinsics.checkExpressionValueIsNotNull((Object) applicationContext, "mRootActivity!!.applicationContext");
    List<? extends RealmPressReviewSection> adapterSections = sections;
    if (adapterSections == null) {
      Intrinsics.throwUninitializedPropertyAccessException("sections");
    }
    // This fragment is the host that the pager passes on to every article adapter and cover.
    pagerAdapter = new SectionPagerAdapter(this, baseKioskActivity, applicationContext, adapterSections);
    ViewPager viewPager = this.viewPager;
    if (viewPager == null) {
      Intrinsics.throwUninitializedPropertyAccessException("viewPager");
    }
    SectionPagerAdapter sectionPagerAdapter = pagerAdapter;
    if (sectionPagerAdapter == null) {
      Intrinsics.throwUninitializedPropertyAccessException("pagerAdapter");
    }
    viewPager.setAdapter(sectionPagerAdapter);
    ViewPager listenedPager = this.viewPager;
    if (listenedPager == null) {
      Intrinsics.throwUninitializedPropertyAccessException("viewPager");
    }
    // The listener is removed again in onDestroyView, before the view is torn down.
    listenedPager.addOnPageChangeListener(this);
    return inflate;
  }

  @Override
  public void onPageScrollStateChanged(int state) {}

  @Override
  public void onPageScrolled(int position, float offset, int offsetPixels) {}

  @Override
  public void onPageSelected(int position) {
    List<? extends RealmPressReviewSection> list = sections;
    if (list == null) {
      Intrinsics.throwUninitializedPropertyAccessException("sections");
    }
    // Position indexes sections directly because the pager builds its pages from the same list in
    // the same order.
    notifySectionSelected(list.get(position));
  }

  private final void notifySectionSelected(RealmPressReviewSection realmPressReviewSection) {
    // No event is posted for a null section or when the root activity is unset.
    if (!(realmPressReviewSection == null || activity == null)) {
      Map map = (Map) new HashMap();
      map.put("mid", realmPressReviewSection.getMid());
      map.put("name", realmPressReviewSection.getName());
      BaseKioskActivity baseKioskActivity = activity;
      if (baseKioskActivity == null) {
        Intrinsics.throwNpe();
      }
      Intrinsics.checkExpressionValueIsNotNull((Object) baseKioskActivity, "mRootActivity!!");
      baseKioskActivity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.PRESSREVIEW_SHOW_SECTION, map));
    }
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    Intrinsics.checkParameterIsNotNull(view, "view");
    super.onViewCreated(view, bundle);
    // The argument is set only by Companion.newInstance; without it the pager stays on the first
    // page and no initial event is sent.
    Bundle arguments = getArguments();
    String string;
    if (arguments != null) {
      string = arguments.getString("EXTRA_SELECTED_SECTION_MID");
    } else {
      string = null;
    }
    if (string != null) {
      List<? extends RealmPressReviewSection> list = sections;
      if (list == null) {
        Intrinsics.throwUninitializedPropertyAccessException("sections");
      }
      Iterable<? extends RealmPressReviewSection> iterable = list;
      Collection collection = (Collection) new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
      // Every section whose mid matches is handled, so with duplicate mids one event is posted per
      // match and the last match picks the page.
      for (RealmPressReviewSection realmPressReviewSection : iterable) {
        if (Intrinsics.areEqual((Object) realmPressReviewSection.getMid(), (Object) string)) {
          notifySectionSelected(realmPressReviewSection);
          // The pager is found through getView, which is set here because onViewCreated runs after
          // onCreateView has returned the layout.
          ViewPager pager = (ViewPager) findViewCached(R.id.viewpager);
          List<? extends RealmPressReviewSection> sectionList = sections;
          if (sectionList == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sections");
          }
          // smoothScroll false jumps straight to the page without animating through the pages in
          // between.
          pager.setCurrentItem(sectionList.indexOf(realmPressReviewSection), false);
        }
        collection.add(kotlin.Unit.INSTANCE);
      }
    }
  }

  // The loading indicator stays visible while there are no sections
  private final void updateProgressVisibility(List<? extends RealmPressReviewSection> list) {
    if (!list.isEmpty()) {
      ProgressBar bar = progressBar;
      if (bar == null) {
        Intrinsics.throwUninitializedPropertyAccessException("progressBar");
      }
      // 8 is View.GONE, which hides the spinner and frees its space.
      ViewUtils.setViewVisibility((View) bar, 8);
    } else {
      ProgressBar bar = progressBar;
      if (bar == null) {
        Intrinsics.throwUninitializedPropertyAccessException("progressBar");
      }
      // 0 is View.VISIBLE.
      ViewUtils.setViewVisibility((View) bar, 0);
    }
  }

  @Override
  public void onDestroyView() {
    ViewPager viewPager = this.viewPager;
    if (viewPager == null) {
      Intrinsics.throwUninitializedPropertyAccessException("viewPager");
    }
    // The listener comes off before super.onDestroyView so the pager stops calling into this
    // fragment.
    viewPager.removeOnPageChangeListener((ViewPager.OnPageChangeListener) this);
    super.onDestroyView();
    clearViewCache();
  }

  @Override
  public void onDestroy() {
    Realm realm = this.realm;
    if (realm == null) {
      Intrinsics.throwUninitializedPropertyAccessException("realm");
    }
    // This closes the realm opened in onCreate; the copied sections stay readable because they are
    // detached from it.
    realm.close();
    super.onDestroy();
  }

  public void clearViewCache() {
    if (viewCache != null) {
      viewCache.clear();
    }
  }

  /**
   * On a miss this looks the id up under getView and caches the result; a cached null still counts
   * as a miss next time, and with no root view it returns null without caching.
   */
  public View findViewCached(int id) {
    if (viewCache == null) {
      viewCache = new HashMap();
    }
    View view = (View) viewCache.get(Integer.valueOf(id));
    if (view == null) {
      View rootView = getView();
      if (rootView == null) {
        return null;
      }
      view = rootView.findViewById(id);
      viewCache.put(Integer.valueOf(id), view);
      return view;
    }
    return view;
  }

  public static final class Companion {
    private Companion() {}

    /**
     * The marker is ignored; this constructor only lets the static field create the instance with
     * a null argument.
     */
    public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Throws on a null mid, since the Intrinsics check rejects null parameters.
     */
    public final PressReviewFragment newInstance(String str) {
      Intrinsics.checkParameterIsNotNull(str, "selectedSectionMid");
      PressReviewFragment pressReviewFragment = new PressReviewFragment();
      Bundle bundle = new Bundle();
      bundle.putString("EXTRA_SELECTED_SECTION_MID", str);
      pressReviewFragment.setArguments(bundle);
      return pressReviewFragment;
    }
  }
}
