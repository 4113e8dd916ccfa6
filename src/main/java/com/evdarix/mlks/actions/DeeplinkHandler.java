/*
 * Turns a deeplink string into in-app navigation on a BaseKioskActivity. handleDeeplink parses the
 * link as a java.net.URI. Links whose scheme matches the kiosk's default title go first to
 * KioskConfig.handleCustomUri and are then routed by host; catalog and press-review paths go to
 * handleKioskPath and _handlePressReview, which look records up by mid in Realm. Plain http and
 * https links are handed to an external viewer. Every route reports whether the link was acted on,
 * so a caller can fall back when false comes back.
 */
package com.evdarix.mlks.actions;

import android.content.Intent;
import android.net.Uri;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle;
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.about.AboutFragment;
import com.evdarix.mlks.module.kiosk.CategoryHostFragment;
import com.evdarix.mlks.module.kiosk.KioskTitlesFragment;
import com.evdarix.mlks.module.kiosk.issue.IssueFragment;
import com.evdarix.mlks.module.kiosk.catalog.KioskCategoryFragment;
import com.evdarix.mlks.module.library.LibraryFragment;
import com.evdarix.mlks.module.news.NewsFragment;
import com.evdarix.mlks.module.review.PressReviewFragment;
import com.evdarix.mlks.module.review.article.ReviewArticleFragment;
import com.evdarix.mlks.module.settings.SettingsFragment;
import com.evdarix.mlks.module.terms.TermsOfUseFragment;
import com.evdarix.mlks.module.web.WebPageFragment;

import io.realm.Realm;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static-only helper that keeps no state between calls; each link is handled from the activity and
 * its KioskConfig alone.
 */
public final class DeeplinkHandler {

    private static final String TAG = DeeplinkHandler.class.getSimpleName();

    // Methods
    // ✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩✩
    private static boolean matchesScheme(URI uri, KioskConfig config) {
        // Callers must check that getScheme is non-null first. Both sides are lowercased with a
        // fixed locale, so the match does not depend on the device language. For a default title
        // of "Kiosk" the accepted schemes are evdarix+kiosk and evdarix-kiosk.
        String scheme = uri.getScheme().toLowerCase(Locale.ENGLISH);
        String target = config.getDefaultTitle().toLowerCase(Locale.ENGLISH);

        return scheme.equals("evdarix+" + target) || scheme.equals("evdarix-" + target);
    }

    // ─────────────────────────────────────────────────────────────────────────────────────────────
    public static boolean handleDeeplink(BaseKioskActivity activity, String deeplink) {
        // Returns true only when a branch below navigated or launched something. Null, empty,
        // unparseable or schemeless links all give false after logging.
        KioskConfig config = activity.getKioskConfig();

        boolean handled = false;
        if (deeplink != null && !deeplink.isEmpty()) {

            URI uri;
            try {
                // new URI is strict: unescaped spaces or illegal characters throw here, and the
                // whole link is dropped rather than partly handled.
                uri = new URI(deeplink);
            } catch (URISyntaxException e) {
                AppLog.error(TAG, e.getLocalizedMessage());
                return handled;
            }

            if (uri.getScheme() == null) {
                AppLog.error(TAG, "Scheme is not defined.");
            } else {

                // A host is required because it names the destination; opaque forms without //
                // have no host and skip this block.
                if (uri.getHost() != null && matchesScheme(uri, config)) {
                    // App-specific scheme

                    if (config.handleCustomUri(activity, uri)) {
                        // The config gets first say over every app-specific link, so a host it
                        // claims never reaches the switch below.
                        return true;
                    }

                    // Reached only when handleCustomUri declined. Unlisted hosts, and the offers
                    // and restore entries, leave handled false.
                    switch (uri.getHost()) {
                        case "catalog":
                            return handleKioskPath(activity, uri);

                        case "news":
                            // A configured first source opens the in-app news screen. Otherwise a
                            // news URL is opened in an external app, and with neither the link
                            // stays unhandled.
                            if (config.getFirstSourceUrl() != null) {
                                activity.replaceFragment(new NewsFragment());
                                handled = true;
                            } else if (config.getNewsUrl() != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getNewsUrl()));
                                activity.startActivity(intent);
                                handled = true;
                            }
                            break;

                        case "about":
                            activity.pushFragment(new AboutFragment());
                            handled = true;
                            break;

                        case "offers":
                            // not handled
                            break;

                        case "settings":
                            // The settings screen opens only when the config declares a settings
                            // entry; otherwise the link counts as unhandled.
                            if (config.hasSettingsEntry()) {
                                activity.pushFragment(new SettingsFragment());
                                handled = true;
                            }
                            break;

                        case "restore":
                            // not handled
                            break;

                        case "tutorial":
                            activity.addDrawerPanel();
                            handled = true;
                            break;

                        case "my-account":
                            IssueUiUtils.showAccountPage(activity, false);
                            handled = true;
                            break;

                        case "terms-of-use":
                            // Without a terms link in the config, the terms screen is not opened
                            // and false is returned.
                            if (config.getTermsLink() != null) {
                                activity.pushFragment(new TermsOfUseFragment());
                                handled = true;
                            }
                            break;

                        case "library":
                            if (uri.getPath() != null) {
                                // this case handle url like:
                                // scheme://library/editions
                                // scheme://library/my-purchases
                                switch (uri.getPath()) {
                                    case "/editions":
                                        activity.replaceFragment(LibraryFragment.newInstance(0));
                                        return true;
                                    case "/my-purchases":
                                        if (config.isAnyCategoryEnabled()) {
                                            activity.replaceFragment(LibraryFragment.newInstance(1));
                                            handled = true;
                                        }
                                        return handled;
                                }
                            }

                            activity.replaceFragment(new LibraryFragment());
                            return true;

                        case "press-review":
                            // The result comes entirely from _handlePressReview; the scheme switch
                            // below never matches app schemes, so nothing else can change it.
                            handled = _handlePressReview(config, activity, uri);
                            break;

                        case "web-view":
                            // this case handle url like:
                            // scheme://web-view/www.domain.com/aaa
                            if (uri.getPath() != null && !uri.getPath().isEmpty()) {
                                // The path is decoded twice, so a target that was escaped twice
                                // comes out plain: %252F becomes %2F and then /.
                                String url = uri.getPath().substring(1); // remove / before decode
                                url = Uri.decode(url);
                                url = Uri.decode(url);
                                activity.pushFragment(WebPageFragment.newInstance(url, ""));
                                handled = true;
                            }
                            break;
                    }
                }

                // Runs for every link with a scheme, including app-specific ones that fell
                // through. Only http and https match, and they go to whichever app handles
                // ACTION_VIEW.
                switch (uri.getScheme()) {
                    case "http":
                    case "https":
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri.toString()));
                        activity.startActivity(intent);
                        handled = true;
                        break;
                }
            }

        } else {
            AppLog.verbose(TAG, "parseDeeplink: WARNING ! Url is null or empty. Skipping.");
        }

        return handled;
    }

    private static boolean handleKioskPath(BaseKioskActivity activity, URI uri) {
        // Always returns true. A missing or unrecognised path, or an id with no record in Realm,
        // falls back to replacing the screen with CategoryHostFragment. The id is everything after
        // the prefix, so /title/abc/def looks up mid "abc/def".
        String path = uri.getPath();

        if (path != null) {
            if (path.startsWith("/title/")) {
                String id = path.substring("/title/".length());

                KCTitle title = RealmManager.getRealm().where(KCTitle.class).equalTo("mid", id).findFirst();
                // A title without categories takes the fallback, because KioskTitlesFragment is
                // opened inside the title's first category.
                if (title != null && title.getCategories() != null && !title.getCategories().isEmpty()) {

                    Map<String, Object> data = new HashMap<>(1);
                    data.put("title", title.getMid());
                    // The analytics event carries the title's mid and is sent before the screen is
                    // pushed.
                    activity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.DEEPLINK_TITLE, data));

                    activity.pushFragment(KioskTitlesFragment.newInstance(title.getCategories().first(), title));
                    return true;
                }

            } else if (path.startsWith("/category/")) {
                String id = path.substring("/category/".length());
                KCCategory category = RealmManager.getRealm().where(KCCategory.class).equalTo("mid", id).findFirst();
                if (category != null) {
                    activity.pushFragment(KioskCategoryFragment.newInstance2(category));
                    return true;
                }

            } else if (path.startsWith("/issue/")) {
                String id = path.substring("/issue/".length());
                KCIssue issue = RealmManager.getRealm().where(KCIssue.class).equalTo("mid", id).findFirst();
                if (issue != null) {
                    activity.pushFragment(IssueFragment.newInstance(issue));
                    return true;
                }

            }
        }

        activity.replaceFragment(new CategoryHostFragment());
        return true;
    }

    private static boolean _handlePressReview(KioskConfig config, BaseKioskActivity activity, URI uri) {
        // Acts only when config.isDownloadPaused() is true and the path is non-null; otherwise
        // returns false. With a path, it returns true even when no section or article matched, so
        // an unknown press-review link is consumed rather than passed on.
        boolean handled = false;

        if (config.isDownloadPaused()) {
            String path = uri.getPath();
            if (path != null) {

                // This Realm instance is closed on every return below, and any new exit has to
                // close it too.
                Realm realm = RealmManager.getRealm();

                if (path.startsWith("/section/")) {
                    String id = path.substring("/section/".length());
                    RealmPressReviewSection section = realm.where(RealmPressReviewSection.class).equalTo("mid", id).findFirst();
                    if (section != null) {
                        activity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.PRESSREVIEW_SHOW, null));
                        activity.pushFragment(PressReviewFragment.Companion.newInstance(section.getMid()));

                        realm.close();
                        return true;
                    }

                } else if (path.startsWith("/article/")) {
                    String id = path.substring("/article/".length());
                    RealmPressReviewArticle article = realm.where(RealmPressReviewArticle.class).equalTo("mid", id).findFirst();
                    if (article != null) {
                        // Looks for an available release of the article's parent issue. If one
                        // exists, the home screen is restored and the issue is opened straight at
                        // the article through the purchase manager. Otherwise the article is shown
                        // on its own in ReviewArticleFragment.
                        KCIssueRelease release = realm.where(KCIssueRelease.class).equalTo("rawStatus", KCIssueRelease.Status.AVAILABLE.toInt()).equalTo("parentIssue.mid", article.getIssueMid()).findFirst();
                        if (release != null) {
                            activity.openHomeFragment();
                            Status status = new Status(6, article.getArticleMid(), -1, article.getTitle());
                            KCIssueRelease.open(activity.getPurchaseManager(), release, status);
                        } else {
                            activity.pushFragment(ReviewArticleFragment.factory.newInstance(article, true));
                        }

                        realm.close();
                        return true;
                    }
                }

                realm.close();
                handled = true;
            }
        }

        return handled;
    }

}
