/*
 * Builds the article mode page as a full-size TutorialView whose pages are the title views created
 * by the kiosk config, with the skip button and page indicator hidden; the page title comes from a
 * string resource.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.tutorial.TutorialView;
import com.evdarix.mlks.module.web.BaseFragment;

import java.util.List;

public class ArticleModeFragment extends BaseFragment {
   @Override protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Without a core activity no view can be built, so the fragment returns null content.
      if (coreActivity == null) {
         return null;
      }
      TutorialView tutorialLayout = new TutorialView(coreActivity) {
         @Override
         public List<View> getPages(BaseKioskActivity activity) {
            // Pages come from the fragment's own activity config, while the activity argument is
            // handed on to createTitleViews.
            return ArticleModeFragment.this.coreActivity.getKioskConfig().createTitleViews(activity);
         }

         @Override
         public boolean showSkipButton() {
            return false;
         }

         @Override
         public boolean showPageIndicator() {
            return false;
         }
      };
      tutorialLayout.setLayoutParams(new FrameLayout.LayoutParams(
         FrameLayout.LayoutParams.MATCH_PARENT,
         FrameLayout.LayoutParams.MATCH_PARENT));
      return tutorialLayout;
   }

   @Override public String getTitle(final Context context) {
      return context.getString(R.string.ks_kiosk_front_issue_view_detail_article_mode);
   }
}
