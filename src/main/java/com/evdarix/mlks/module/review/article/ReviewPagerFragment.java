/*
 * Shows one section's active, currently visible press-review articles as swipeable pages and
 * reports each article shown to analytics. onCreate opens a Realm, queries the live article
 * results and sets the activity title from the section. onCreateView wraps those results in an
 * ArticlePagerAdapter on the child fragment manager, and onViewCreated jumps to the article whose
 * mid came in the arguments. A page selection goes through onPageSelected to showArticle, which
 * posts an AnalyticsEvent on the activity's event bus. The Realm stays open from onCreate to
 * onDestroy because the results, and the adapter built on them, read from it.
 */
package com.evdarix.mlks.module.review.article;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle;
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.module.web.CoreFragment;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class ReviewPagerFragment extends CoreFragment implements ViewPager.OnPageChangeListener {

    private static String sectionExtraKey = "EXTRA_SECTION_MID";
    private static String selectedArticleExtraKey = "EXTRA_SELECTED_ARTICLE_MID";

    static {
        sectionExtraKey = "EXTRA_SECTION_MID";
        selectedArticleExtraKey = "EXTRA_SELECTED_ARTICLE_MID";
    }

    /**
     * These are set across the lifecycle: realm and articles in onCreate, viewPager and adapter in
     * onCreateView. Later callbacks use them without null checks.
     */
    public ViewPager viewPager;
    public Realm realm;
    public RealmResults<RealmPressReviewArticle> articles;
    public ArticlePagerAdapter adapter;

    /**
     * These static accessors let Companion read the private argument keys.
     */
    public static final String access$getSectionExtraKey$cp() {
        return sectionExtraKey;
    }

    public static final String access$getSelectedArticleExtraKey$cp() {
        return selectedArticleExtraKey;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This Realm must stay open while articles is in use, so it is closed only in onDestroy.
        realm = RealmManager.getRealm();

        Bundle arguments = getArguments();
        String sectionMid = null;
        if (arguments != null) {
            sectionMid = arguments.getString(sectionExtraKey);
        }

        // The cutoff is one hour before now. For example, at 10:00 the cutoff is 09:00, so an
        // article with hideBefore 08:30 is kept and one with hideBefore 09:30 is dropped.
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTime(new Date());
        calendar.add(Calendar.HOUR, -1);
        Date date = calendar.getTime();

        // Active articles of the section, filtered on their hideBefore / hideAfter dates
        articles = realm.where(RealmPressReviewArticle.class)
                .equalTo("section.mid", sectionMid)
                .equalTo("active", true)
                .beginGroup()
                    .isNull("hideBefore")
                    .or()
                    .lessThan("hideBefore", date)
                .endGroup()
                .beginGroup()
                    .isNull("hideAfter")
                    .or()
                    .greaterThan("hideAfter", date)
                .endGroup()
            .findAll();

        // A null sectionMid matches no section here, so the title is then left unchanged.
        RealmPressReviewSection section = realm.where(RealmPressReviewSection.class).equalTo("mid", sectionMid).findFirst();

        FragmentActivity activity = getActivity();
        if (null != section && null != activity) {
            activity.setTitle(section.getName());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        if (activity != null) {
            rootView = inflater.inflate(R.layout.review_article_pager_fragment, container, false);

            View pager = rootView.findViewById(R.id.pager);
            viewPager = (ViewPager) pager;
            FragmentManager fragmentManager = this.getChildFragmentManager();
            // The child fragment manager keeps the article pages owned by this fragment rather
            // than by the activity.
            adapter = new ArticlePagerAdapter(fragmentManager, articles);
            viewPager.setAdapter(adapter);
            viewPager.addOnPageChangeListener(this);
        }

        return rootView;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int newPage) {
        // newPage indexes the same live results the adapter counts, so the page position and the
        // list index match.
        RealmPressReviewArticle article = articles.get(newPage);
        showArticle(article);
    }

    private void showArticle(RealmPressReviewArticle article) {
        // Both an absent article and a detached fragment make this a no-op, so no event is posted.
        if (article == null || activity == null) {
            return;
        }

        Map<String, Object> extras = new HashMap<>();
        extras.put("mid", article.getMid());
        extras.put("title", article.getTitle());
        activity.getEventBus().onNext(new AnalyticsEvent(
                AnalyticsEvent.EventType.PRESSREVIEW_SHOW_ARTICLE,
                extras));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
       super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        String selectedArticleMid = null;
        if(arguments != null){
            selectedArticleMid = arguments.getString(selectedArticleExtraKey);
        }

        // There is no break, so every article with a matching mid is reported and selected.
        // Passing false to setCurrentItem jumps to the page without animating the scroll.
        if (selectedArticleMid != null) {
            for (RealmPressReviewArticle article : articles) {
                if (selectedArticleMid.equals(article.getMid())) {
                    showArticle(article);
                    viewPager.setCurrentItem(articles.indexOf(article), false);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The listener is removed before the view is torn down, so the pager does not call back
        // into this fragment afterwards.
        viewPager.removeOnPageChangeListener(this);
        super.onDestroyView();

        clearCachedViews();
    }

    @Override
    public void onDestroy() {
        // onDestroy runs after onDestroyView, so the pager and adapter are already gone when the
        // Realm backing articles is closed.
        realm.close();
        super.onDestroy();
    }

    public void clearCachedViews() {
        if (cachedViews != null) cachedViews.clear();
    }

    public static final class Companion {

        private Companion() {
        }

        public final String getSectionExtraKey() {
            return ReviewPagerFragment.access$getSectionExtraKey$cp();
        }

        public final String getSelectedArticleExtraKey() {
            return ReviewPagerFragment.access$getSelectedArticleExtraKey$cp();
        }

        /**
         * Both mids must be non-null, and the null checks throw before any fragment is built. The
         * arguments Bundle is what onCreate and onViewCreated read back with the same keys.
         */
        public final ReviewPagerFragment newInstance(String sectionMid, String selectedArticleMid) {
            Intrinsics.checkParameterIsNotNull(sectionMid, "sectionMid");
            Intrinsics.checkParameterIsNotNull(selectedArticleMid, "selectedArticleMid");

            ReviewPagerFragment fragment = new ReviewPagerFragment();
            Bundle arguments = new Bundle();
            arguments.putString(ReviewPagerFragment.companion.getSectionExtraKey(), sectionMid);
            arguments.putString(ReviewPagerFragment.companion.getSelectedArticleExtraKey(), selectedArticleMid);
            fragment.setArguments(arguments);

            return fragment;
        }
    }

    static {
        // Static blocks run in source order, so this assigns companion and then writes the same
        // key values that were set earlier.
        companion = new Companion();
        sectionExtraKey = "EXTRA_SECTION_MID";
        selectedArticleExtraKey = "EXTRA_SELECTED_ARTICLE_MID";
    }

    public static final ReviewPagerFragment.Companion companion;

    private HashMap cachedViews;


}
