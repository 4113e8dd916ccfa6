/*
 * Gives a ViewPager one page per press review section. Each page is an inflated
 * review_section_view whose RecyclerView lists the section's visible articles in a grid with two
 * columns on tablets and one otherwise. The article query runs when the page is instantiated, and
 * its live results go to a PressReviewArticlesAdapter together with the host fragment and root
 * activity. The inflated page view itself is the page key, so isViewFromObject compares by
 * identity and destroyItem removes the key as a view.
 */
package com.evdarix.mlks.module.review;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle;
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.core.BaseKioskActivity;

import io.realm.RealmResults;
import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class SectionPagerAdapter extends PagerAdapter {
	private final List<RealmPressReviewSection> sections;
	private final Fragment host;
	private BaseKioskActivity rootActivity;

	private final Context appContext;

	/**
	 * IssueUiUtils.isTablet decides between two columns and one.
	 */
	private final int getGridSpanCount() {
		return IssueUiUtils.isTablet(appContext) ? 2 : 1;
	}

	public SectionPagerAdapter(Fragment host, BaseKioskActivity rootActivity, Context appContext, List<? extends RealmPressReviewSection> sections) {
		super();
		this.host = host;
		this.rootActivity = rootActivity;
		this.appContext = appContext;
		// Unchecked cast; the adapter only reads the list, so no element of a narrower type is
		// ever added through it.
		this.sections = (List<RealmPressReviewSection>) sections;
	}

	@Override
	public boolean isViewFromObject(View v, Object object) {
		Intrinsics.checkParameterIsNotNull(v, "view");
		Intrinsics.checkParameterIsNotNull(object, "o");
		// instantiateItem returns the page view itself, so identity is the match.
		return v == object;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		RealmPressReviewSection section = sections.get(position);
		// A null section gives the tab no title.
		return section != null ? section.getName() : null;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Intrinsics.checkParameterIsNotNull(container, "container");
		Intrinsics.checkParameterIsNotNull(object, "object");
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return sections.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Intrinsics.checkParameterIsNotNull(container, "container");

		View view = LayoutInflater.from(appContext)
				.inflate(R.layout.review_section_view, container, false);
		View findViewById = view.findViewById(R.id.recyclerView);
		Intrinsics.checkExpressionValueIsNotNull((Object) findViewById, "view.findViewById(R.id.recyclerView)");
		RecyclerView recyclerView = (RecyclerView) findViewById;
		RealmPressReviewSection section = sections.get(position);
		// The page is added to the container here because PagerAdapter expects instantiateItem to
		// attach the view it returns.
		container.addView(view);
		recyclerView.setLayoutManager(new GridLayoutManager(appContext, getGridSpanCount()));
		if (section != null) {
			// The cutoff is now minus one hour; at 10:30 it is 09:30, so an article with
			// hideBefore 09:45 stays hidden while one with hideAfter 10:00 is still shown.
			Calendar calendar = Calendar.getInstance(Locale.US);
			Intrinsics.checkExpressionValueIsNotNull((Object) calendar, "calendar");
			calendar.setTime(new Date());
			calendar.add(Calendar.HOUR, -1);
			// The cutoff is fixed when the page is built, so a page that stays open does not
			// re-filter as time passes.
			Date time = calendar.getTime();
			// Active articles of the section, filtered on their hideBefore / hideAfter dates
			RealmResults articles = RealmManager.getRealm().where(RealmPressReviewArticle.class).equalTo("section.mid", section.getMid())
					.equalTo("active", Boolean.valueOf(true)).beginGroup().isNull("hideBefore").or().lessThan("hideBefore", time).endGroup().beginGroup()
					.isNull("hideAfter").or().greaterThan("hideAfter", time).endGroup().findAll();
			// For a null section the RecyclerView gets no adapter and the page stays empty.
			recyclerView.setAdapter(new PressReviewArticlesAdapter(host, rootActivity, articles));
		}
		return view;
	}
}
