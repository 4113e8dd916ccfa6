package com.evdarix.mlks.module.review;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.j;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import b.a.g;
import app.util.collect.i;

import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.ViewUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.module.web.CoreFragment;

import io.realm.ba;
import io.realm.bu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the active press review sections as tabs over a pager and sends an analytics event for
 * each section shown.
 */
public final class PressReviewFragment extends CoreFragment implements ViewPager.f {

  public static final Companion Companion = new Companion(null);
  public SectionPagerAdapter pagerAdapter;
  public ProgressBar progressBar;
  public ba realm;
  public List<? extends RealmPressReviewSection> sections;
  public TabLayout tabLayout;
  public ViewPager viewPager;
  private HashMap viewCache;

  @Override
  public void a(Bundle savedInstanceState) {
    super.a(savedInstanceState);
    if (savedInstanceState == null) {
      ba realmInstance = RealmManager.getRealmInstance();
      i.a((Object) realmInstance, "Utils.getRealmInstance()");
      this.realm = realmInstance;
      ba copyRealm = realm;
      if (copyRealm == null) {
        i.b("realm");
      }
      ba queryRealm = realm;
      if (queryRealm == null) {
        i.b("realm");
      }
      List sectionList = copyRealm.a(
    		  			queryRealm.a(RealmPressReviewSection.class).a("active", Boolean.valueOf(true)).b("position", bu.ASCENDING).e()
    		  		);
      i.a((Object) sectionList, "realm.copyFromRealm(real\u2026     .findAll()\n        )");
      sections = sectionList;
      j fragmentActivity = o();
      if (fragmentActivity != null) {
    	  fragmentActivity.setTitle((CharSequence) fragmentActivity.getString(R.string.module_item_review));
      }
    }
  }

  @Override
  public String getTitle(Context ctx) {
    i.b(ctx, "ctx");
    j fragmentActivity = o();
    return fragmentActivity == null ? null : fragmentActivity.getString(R.string.module_item_review);
  }

  @Override
  public View a(LayoutInflater inflater, ViewGroup view, Bundle savedInstanceState) {
    i.b(inflater, "inflater");
    if (activity == null) {
      return null;
    }
    View inflate = inflater.inflate(R.layout.review_section_fragment, view, false);
    i.a((Object) inflate, "inflater.inflate(R.layou\u2026agment, container, false)");
    View findViewById = inflate.findViewById(R.id.viewpager);
    i.a((Object) findViewById, "view.findViewById(R.id.viewpager)");
    viewPager = (ViewPager) findViewById;
    View findViewById2 = inflate.findViewById(R.id.progressLoading);
    i.a((Object) findViewById2, "view.findViewById(R.id.progressLoading)");
    progressBar = (ProgressBar) findViewById2;
    View findViewById3 = inflate.findViewById(R.id.tablayout);
    i.a((Object) findViewById3, "view.findViewById(R.id.tablayout)");
    tabLayout = (TabLayout) findViewById3;
    ProgressBar bar = progressBar;
    if (bar == null) {
      i.b("progressBar");
    }
    ViewUtils.tintIndeterminateDrawable(bar, android.support.v4.a.b_2.c((Context) activity, R.color.theme_primary));
    List<? extends RealmPressReviewSection> sectionList = sections;
    if (sectionList == null) {
      i.b("sections");
    }
    // An empty section list keeps the loading indicator visible.
    updateProgressVisibility(sectionList);
    BaseKioskActivity baseKioskActivity = activity;
    if (baseKioskActivity == null) {
      i.a();
    }
    i.a((Object) baseKioskActivity, "mRootActivity!!");
    BaseKioskActivity contextActivity = activity;
    if (contextActivity == null) {
      i.a();
    }
    i.a((Object) contextActivity, "mRootActivity!!");
    Context applicationContext = contextActivity.getApplicationContext();
    i.a((Object) applicationContext, "mRootActivity!!.applicationContext");
    List<? extends RealmPressReviewSection> adapterSections = sections;
    if (adapterSections == null) {
      i.b("sections");
    }
    // The adapter gets the application context, which it uses to inflate every page.
    pagerAdapter = new SectionPagerAdapter(this, baseKioskActivity, applicationContext, adapterSections);
    ViewPager viewPager = this.viewPager;
    if (viewPager == null) {
      i.b("viewPager");
    }
    SectionPagerAdapter sectionPagerAdapter = pagerAdapter;
    if (sectionPagerAdapter == null) {
      i.b("pagerAdapter");
    }
    viewPager.setAdapter(sectionPagerAdapter);
    ViewPager listenedPager = this.viewPager;
    if (listenedPager == null) {
      i.b("viewPager");
    }
    // This fragment listens to page changes until i() unregisters it.
    listenedPager.a(this);
    return inflate;
  }

  @Override
  public void a(int state) {}

  @Override
  public void a(int position, float offset, int offsetPixels) {}

  @Override
  public void b(int position) {
    List<? extends RealmPressReviewSection> list = sections;
    if (list == null) {
      i.b("sections");
    }
    notifySectionSelected(list.get(position));
  }

  /**
   * Sends PRESSREVIEW_SHOW_SECTION with the section's mid and name. A null section or a missing
   * root activity sends nothing.
   */
  private final void notifySectionSelected(RealmPressReviewSection realmPressReviewSection) {
    if (!(realmPressReviewSection == null || activity == null)) {
      Map map = (Map) new HashMap();
      map.put("mid", realmPressReviewSection.getMid());
      map.put("name", realmPressReviewSection.getName());
      BaseKioskActivity baseKioskActivity = activity;
      if (baseKioskActivity == null) {
        i.a();
      }
      i.a((Object) baseKioskActivity, "mRootActivity!!");
      baseKioskActivity.getEventBus().b_(new AnalyticsEvent(AnalyticsEvent.EventType.PRESSREVIEW_SHOW_SECTION, map));
    }
  }

  @Override
  public void a(View view, Bundle bundle) {
    i.b(view, "view");
    super.a(view, bundle);
    Bundle arguments = k();
    String string;
    if (arguments != null) {
      string = arguments.getString("EXTRA_SELECTED_SECTION_MID");
    } else {
      string = null;
    }
    if (string != null) {
      List<? extends RealmPressReviewSection> list = sections;
      if (list == null) {
        i.b("sections");
      }
      Iterable<? extends RealmPressReviewSection> iterable = list;
      Collection collection = (Collection) new ArrayList(g.a(iterable, 10));
      for (RealmPressReviewSection realmPressReviewSection : iterable) {
        if (i.a((Object) realmPressReviewSection.getMid(), (Object) string)) {
          notifySectionSelected(realmPressReviewSection);
          ViewPager pager = (ViewPager) findViewCached(R.id.viewpager);
          List<? extends RealmPressReviewSection> sectionList = sections;
          if (sectionList == null) {
            i.b("sections");
          }
          // indexOf finds the same object, so the page matches the section just reported.
          pager.a(sectionList.indexOf(realmPressReviewSection), false);
        }
        collection.add(b.j.a);
      }
    }
  }

  // The loading indicator stays visible while there are no sections
  private final void updateProgressVisibility(List<? extends RealmPressReviewSection> list) {
    if (!list.isEmpty()) {
      ProgressBar bar = progressBar;
      if (bar == null) {
        i.b("progressBar");
      }
      ViewUtils.setViewVisibility((View) bar, 8);
    } else {
      ProgressBar bar = progressBar;
      if (bar == null) {
        i.b("progressBar");
      }
      ViewUtils.setViewVisibility((View) bar, 0);
    }
  }

  @Override
  public void i() {
    ViewPager viewPager = this.viewPager;
    if (viewPager == null) {
      i.b("viewPager");
    }
    viewPager.b((ViewPager.f) this);
    super.i();
    clearViewCache();
  }

  @Override
  public void B() {
    ba realm = this.realm;
    if (realm == null) {
      i.b("realm");
    }
    realm.close();
    super.B();
  }

  public void clearViewCache() {
    if (viewCache != null) {
      viewCache.clear();
    }
  }

  /**
   * Returns null while the fragment has no root view. Views are cached by id; a lookup that found
   * nothing is tried again on the next call.
   */
  public View findViewCached(int id) {
    if (viewCache == null) {
      viewCache = new HashMap();
    }
    View view = (View) viewCache.get(Integer.valueOf(id));
    if (view == null) {
      View rootView = y();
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

    public Companion(b.b.b.g marker) {
      this();
    }

    /**
     * The mid is stored under EXTRA_SELECTED_SECTION_MID and read back in a(View, Bundle) to open
     * that section's page.
     */
    public final PressReviewFragment newInstance(String str) {
      i.b(str, "selectedSectionMid");
      PressReviewFragment pressReviewFragment = new PressReviewFragment();
      Bundle bundle = new Bundle();
      bundle.putString("EXTRA_SELECTED_SECTION_MID", str);
      pressReviewFragment.g(bundle);
      return pressReviewFragment;
    }
  }
}
