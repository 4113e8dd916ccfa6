/*
 * Provides the kiosk app's default look, feature switches, login options and drawer contents as
 * overridable methods that a concrete subclass supplies. Most methods return a constant or forward
 * to another method, so overriding a base value such as getThemeColor, getTextColor,
 * getDefaultTypeface, getMediumTextSize or getLoginMode also changes every getter that forwards to
 * it. A few methods do real work: getDrawerItems builds the navigation menu from the feature
 * switches, getIssueStatusText turns download state into a label, the carousel methods look up
 * stored KCCarousel rows through RealmManager, and createTutorialViews builds the tutorial pages.
 * The class holds no fields, so every call recomputes its result and no call order is required.
 */
package com.evdarix.mlks.drawer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.carousel.KCCarousel;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.actions.RestorePurchasesNotifier;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.util.DateFormats;
import com.evdarix.mlks.core.util.MenuEntry;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.core.ui.carousel.CarouselView;
import com.evdarix.mlks.module.about.AboutFragment;
import com.evdarix.mlks.module.account.LoginHandler;
import com.evdarix.mlks.module.kiosk.CategoryHostFragment;
import com.evdarix.mlks.module.kiosk.title.views.TutorialReaderPdfView;
import com.evdarix.mlks.module.library.LibraryFragment;
import com.evdarix.mlks.module.news.NewsFragment;
import com.evdarix.mlks.module.privacy.PrivacyPolicyFragment;
import com.evdarix.mlks.module.review.PressReviewFragment;
import com.evdarix.mlks.module.settings.SettingsFragment;
import com.evdarix.mlks.module.terms.TermsOfUseFragment;
import com.evdarix.mlks.module.tutorial2.KioskTutorialView;
import com.evdarix.mlks.module.tutorial2.LibraryTutorialView;
import com.evdarix.mlks.module.tutorial2.LoginTutorialView;
import com.evdarix.mlks.module.tutorial2.ReaderArticleTutorialView;
import com.evdarix.mlks.module.tutorial2.ReaderPdfTutorialView;
import com.evdarix.mlks.module.tutorial2.WelcomeTutorialView;
import com.evdarix.mlks.view.ItemView;
import com.evdarix.mlks.view.ViewDescriptor;

import io.reactivex.Observer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every method has a body, so a subclass only overrides what differs. Overriding a base getter
 * changes every method that forwards to it.
 */
public abstract class KioskConfig {
    public String getBrandName() {
        return null;
    }

    public String getHeaderTitle(Context context) {
        return null;
    }

    public boolean isDrawerEnabled() {
        return true;
    }

    public String getAboutEvdarixText(Context context) {
        return context.getString(R.string.ks_about_evdarix_text);
    }

    public String getAboutEvdarixWebsite(Context context) {
        return context.getString(R.string.ks_about_evdarix_website);
    }

    public String getAboutText() {
        return null;
    }

    /**
     * With no overrides the toolbar, status bar, progress, accent, tab background and section
     * header tint all come from getThemeColor through getTintColor. Overriding getTintColor
     * changes all of them at once, while overriding getToolbarColor changes only the toolbar and
     * the tab background.
     */
    public int getToolbarColor(Context context) {
        return getTintColor(context);
    }

    public void decorateHeader(ViewGroup group, BaseKioskActivity activity) {
    }

    /**
     * Each call returns a new empty SparseArray, so callers can fill the result without affecting
     * later calls. getCatalogViewDescriptors returns the same result, and getCellFactories does
     * the same for getCategoryViewDescriptors.
     */
    public SparseArray<ViewDescriptor<? extends View>> getRowFactories(Context context) {
        return new SparseArray<ViewDescriptor<? extends View>>();
    }

    public ItemView getViewFactory(Context context) {
        return null;
    }

    public SparseArray<ViewDescriptor<? extends View>> getCellFactories(Context context) {
        return new SparseArray<>();
    }

    public SparseArray<ViewDescriptor<? extends View>> getFooterFactories(Context context) {
        return new SparseArray<>();
    }

    /**
     * Builds a new list on every call, with each drawable loaded again from resources. Entries
     * either name a fragment class to show or carry a callback to run on tap. The fixed head is
     * kiosk, library and review, then a null entry, then the optional entries in the order below,
     * and About is always last.
     */
    public List<MenuEntry> getDrawerItems(BaseKioskActivity activity) {
        // The method references further down (pm::updateDeviceIdFromGoogleAccount) bind this
        // KioskCore while the list is built. Java evaluates the receiver of a bound method
        // reference at that moment, so getPurchaseManager must return non-null before the drawer
        // is built.
        final KioskCore pm = activity.getPurchaseManager();
        List<MenuEntry> result = new ArrayList<>();
        result.add(new MenuEntry(activity.getString(R.string.ks_kiosk_title_drawer), ContextCompat.getDrawable(activity, R.drawable.ic_now_widgets), CategoryHostFragment.class));
        result.add(new MenuEntry(activity.getString(R.string.ks_library_title_drawer), ContextCompat.getDrawable(activity, R.drawable.ic_file_download), LibraryFragment.class));
        // BaseKioskActivity shows this entry, found by its title, only when isDownloadPaused is on.
        result.add(new MenuEntry(activity.getString(R.string.module_item_review), ContextCompat.getDrawable(activity, R.drawable.ic_subject_24dp), PressReviewFragment.class));
        // The list holds a null element here. Any code that walks the drawer items must handle
        // null before reading an entry's fields.
        result.add(null);

        Drawable accountDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_person);
        // Both branches use the same title and icon and differ only in the tap action. A logged-in
        // member opens the account page, while anyone else triggers the Google-account device id
        // update on the KioskCore captured above.
        if (isMemberLoggedIn()) {
            result.add(new MenuEntry(activity.getString(R.string.ks_account_title_drawer), accountDrawable, () -> IssueUiUtils.showAccountPage(activity, true)));
        } else {
            result.add(new MenuEntry(activity.getString(R.string.ks_account_title_drawer), accountDrawable, pm::updateDeviceIdFromGoogleAccount));
        }

        // Shown only when someone is logged in and a Google account name is set. With the defaults
        // getGoogleAccountName returns null, so this entry is absent.
        if (isMemberLoggedIn() && getGoogleAccountName() != null) {
            result.add(new MenuEntry(activity.getString(R.string.ks_google_account_selector), ContextCompat.getDrawable(activity, R.drawable.ic_account_circle_black_24dp), pm::updateDeviceIdFromGoogleAccount));
        }

        // Shown to users who are not logged in whenever purchases are enabled, which is true by
        // default. The callback fetches the purchase manager from the activity again at tap time
        // instead of using pm.
        if (!isMemberLoggedIn() && isPurchaseEnabled()) {
            result.add(new MenuEntry(activity.getString(R.string.ks_purchases_restore), accountDrawable, () -> RestorePurchasesNotifier.showRestoreResult(activity.getApplicationContext(), activity.getPurchaseManager().getPurchaseManager())));
        }

        // The two news entries are independent and share the same title. This one shows
        // NewsFragment, while the next hands getNewsUrl to an ACTION_VIEW intent, so a subclass
        // that sets both URLs gets both entries.
        if (getFirstSourceUrl() != null) {
            result.add(new MenuEntry(activity.getString(R.string.ks_news_title), ContextCompat.getDrawable(activity, R.drawable.ic_tap_and_play_black_24dp), NewsFragment.class));
        }

        if (getNewsUrl() != null) {
            // getNewsUrl is called again inside the callback, so the tap opens whatever the method
            // returns at tap time, not at build time.
            result.add(new MenuEntry(activity.getString(R.string.ks_news_title), ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_tap_and_play_black_24dp), () -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getNewsUrl())))));
        }

        if (getTermsLink() != null) {
            result.add(new MenuEntry(activity.getString(R.string.ks_terms_of_use_title), ContextCompat.getDrawable(activity, R.drawable.ic_subject_24dp), TermsOfUseFragment.class));
        }

        if (getPrivacyUrl() != null) {
            result.add(new MenuEntry(activity.getString(R.string.ks_privacy_policy_title), ContextCompat.getDrawable(activity, R.drawable.ic_verified_user_black_24dp), PrivacyPolicyFragment.class));
        }

        // With the defaults (login mode 0, debug off) isAutoDownloadSettingEnabled is true, so the
        // Settings entry appears.
        if (hasSettingsEntry()) {
            result.add(new MenuEntry(activity.getString(R.string.settings_title), ContextCompat.getDrawable(activity, R.drawable.ic_settings_black_24dp), SettingsFragment.class));
        }

        if (isTutorialEnabled()) {
            // Off by default. When enabled, the tap runs activity.addDrawerPanel instead of
            // showing a fragment.
            result.add(new MenuEntry(activity.getString(R.string.tutorial_title), ContextCompat.getDrawable(activity, R.drawable.ic_help_black_24dp), () -> activity.addDrawerPanel()));
        }

        result.add(new MenuEntry(activity.getString(R.string.ks_about_title), ContextCompat.getDrawable(activity, R.drawable.ic_info), AboutFragment.class));

        return result;
    }

    public MenuEntry getFirstFragmentItem(BaseKioskActivity activity) {
        // The loop reads item.fragmentClass without a null check, so it must reach a
        // fragment-backed entry before the null separator. With the default order it returns the
        // CategoryHostFragment entry on the first pass. The whole drawer list, drawables included, is
        // rebuilt on every call.
        for (MenuEntry item : getDrawerItems(activity)) {
            if (item.fragmentClass != null)
                return item;
        }
        return null;
    }

    public boolean isGuestAllowed() {
        return false;
    }

    public Observer<AnalyticsEvent> getLoginStatusObservable(BaseKioskActivity activity) {
        return null;
    }

    public String getAppName() {
        return null;
    }

    public int getDefaultSelection() {
        return -1;
    }

    public Drawable getBackgroundDrawable(Context context) {
        return null;
    }

    public String getEmptyTitle() {
        return "";
    }

    public boolean isArticleSharingEnabled() {
        return false;
    }

    public boolean handleCustomUri(BaseKioskActivity activity, URI uri) {
        return false;
    }

    /**
     * Follows isArticleSharingEnabled unless overridden, as does isArticleMailSharingEnabled. Both
     * are therefore off with the defaults.
     */
    public boolean isSocialSharingEnabled() {
        return isArticleSharingEnabled();
    }

    public int getDefaultTextColor() {
        return Color.BLACK;
    }

    public Typeface getTitleTypeface(Context context) {
        return getDefaultTypeface(context);
    }

    public Typeface getDrawerTitleTypeface(Context context) {
        return getDefaultTypeface(context);
    }

    public boolean isNotificationsEnabled() {
        return false;
    }

    public boolean isCoverZoomEnabled() {
        return false;
    }

    public boolean isPdfGridEnabled() {
        return false;
    }

    /**
     * hasDownloadSettings already covers the other two conditions, so with the defaults this
     * equals isAutoDownloadSettingEnabled() || isDebugMode(). For example, login mode 1 with debug
     * off yields false and the drawer shows no Settings entry.
     */
    public boolean hasSettingsEntry() {
        return hasDownloadSettings() || isAutoDownloadSettingEnabled() || isDebugMode();
    }

    public boolean isSearchEnabled() {
        return true;
    }

    public boolean hasDownloadSettings() {
        return isAutoDownloadSettingEnabled() || isDebugMode();
    }

    public boolean isAutoDownloadSettingEnabled() {
        // Only login mode 1 turns the automatic-download setting off. Modes 0, 2 and any other
        // value keep it on.
        return getLoginMode() != 1;
    }

    public boolean isDebugMode() {
        return false;
    }

    public boolean isSyncEnabled() {
        return false;
    }

    public String getAutoDownloadLabel(Context context) {
        return context.getString(R.string.settings_cell_download_automatically_title);
    }

    public String getAutoDownloadDescription(Context context) {
        return null;
    }

    /**
     * The header uses the medium tier, which with the defaults is 0xff666666 text at 18 in the
     * default typeface.
     */
    public int getHeaderTextColor() {
        return getMediumTextColor();
    }

    public float getHeaderTextSize() {
        return getMediumTextSize();
    }

    public Typeface getHeaderTypeface(Context context) {
        return getMediumTypeface(context);
    }

    public int getHeadingColor() {
        // Heading, subtitle and section-header colors all resolve to getTextColor unless one of
        // them is overridden.
        return getTextColor();
    }

    public float getHeadingTextSize() {
        return 24f;
    }

    public Typeface getHeadingTypeface(Context context) {
        return getSmallTypeface(context);
    }

    public int getBodyTextColor() {
        return getSmallTextColor();
    }

    public float getBodyTextSize(Context context) {
        return getSmallTextSize(context);
    }

    public Typeface getArticleTypeface(Context context) {
        return getDefaultTypeface(context);
    }

    public ArticleWebView createArticleWebView(Context context, String url) {
        // The url argument is unused by default and a plain ArticleWebView is returned. Subclasses
        // can use it to pick a different view.
        return new ArticleWebView(context);
    }

    public int getThemeColor(Context context) {
        // Context.getColor only exists from API 23 on, so older devices read the color through the
        // Resources method instead. Both paths resolve the same color resource.
        return Build.VERSION.SDK_INT < 23 ? context.getResources().getColor(R.color.theme_main_tint_color)
                : context.getColor(R.color.theme_main_tint_color);
    }

    public int getBackgroundColor() {
        return Color.WHITE;
    }

    public int getStatusBarColor(Context context) {
        // Darkens the tint by scaling its HSV value (brightness) by 0.8 while keeping hue and
        // saturation. For example, tint 0xFFFF0000 gives HSV (0, 1, 1), which becomes (0, 1, 0.8)
        // and converts back to 0xFFCC0000. The one-argument HSVToColor returns an opaque color, so
        // any alpha in the tint is dropped.
        final float HSV[] = new float[3];
        Color.colorToHSV(getTintColor(context), HSV);
        HSV[2] *= 0.8f;
        int darkTint = Color.HSVToColor(HSV);
        return darkTint;
    }

    public int getToolbarTextColor() {
        return Color.WHITE;
    }

    public int getTextColor() {
        // Opaque mid-gray that feeds the large, medium and small text colors and, through them,
        // most text getters in the class.
        return 0xff666666;
    }

    public Typeface getDefaultTypeface(Context context) {
        // Base typeface for every tier. Overriding it restyles all getters that do not pick a
        // typeface of their own.
        return Typeface.defaultFromStyle(Typeface.NORMAL);
    }

    public int getLargeTextColor() {
        return getTextColor();
    }

    public float getLargeTextSize() {
        return 24f;
    }

    public Typeface getLargeTypeface(Context context) {
        return getDefaultTypeface(context);
    }

    public int getMediumTextColor() {
        return getTextColor();
    }

    public float getMediumTextSize() {
        return 18f;
    }

    public Typeface getMediumTypeface(Context context) {
        return getDefaultTypeface(context);
    }

    public int getSmallTextColor() {
        return getTextColor();
    }

    public Typeface getSmallTypeface(Context context) {
        return getDefaultTypeface(context);
    }

    public float getSmallTextSize(Context context) {
        return 14f;
    }

    public int getButtonColor(Context context) {
        return getThemeColor(context);
    }

    public int getButtonTextColor() {
        // Returns the background color, white by default, so buttons show white text on the theme
        // color. getHighlightColor follows the same value.
        return getBackgroundColor();
    }

    public Typeface getButtonTypeface(Context context) {
        return getMediumTypeface(context);
    }

    public float getButtonTextSize() {
        return getMediumTextSize();
    }

    public int getDefaultSpacing(Context context) {
        // Resource dimensions are read in pixels as floats and rounded to the nearest whole pixel.
        return Math.round(context.getResources().getDimension(R.dimen.theme_default_spacing));
    }

    public int getDefaultPadding(Context context) {
        return Math.round(context.getResources().getDimension(R.dimen.theme_default_padding));
    }

    public int getNavigationColor(Context context) {
        return Color.WHITE;
    }

    public int getTintColor(Context context) {
        // Default source for most accent colors. See getToolbarColor for the full chain.
        return getThemeColor(context);
    }

    public int getSurfaceColor() {
        return getBackgroundColor();
    }

    // Surface color at 70% opacity
    public int getOverlayColor() {
        // For example, with the default white surface the result is white with about 70% alpha.
        // Any alpha already in the surface color is ignored, and only its red, green and blue
        // channels are reused.
        return Color.argb(Math.round(0.7f * 255), Color.red(getSurfaceColor()), Color.green(getSurfaceColor()), Color.blue(getSurfaceColor()));
    }

    public String getKioskTitle(Context context) {
        return context.getString(R.string.ks_kiosk_title);
    }

    public String getHeaderUrl() {
        return null;
    }

    public String getFallbackUrl() {
        // Falls back to the header URL, so with the defaults both are null.
        return getHeaderUrl();
    }

    public String getHeaderLink() {
        return null;
    }

    public int getMaxConcurrentDownloads() {
        return 30;
    }

    public int getLoginMode() {
        return 0;
    }

    public boolean isSignInRequired() {
        // Login modes 1 and 2 require sign-in, while mode 0 (the default) and any other value do
        // not.
        return getLoginMode() == 1 || getLoginMode() == 2;
    }

    public long getSyncIntervalMillis() {
        // 5 × 60 × 1000 = 300000 ms, which is five minutes. The product is computed as an int and
        // widened to long.
        return 5 * 60 * 1000;
    }

    public boolean isAutoRefreshEnabled() {
        return true;
    }

    public boolean canDownloadIssues() {
        return true;
    }

    public boolean canDownloadIssue(KCIssue issue) {
        // The per-issue check ignores the issue and defers to the global switch. Overriding
        // canDownloadIssues therefore affects every issue unless this method is overridden too.
        return canDownloadIssues();
    }

    public boolean isPreviewAllowed() {
        return false;
    }

    public boolean canAccessIssues() {
        return true;
    }

    public boolean canAccessIssue(KCIssue issue) {
        // Like canDownloadIssue, this ignores the issue and forwards to the global access switch.
        return canAccessIssues();
    }

    public boolean isIssueDetailEnabled() {
        return true;
    }

    public boolean isIssueShareEnabled() {
        return true;
    }

    public boolean isCoverShadowEnabled() {
        return true;
    }

    public int getCoverShadowColor() {
        // Black at alpha 0x44 (68 of 255, about 27% opacity). The cover overlay and issue overlay
        // colors reuse it.
        return 0x44000000;
    }

    public boolean isStoreEnabled() {
        return true;
    }

    public boolean isPurchaseEnabled() {
        return true;
    }

    public boolean isSubscriptionOnly() {
        return false;
    }

    public String getGoogleAccountName() {
        return null;
    }

    public boolean isGoogleLoginEnabled() {
        return false;
    }

    public String getAuthenticationUrl() {
        return "evdarix://member/authenticate";
    }

    public void handleAuthRedirect(BaseKioskActivity activity, LoginHandler handler, String value) {
    }

    public boolean isGoogleAccountMissing() {
        // True exactly when getGoogleAccountName returns null, which is the case with the
        // defaults.
        return getGoogleAccountName() == null;
    }

    public boolean isArticleMailSharingEnabled() {
        return isArticleSharingEnabled();
    }

    public String getRegisterUrl() {
        return null;
    }

    public boolean isMemberLoggedIn() {
        // Login state comes only from getMemberProvider. A subclass that returns a provider name
        // makes every isMemberLoggedIn branch, such as the drawer's account entries and the login
        // tutorial page, treat the user as logged in.
        return getMemberProvider() != null;
    }

    public String getMemberProvider() {
        return null;
    }

    public Map<String, String> getMemberProperties() {
        return null;
    }

    public String getMemberInfoValue(String key) {
        // Reads the key from the info of the main authenticated member through JsonPaths. It
        // returns null when no such member exists, without reading any info.
        KCMember member = KCMember.getMainAuthenticatedMember();
        return member != null ? JsonPaths.getString(KCMember.getInfo(member), key) : null;
    }

    public String getForgotPasswordUrl() {
        return null;
    }

    public String getLoginFormTitle(Context context) {
        return context.getString(R.string.ks_account_login_form_title);
    }

    public String getLoginFormText(Context context) {
        return context.getString(R.string.ks_account_login_form_text);
    }

    public String getLoginLoginPlaceholder(Context context) {
        return context.getString(R.string.ks_account_login_form_placeholder_login);
    }

    public String getLoginPasswordPlaceholder(Context context) {
        return context.getString(R.string.ks_account_login_form_placeholder_password);
    }

    public String getLoginHint() {
        return null;
    }

    public boolean isRegisterEnabled() {
        return false;
    }

    public String getSupportEmail() {
        return null;
    }

    public String getSupportPhone() {
        return null;
    }

    public String getSupportLink() {
        return null;
    }

    public String getHelpUrl() {
        return null;
    }

    public String getFooterText() {
        return null;
    }

    public String getLoginFooterText(Context context) {
        return null;
    }

    public String getRegisterFooterText(Context context) {
        return null;
    }

    public String getGuestFooterText(Context context) {
        return null;
    }

    public boolean isLoginFormEnabled() {
        return true;
    }

    public int getLoginTitleColor(Context context) {
        // The login, register and guest forms all share one pattern: title in the theme color and
        // large tier, body text in the small tier. The guest body color goes through
        // getSmallTextColor, while the login and register bodies use getTextColor directly.
        return getThemeColor(context);
    }

    public Typeface getLoginTitleTypeface(Context context) {
        return getLargeTypeface(context);
    }

    public float getLoginTitleTextSize() {
        return getLargeTextSize();
    }

    public int getLoginTextColor() {
        return getTextColor();
    }

    public Typeface getLoginTextTypeface(Context context) {
        return getSmallTypeface(context);
    }

    public float getLoginTextSize(Context context) {
        return getSmallTextSize(context);
    }

    public int getRegisterTitleColor(Context context) {
        return getThemeColor(context);
    }

    public Typeface getRegisterTitleTypeface(Context context) {
        return getLargeTypeface(context);
    }

    public float getRegisterTitleTextSize() {
        return getLargeTextSize();
    }

    public int getRegisterTextColor() {
        return getTextColor();
    }

    public Typeface getRegisterTextTypeface(Context context) {
        return getSmallTypeface(context);
    }

    public float getRegisterTextSize(Context context) {
        return getSmallTextSize(context);
    }

    public int getGuestTitleColor(Context context) {
        return getThemeColor(context);
    }

    public Typeface getGuestTitleTypeface(Context context) {
        return getLargeTypeface(context);
    }

    public float getGuestTitleTextSize() {
        return getLargeTextSize();
    }

    public int getGuestTextColor() {
        return getSmallTextColor();
    }

    public Typeface getGuestTextTypeface(Context context) {
        return getSmallTypeface(context);
    }

    public float getGuestTextSize(Context context) {
        return getSmallTextSize(context);
    }

    public String getSharingSubject() {
        return null;
    }

    public int getArticleBackgroundColor() {
        // -1 is the int form of 0xFFFFFFFF, which is opaque white as an Android color.
        return -1;
    }

    public boolean isArticleViewDefault() {
        return false;
    }

    public String getArticleTitle(KCIssue issue, PdfReader.Article article) {
        // Passes through the article's own title. The subtitle counterpart below returns an empty
        // string.
        return article.title;
    }

    public String getArticleSubtitle(KCIssue issue, PdfReader.Article article) {
        return "";
    }

    public String getSharingText(Context context) {
        // A null Locale tells String.format to apply no localization. The output is the
        // interesting-mail string, a blank line, the store URL for this package, and another blank
        // line.
        return String.format((Locale) null, "%s\n\n%s\n\n", context.getString(R.string.ks_sharing_mail_interesting),
                IssueUiUtils.getPlayStoreUrl(context.getPackageName()));
    }

    public int getArticleSummaryColor() {
        return getMediumTextColor();
    }

    public float getArticleSummaryTextSize() {
        return getMediumTextSize();
    }

    public Typeface getArticleSummaryTypeface(Context context) {
        return getSmallTypeface(context);
    }

    public int getArticleTitleColor(Context context) {
        return getThemeColor(context);
    }

    public float getArticleTitleTextSize() {
        return getLargeTextSize();
    }

    public Typeface getArticleTitleTypeface(Context context) {
        return getLargeTypeface(context);
    }

    public boolean isStoreButtonEnabled() {
        return isStoreEnabled();
    }

    public boolean isTwoPageModeEnabled() {
        return false;
    }

    public boolean isRegisterGuestEnabled() {
        return false;
    }

    public boolean isLoginButtonDisabled() {
        return false;
    }

    public int getCoverWidth(Context context) {
        // Converts 220 dp on tablets or 160 dp on phones to pixels. For example, a phone with
        // density 2.0 gives 320 px. Cover height, row width and issue list height all derive from
        // this value.
        return IssueUiUtils.isTablet(context) ? Math.round(220.0F * context.getResources().getDisplayMetrics().density)
                : Math.round(160.0F * context.getResources().getDisplayMetrics().density);
    }

    public int getCoverHeight(Context context) {
        // Keeps a 2:3 cover ratio. For example, a 320 px width gives a height of Math.round(480.0)
        // = 480 px.
        return Math.round(getCoverWidth(context) * 1.5F);
    }

    /**
     * Returns a download-state label for owned issues that are in progress, otherwise the issue
     * date. For example, an owned issue whose default release is DOWNLOADING yields the
     * downloading string, and an unowned dated issue yields its formatted date.
     */
    public String getIssueStatusText(BaseKioskActivity activity, KCIssue issue) {
        KioskCore pm = activity.getPurchaseManager();
        String statusText = null;
        KCIssueRelease defaultRelease = KCIssue.getDefaultRelease(pm, issue);
        // Without a default release no state is checked, and the result falls through to the date.
        if (defaultRelease != null) {
            KCIssue.Status issueStatus = KCIssue.getStatus(issue);
            KCIssueRelease.Status releaseStatus = KCIssueRelease.getStatus(defaultRelease);
            // Only OWNED issues show a state label. Every other issue status leaves statusText
            // null.
            switch (issueStatus) {
                case OWNED:
                    switch (releaseStatus) {
                        case PAUSED:
                            statusText = activity.getString(R.string.ks_core_issue_status_paused);
                            break;
                        case QUEUED:
                            statusText = activity.getString(R.string.ks_core_issue_status_waiting);
                            break;
                        case DOWNLOADING:
                            statusText = activity.getString(R.string.ks_core_issue_status_downloading);
                            break;
                        case INSTALLING:
                            statusText = activity.getString(R.string.ks_core_issue_status_installing);
                            break;
                        // Release states other than these four, for an owned issue, also leave
                        // statusText null so the date is shown.
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // When no label was chosen, the date is formatted with formatDefault. An issue with
        // neither a label nor a date yields null.
        return statusText == null && issue.getDate() != null ? DateFormats.getInstance().formatDefault(issue.getDate()) : statusText;
    }

    public int getIssueDetailWidth(Context context) {
        // 500 dp on tablets or 350 dp on phones, converted to pixels. For example, 350 × 3.0
        // density gives 1050 px.
        return Math.round((IssueUiUtils.isTablet(context) ? 500 : 350) * context.getResources().getDisplayMetrics().density);
    }

    public int getIssueRowWidth(Context context) {
        // Three cover widths. For example, a 320 px cover gives a 960 px row.
        return getCoverWidth(context) * 3;
    }

    public String getTitleName(KCTitle title) {
        return title.getName();
    }

    public int getIssueTitleColor() {
        return Color.WHITE;
    }

    public Typeface getBoldTypeface() {
        return Typeface.defaultFromStyle(Typeface.BOLD);
    }

    public float getIssueTitleSize(Context context) {
        return IssueUiUtils.isTablet(context) ? 28f : 26f;
    }

    public String formatIssueDate(KCIssue issue) {
        // Uses the full date format, unlike getIssueStatusText, which uses the default format. It
        // returns an empty string rather than null when there is no date.
        return issue.getDate() != null ? DateFormats.getInstance().formatFull(issue.getDate()) : "";
    }

    public int getIssueDateColor() {
        // White at alpha 0xdd (221 of 255). getShadowColor returns this same value.
        return 0xddffffff;
    }

    public Typeface getIssueDateTypeface(Context context) {
        return getMediumTypeface(context);
    }

    public float getIssueDateTextSize() {
        return getMediumTextSize();
    }

    public int getIssueTextShadowColor() {
        return 0x44000000;
    }

    public boolean isCategoryHeaderEnabled() {
        return true;
    }

    public int getCategoryHeight(Context context) {
        return Math.round(context.getResources().getDimension(R.dimen.fragment_catalog_category_height));
    }

    public int getCategoryCellWidth(Context context) {
        return Math.round(context.getResources().getDimension(R.dimen.fragment_catalog_category_cell_width));
    }

    public int getCategoryRowColor(int row, KCCategory category) {
        // The category argument is unused by default. Row 0 is white, row 1 is 0xffeeeeee, row 2
        // is white again, and so on. Negative odd rows give -1 from %, so they also take the odd
        // color.
        return row % 2 == 0 ? getEvenRowColor() : getOddRowColor();
    }

    public View createCategoryFooter(KCCategory category) {
        return null;
    }

    public int getEvenRowColor() {
        return Color.WHITE;
    }

    public int getOddRowColor() {
        return 0xffeeeeee;
    }

    public boolean isPopularCategoryEnabled() {
        return false;
    }

    public String getCategoryName(KCCategory category) {
        return category.getName();
    }

    public int getCategoryBackgroundColor(Context context, KCCategory category) {
        return getThemeColor(context);
    }

    public float getCategoryTextSize() {
        return getMediumTextSize();
    }

    public boolean isCategoryCollapsible() {
        return false;
    }

    public View createCarousel(BaseKioskActivity activity) {
        String sourceUrl = getCarouselSourceUrl();
        // With the default null source URL, no database lookup happens and no carousel is created.
        if (sourceUrl != null) {
            // Takes the first stored KCCarousel whose mSourceUrl field equals the source URL. If
            // several rows match, only one of them is used.
            KCCarousel carousel = (KCCarousel) RealmManager.getRealm()
                    .where(KCCarousel.class)
                    .equalTo("mSourceUrl", sourceUrl)
                    .findFirst();
            // A carousel with no slides or a null slide list yields null, so callers treat it the
            // same as no carousel.
            if (carousel != null && carousel.getSlides() != null && carousel.getSlides().size() > 0) {
                return new CarouselView(activity, carousel);
            }
        }
        return null;
    }

    public int getCarouselHeight(Context context) {
        // Phones always get 190 dp. Tablets get 350 dp in login mode 1 and 250 dp otherwise. For
        // example, a phone with density 3.0 gives Math.round(570.0) = 570 px.
        float phoneHeight = 190.0F;
        if (getCarouselSourceUrl() != null) {
            if (getLoginMode() == 1) {
                return Math.round((IssueUiUtils.isTablet(context) ? 350.0F : phoneHeight) * context.getResources().getDisplayMetrics().density);
            } else {
                return Math.round((IssueUiUtils.isTablet(context) ? 250.0F : phoneHeight) * context.getResources().getDisplayMetrics().density);
            }
        } else {
            // Without a source URL the height is WRAP_CONTENT (the constant -2), so callers must
            // accept a layout constant here as well as pixel sizes.
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    public View getCategoryCarouselView(BaseKioskActivity activity, KCCategory category) {
        // Same lookup as createCarousel, but the source URL comes from getCategorySourceUrl for
        // the given category. The default returns null, so no category shows a carousel.
        String sourceUrl = getCategorySourceUrl(category);
        if (sourceUrl != null) {
            KCCarousel carousel = (KCCarousel) RealmManager.getRealm()
                    .where(KCCarousel.class)
                    .equalTo("mSourceUrl", sourceUrl)
                    .findFirst();
            if (carousel != null && carousel.getSlides() != null && carousel.getSlides().size() > 0) {
                return new CarouselView(activity, carousel);
            }
        }
        return null;
    }

    public int getCategoryCarouselHeight(Context context, KCCategory category) {
        // Same sizing as getCarouselHeight, keyed on the category's source URL instead of the
        // global one.
        float phoneHeight = 190.0F;
        if (getCategorySourceUrl(category) != null) {
            if (getLoginMode() == 1) {
                return Math.round((IssueUiUtils.isTablet(context) ? 350.0F : phoneHeight) * context.getResources().getDisplayMetrics().density);
            } else {
                return Math.round((IssueUiUtils.isTablet(context) ? 250.0F : phoneHeight) * context.getResources().getDisplayMetrics().density);
            }
        } else {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    public String getCarouselSourceUrl() {
        return null;
    }

    public String getCategorySourceUrl(KCCategory category) {
        return null;
    }

    public String getFirstSourceUrl() {
        return null;
    }

    public String getNewsUrl() {
        return null;
    }

    public String getTermsLink() {
        return null;
    }

    public String getPrivacyUrl() {
        return null;
    }

    public boolean isTutorialEnabled() {
        return false;
    }

    public int getTutorialBackgroundColor(Context context) {
        return getThemeColor(context);
    }

    public int getTutorialTextColor() {
        // -1 is opaque white as an ARGB int.
        return -1;
    }

    public boolean hasExtraTutorialPage() {
        return true;
    }

    public List<View> createTutorialViews(BaseKioskActivity activity) {
        // The initial capacity matches the final size: 4 fixed pages, plus 1 for the article page,
        // plus 1 for the login page. With the defaults (extra page on, not logged in), the list
        // has 5 pages.
        List<View> views = new ArrayList<>((isMemberLoggedIn() ? 1 : 0) + 4 + (hasExtraTutorialPage() ? 1 : 0));
        views.add(new WelcomeTutorialView(activity));
        views.add(new KioskTutorialView(activity));
        views.add(new LibraryTutorialView(activity));
        views.add(new ReaderPdfTutorialView(activity));
        // Page order is welcome, kiosk, library and PDF reader, then the optional article page,
        // then the optional login page.
        if (hasExtraTutorialPage()) {
            views.add(new ReaderArticleTutorialView(activity));
        }
        // The login page is added only when isMemberLoggedIn is true, so with the defaults it is
        // absent.
        if (isMemberLoggedIn()) {
            views.add(new LoginTutorialView(activity));
        }
        return views;
    }

    public List<View> createTitleViews(BaseKioskActivity activity) {
        List<View> views = new ArrayList<>(1);
        // Always a list with exactly one reader page.
        views.add(new TutorialReaderPdfView(activity));
        return views;
    }

    public String getTitleDescriptionUrl() {
        return null;
    }

    public String getReleaseStatusText(KCIssueRelease release) {
        return null;
    }

    public String getTermsUrl() {
        return "";
    }

    public boolean isFilterEnabled() {
        return true;
    }

    public boolean isMenuRestoreEnabled() {
        return false;
    }

    public boolean isKioskEnabled() {
        return true;
    }

    public boolean isLoginRequiredForDownload() {
        return false;
    }

    public boolean isAutoSyncOnStart() {
        return false;
    }

    public int getColumnCount() {
        return 3;
    }

    public boolean isAddInsEnabled() {
        return true;
    }

    public String getAddInsActionText(Context context, KCIssue issue) {
        return context.getString(R.string.ks_kiosk_front_issue_view_detail_action_addins);
    }

    public boolean isPlayEnabled() {
        return false;
    }

    public String getEmptyMessage() {
        return "";
    }

    // review
    public Typeface getIssueTitleFont(Context context) {
        // This overload takes a Context and resolves to the default typeface. Passing a
        // BaseKioskActivity instead selects the more specific overload near the end of the class,
        // which returns the medium typeface, so which one runs depends on the static argument
        // type.
        return getTitleTypeface(context);
    }

    // library, search and settings

    public boolean isAnyCategoryEnabled() {
        return true;
    }

    public boolean isPageCurlEnabled() {
        return true;
    }

    public boolean isTitleSearchEnabled() {
        return true;
    }

    public boolean isArticleSearchEnabled() {
        return true;
    }

    public int getMaxSuggestionCount() {
        return 5;
    }

    public boolean isSearchVisible() {
        return true;
    }

    public boolean isInCatalogFilterEnabled() {
        return true;
    }

    public boolean hasHelpEntry() {
        return false;
    }

    public int getSubtitleColor() {
        return getHeadingColor();
    }

    public Typeface getSectionTypeface(BaseKioskActivity activity) {
        // The activity is passed on as a Context, so section titles share the heading typeface,
        // which is the small tier by default.
        return getHeadingTypeface(activity);
    }

    public int getSectionColor() {
        return getBodyTextColor();
    }

    public Typeface getMenuTypeface(BaseKioskActivity activity) {
        return getSmallTypeface(activity);
    }

    public int getTitleColor() {
        return getMediumTextColor();
    }

    public float getTitleTextSize() {
        return getMediumTextSize();
    }

    // account

    /**
     * Where the account page leaves to after a logout. With null the page stays and shows the
     * login form.
     */
    public String getLogoutDestination() {
        return null;
    }

    public boolean isPurchaseRestoreEnabled() {
        return isPurchaseEnabled();
    }

    public boolean isConsumableEnabled() {
        return true;
    }

    public String getSharingFooter() {
        return null;
    }

    public String getPrivacyPolicyText() {
        return null;
    }

    public String getTermsOfUseUrl() {
        return null;
    }

    public String getHelpTitle(Context context) {
        return context.getString(R.string.ks_account_login_help_title);
    }

    public String getHelpText(Context context) {
        return context.getString(R.string.ks_account_login_help_text);
    }

    public boolean isHelpButtonEnabled() {
        return true;
    }

    public String getHelpButtonText(Context context) {
        return context.getString(R.string.ks_account_login_help_button_text);
    }

    public boolean isContactButtonEnabled() {
        return true;
    }

    // kiosk

    public SparseArray<ViewDescriptor<? extends View>> getCatalogViewDescriptors(Context context) {
        // Returns the row factories unchanged. Overriding either method changes only what reaches
        // its own callers.
        return getRowFactories(context);
    }

    public SparseArray<ViewDescriptor<? extends View>> getCategoryViewDescriptors(BaseKioskActivity activity) {
        return getCellFactories(activity);
    }

    public View createMemberBanner(BaseKioskActivity activity) {
        // The member banner is the carousel by default, so it is null unless a carousel source URL
        // is set and a matching carousel has slides.
        return createCarousel(activity);
    }

    public boolean isMemberBannerHiddenWhenAuthenticated() {
        return false;
    }

    public boolean isCarouselHiddenForMembers() {
        return false;
    }

    public boolean isGuestLoginEnabled() {
        // Follows isGuestAllowed, which is off by default.
        return isGuestAllowed();
    }

    public boolean isOfflineSnackbarEnabled() {
        return true;
    }

    public boolean isTitleTabsHidden() {
        return false;
    }

    public boolean isCategoryEnabled() {
        return true;
    }

    public boolean isCategoryTopPaddingEnabled() {
        return false;
    }

    public int getCategoryTopPadding(Context context) {
        // Default padding from resources, used only when isCategoryTopPaddingEnabled returns true,
        // which it does not by default.
        return getDefaultPadding(context);
    }

    public String getCategoryTitle(KCCategory category) {
        return getCategoryName(category);
    }

    public int getCatalogBackgroundColor() {
        return getBackgroundColor();
    }

    public int getTitleItemWidth(Context context) {
        return getCategoryCellWidth(context);
    }

    public int getIssueListHeight(BaseKioskActivity activity) {
        // The issue list is exactly one cover tall. For example, 480 px on a phone with density
        // 2.0.
        return getCoverHeight(activity);
    }

    public int getProgressColor(Context context) {
        return getTintColor(context);
    }

    public int getAccentTintColor(Context context) {
        return getTintColor(context);
    }

    public int getHighlightColor() {
        return getButtonTextColor();
    }

    public int getTabBackgroundColor(Context context) {
        return getToolbarColor(context);
    }

    public int getTabIndicatorColor() {
        return getToolbarTextColor();
    }

    public int getTabTextColor() {
        return getToolbarTextColor();
    }

    public float getLinkTextSize() {
        return getButtonTextSize();
    }

    public Typeface getLinkTypeface(BaseKioskActivity activity) {
        return getButtonTypeface(activity);
    }

    public Typeface getTypeface(Context context) {
        return getDefaultTypeface(context);
    }

    public Typeface getTitleTypeface() {
        // The no-argument version returns the bold typeface, while getTitleTypeface(Context)
        // returns the default typeface. The two overloads are therefore styled differently.
        return getBoldTypeface();
    }

    public Typeface getSecondaryTypeface(Context context) {
        return getSmallTypeface(context);
    }

    public int getCaptionColor() {
        return getSmallTextColor();
    }

    public float getCaptionTextSize() {
        return 12f;
    }

    public int getDividerColor() {
        // Dividers reuse the odd row color, 0xffeeeeee by default.
        return getOddRowColor();
    }

    public int getSectionHeaderColor() {
        return getHeadingColor();
    }

    public float getSectionHeaderSize() {
        return getHeaderTextSize();
    }

    public Typeface getSectionHeaderFont(BaseKioskActivity activity) {
        return getHeadingTypeface(activity);
    }

    public int getSectionHeaderTint(Context context) {
        return getTintColor(context);
    }

    public float getSectionFooterSize() {
        return 12f;
    }

    public Typeface getSectionFooterFont(Context context) {
        return getSmallTypeface(context);
    }

    public int getShadowColor() {
        return getIssueDateColor();
    }

    public float getIssueTitleSize() {
        // The no-argument overload returns the medium size (18 by default), while
        // getIssueTitleSize(Context) returns 26 or 28. Callers get different sizes depending on
        // which overload they call.
        return getIssueDateTextSize();
    }

    public Typeface getIssueTitleFont(BaseKioskActivity activity) {
        // With a BaseKioskActivity argument this overload is chosen over the Context one and
        // returns the medium typeface.
        return getIssueDateTypeface(activity);
    }

    public int getPlaceholderColor() {
        return getIssueTitleColor();
    }

    public float getDrawerWidth(BaseKioskActivity activity) {
        // The activity binds to the Context overload of getIssueTitleSize, so the default is 28 on
        // tablets and 26 on phones.
        return getIssueTitleSize(activity);
    }

    public boolean isIssueCoverEnabled() {
        // Cover display and cover background both follow isCoverShadowEnabled, so turning shadows
        // off also turns these two off unless they are overridden.
        return isCoverShadowEnabled();
    }

    public boolean isCoverBackgroundEnabled() {
        return isCoverShadowEnabled();
    }

    public int getCoverBackgroundColor() {
        return Color.BLACK;
    }

    public int getCoverOverlayColor() {
        return getCoverShadowColor();
    }

    public int getIssueOverlayColor() {
        return getCoverShadowColor();
    }

    public String getAddinsTitle(Context context, KCIssue issue) {
        // Returns the same string as getAddInsActionText for the issue.
        return getAddInsActionText(context, issue);
    }

    public boolean isIssueFavoriteEnabled() {
        return false;
    }

    public void releaseView(android.widget.FrameLayout container, BaseKioskActivity activity) {
    }

    // shell
    public String getDefaultTitle() {
        return null;
    }

    public String getMemberId() {
        return null;
    }

    public String getSharingTitle(Context context) {
        return null;
    }

    public String getSharingBody(Context context) {
        return null;
    }

    public int getDefaultCategoryColor() {
        return 500;
    }

    public boolean isDownloadPaused() {
        return false;
    }

    public boolean isOfflineModeEnabled() {
        return false;
    }

    public boolean isLocalContentOnly() {
        return false;
    }

    public boolean isSocialLoginEnabled() {
        return false;
    }

    public int getSecondaryTextColor() {
        return getTextColor();
    }

    public boolean isMultiTitle() {
        return false;
    }

    public String getOjdId(KCIssueRelease release) {
        return null;
    }

    public String getOjdUrlFormat() {
        return null;
    }

    public String getServerUrl() {
        return null;
    }

    public boolean isLoggingEnabled() {
        return false;
    }

    public String getStoreType() {
        return null;
    }

    public boolean isAnalyticsEnabled() {
        return true;
    }

    public String getLocale() {
        return null;
    }

    public boolean isSubscriptionsEnabled() {
        return true;
    }

    public boolean isGoogleAccountRequired() {
        return false;
    }

    public boolean usesExternalStorage() {
        return false;
    }
}
