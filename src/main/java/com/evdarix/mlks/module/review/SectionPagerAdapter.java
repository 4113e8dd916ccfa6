package com.evdarix.mlks.module.review;

import android.content.Context;
import android.support.v4.app.i;
import android.support.v4.view.p;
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

import io.realm.br;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Pager adapter with one page per section; each page is a grid of that section's currently visible
 * articles.
 */
public final class SectionPagerAdapter extends p {
	private final List<RealmPressReviewSection> sections;
	private final i host;
	private BaseKioskActivity rootActivity;

	private final Context appContext;

	private final int getGridSpanCount() {
		// Two grid columns on tablets, one otherwise.
		return IssueUiUtils.isTablet(appContext) ? 2 : 1;
	}

	public SectionPagerAdapter(i host, BaseKioskActivity rootActivity, Context appContext, List<? extends RealmPressReviewSection> sections) {
		super();
		this.host = host;
		this.rootActivity = rootActivity;
		this.appContext = appContext;
		this.sections = (List<RealmPressReviewSection>) sections;
	}

	@Override
	public boolean a(View v, Object object) {
		b.b.b.i.b(v, "view");
		b.b.b.i.b(object, "o");
		// Each page is its own key: the object returned by a(ViewGroup, int) is the page view
		// itself.
		return v == object;
	}

	@Override
	public CharSequence c(int position) {
		RealmPressReviewSection section = sections.get(position);
		return section != null ? section.getName() : null;
	}

	@Override
	public void a(ViewGroup container, int position, Object object) {
		b.b.b.i.b(container, "container");
		b.b.b.i.b(object, "object");
		// Detaches the page view that a(ViewGroup, int) attached.
		container.removeView((View) object);
	}

	@Override
	public int b() {
		return sections.size();
	}

	@Override
	public Object a(ViewGroup container, int position) {
		b.b.b.i.b(container, "container");

		View view = LayoutInflater.from(appContext)
				.inflate(R.layout.review_section_view, container, false);
		View findViewById = view.findViewById(R.id.recyclerView);
		b.b.b.i.a((Object) findViewById, "view.findViewById(R.id.recyclerView)");
		RecyclerView recyclerView = (RecyclerView) findViewById;
		RealmPressReviewSection section = sections.get(position);
		// The page is attached to the container here, before its grid is set up.
		container.addView(view);
		recyclerView.setLayoutManager(new GridLayoutManager(appContext, getGridSpanCount()));
		// A null section yields a page with an empty grid and no adapter.
		if (section != null) {
			Calendar calendar = Calendar.getInstance(Locale.US);
			b.b.b.i.a((Object) calendar, "calendar");
			calendar.setTime(new Date());
			// The cutoff is one hour before now; for example, at 10:00 the cutoff is 09:00.
			calendar.add(Calendar.HOUR, -1);
			Date time = calendar.getTime();
			// Active articles of the section, filtered on their hideBefore / hideAfter dates
			br articles = RealmManager.getRealmInstance().a(RealmPressReviewArticle.class).a("section.mid", section.getMid())
					.a("active", Boolean.valueOf(true)).a().a("hideBefore").c().d("hideBefore", time).b().a()
					.a("hideAfter").c().b("hideAfter", time).b().e();
			recyclerView.setAdapter(new PressReviewArticlesAdapter(host, rootActivity, articles));
		}
		return view;
	}
}
