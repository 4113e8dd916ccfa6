/*
 * Robolectric tests of the tutorial, the about page, the privacy page and the web-view link, each
 * driven through ScreenTest's start, tap and tapDrawer. Starting with a null link launches the app
 * as from its icon; on a fresh process that is the first start, which shows the tutorial. Opened
 * pages are checked through the intents Robolectric records, read oldest first with
 * getNextStartedActivity, and through the URLs the WebView shadow reports as loaded.
 */
package com.evdarix.mlks.module.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdarix.app.AppLauncher;
import com.evdarix.app.tutorial.KioskBadgeStep;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.module.about.AboutFragment;
import com.evdarix.mlks.module.privacy.PrivacyPolicyFragment;
import com.evdarix.mlks.module.tutorial.TutorialView;
import com.evdarix.mlks.module.tutorial2.WelcomeTutorialView;
import com.evdarix.mlks.module.web.WebPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The tutorial, the about page and the web pages from the running app. The brand has no terms of use and no news,
 * so the web page jobs are shown on the privacy page and the web-view link.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends ScreenTest {

    @Test
    public void theFirstStartShowsTheTutorialWithTheBrandsPagesAndSkipClosesIt() throws Exception {
        // ScreenTest gives every test a new process, so this launcher start is the app's first
        // start.
        BaseKioskActivity activity = start(null);

        List<TutorialView> tutorial = views(activity, TutorialView.class);
        assertEquals(1, tutorial.size());
        ViewPager pager = views(tutorial.get(0), ViewPager.class).get(0);
        // The adapter holds six tutorial pages; only the first two laid-out children are checked
        // by type.
        assertEquals(6, pager.getAdapter().getCount());
        assertTrue(pager.getChildAt(0) instanceof WelcomeTutorialView);
        assertTrue(pager.getChildAt(1) instanceof KioskBadgeStep);
        tap(activity, TextView.class, activity.getString(R.string.tutorial_button_skip));
        // Skip removes the tutorial view from the shown tree.
        assertEquals(0, views(activity, TutorialView.class).size());
    }

    @Test
    public void theDrawerAndTheTutorialLinkShowTheTutorialAgain() throws Exception {
        BaseKioskActivity activity = start(null);
        tap(activity, TextView.class, activity.getString(R.string.tutorial_button_skip));

        // Once skipped, the tutorial still comes back from its drawer entry.
        tapDrawer(activity, activity.getString(R.string.tutorial_title));
        assertEquals(1, views(activity, TutorialView.class).size());
        activity = start("evdarix+dailynews://tutorial");
        assertEquals(1, views(activity, TutorialView.class).size());
        // A later launcher start shows no tutorial, so the skip outlives the activity.
        activity = start(null);
        assertEquals(0, views(activity, TutorialView.class).size());
    }

    @Test
    public void theAboutPageShowsTheVersionAndOpensTheSupportMailAndTheProviderSite() throws Exception {
        BaseKioskActivity activity = start("evdarix+dailynews://about");

        assertTrue(shown(activity) instanceof AboutFragment);
        assertEquals("2.4 (120170565)", after(activity, activity.getString(R.string.ks_about_contact_version)));
        tap(activity, TextView.class, activity.getString(R.string.ks_about_contact_button_text));
        // The contact button starts a chooser; the mail intent sits in its EXTRA_INTENT extra with
        // the support address as the first recipient.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@newspaper.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Every clickable image is tapped; getNextStartedActivity then returns the oldest start
        // left, the first clickable image in tree order.
        for (ImageView image : views(activity, ImageView.class)) {
            if (image.hasOnClickListeners()) {
                image.performClick();
            }
        }
        assertEquals(activity.getString(R.string.ks_about_evdarix_website), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void onATabletTheAboutPageOpensAsADialogWithItsTitle() throws Exception {
        BaseKioskActivity activity = start("evdarix+dailynews://about");

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        List<String> texts = AppLauncher.visibleTexts(activity);
        assertTrue(texts.toString(), texts.contains("[dialog] " + activity.getString(R.string.ks_about_title)));
        // The dialog carries the same version line as the phone page.
        assertTrue(texts.contains("[dialog] 2.4 (120170565)"));
    }

    @Test
    public void thePrivacyPageLoadsItsUrl() throws Exception {
        BaseKioskActivity activity = start(null);

        tapDrawer(activity, activity.getString(R.string.ks_privacy_policy_title));

        assertTrue(shown(activity) instanceof PrivacyPolicyFragment);
        // Opening the privacy page also sets the activity title to the page's title.
        assertEquals(activity.getString(R.string.ks_privacy_policy_title), activity.getTitle());
        assertEquals("http://www.newspaper.example/avisolegal", shadowOf(views(activity, WebView.class).get(0)).getLastLoadedUrl());
    }

    @Test
    public void aWebViewLinkLoadsItsPageWhichDialsPhoneLinksMailsMailLinksAndFollowsOthers() throws Exception {
        String page = "https://static.kiosk.example/tags.json";
        // The link carries the page URL encoded twice; the assertion below shows the page loads
        // the plain URL.
        BaseKioskActivity activity = start("evdarix+dailynews://web-view/" + Uri.encode(Uri.encode(page)));

        assertTrue(shown(activity) instanceof WebPageFragment);
        WebView web = views(activity, WebView.class).get(0);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true means the app handles the link itself: a tel link starts ACTION_DIAL with
        // the same data.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+33123456789"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33123456789", dial.getDataString());
        // A mailto link becomes a chooser whose mail intent has the address and the subject split
        // out of the query.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:support@newspaper.example?subject=Hello"));
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@newspaper.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Other links also return true, yet the same WebView ends up loading them, so they stay
        // inside the page.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.newspaper.example/other"));
        assertEquals("https://www.newspaper.example/other", shadowOf(web).getLastLoadedUrl());
    }
}
