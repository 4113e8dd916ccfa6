/*
 * Brand settings layered on BrandConfig: help texts, an extra drawer entry, a replaced tutorial
 * page, category display values and a handler for custom issue links. handleCustomUri parses a
 * date from the link and searches Realm for the issue with that date that belongs to the current
 * version of the first title. If it finds one, it pushes an IssueFragment and reports the link as
 * handled.
 */
package com.evdarix.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.evdarix.app.application.BrandConfig;
import com.evdarix.app.tutorial.KioskBadgeStep;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.util.MenuEntry;
import com.evdarix.mlks.core.catalog.VersionUtils;
import com.evdarix.mlks.module.kiosk.issue.IssueFragment;
import com.evdarix.app.R;

import io.realm.Realm;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppSettings extends BrandConfig {

    @Override
    public String getHelpTitle(Context context) {
        return context.getString(R.string.external_account_title);
    }

    @Override
    public String getHelpText(Context context) {
        return context.getString(R.string.external_account_message);
    }

    @Override
    public String getHelpButtonText(Context context) {
        return context.getString(R.string.external_account_button_text);
    }

    @Override
    public boolean hasHelpEntry() {
        return true;
    }

    @Override
    public String getHeaderTitle(Context context) {
        return context.getString(R.string.about_text);
    }

    @Override
    public List<MenuEntry> getDrawerItems(final BaseKioskActivity activity) {
        // The entry is appended to the list the superclass returns, so that list must be mutable.
        // Tapping it opens the subscription link from resources in whichever app handles
        // ACTION_VIEW.
        List<MenuEntry> items = super.getDrawerItems(activity);
        items.add(new MenuEntry(activity.getString(R.string.menu_button_subscription), android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.ic_visibility_black_24dp), new Runnable() {
            @Override
            public final void run() {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.menu_button_subcription_link))));
            }
        }));

        return items;
    }

    @Override
    public int getDefaultCategoryColor() {
        return 500;
    }

    @Override
    public boolean isCategoryHeaderEnabled() {
        return false;
    }

    @Override
    public boolean isAnyCategoryEnabled() {
        return false;
    }

    @Override
    public List<View> createTutorialViews(final BaseKioskActivity activity) {
        List<View> views = super.createTutorialViews(activity);
        // Swaps the second tutorial page for KioskBadgeStep. If the superclass returns fewer than
        // two views, remove(1) throws IndexOutOfBoundsException.
        views.remove(1);
        views.add(1, new KioskBadgeStep(activity));

        return views;
    }

    @Override
    public boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public boolean handleCustomUri(BaseKioskActivity activity, URI uri) {
        // Only links whose host is "custom" and whose path starts with "/issue/" followed by a
        // yyyy-MM-dd date are handled; every other link returns false.
        if (uri.getHost().equals("custom") && uri.getPath().startsWith("/issue/")) {
            // Strips the seven-character prefix. DateFormat.parse(String) reads from the start, so
            // text after the date is ignored, while an unparsable string lands in the catch block.
            String dateStr = uri.getPath().substring("/issue/".length());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try  {
                Date date = format.parse(dateStr);
                Realm realm = RealmManager.getRealm();

                // Only the first title in Realm is considered. Without a title, or without a
                // current version for it, no issue is searched.
                KCTitle title = realm.where(KCTitle.class).findFirst();
                if (title != null) {
                    KCVersion version = VersionUtils.findCurrentVersion(activity.getApplicationContext(), title);
                    if (version != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        // Calendar months are zero-based, so one is added: a date in March queries
                        // month 3. The issue must also belong to the current version.
                        KCIssue issue = realm.where(KCIssue.class)
                                .equalTo("year", calendar.get(Calendar.YEAR))
                                .equalTo("month", calendar.get(Calendar.MONTH) + 1)
                                .equalTo("day", calendar.get(Calendar.DAY_OF_MONTH))
                                .equalTo("parentVersion.objectId", version.getObjectId())
                                .findFirst();
                        // The Realm is closed before the fragment is pushed, and true tells the
                        // caller the link was handled.
                        if (issue != null) {
                            realm.close();
                            activity.pushFragment(IssueFragment.newInstance(issue));
                            return true;
                        }
                    }
                }
                // Closes the Realm on each path that found no issue. A ParseException is thrown
                // before the Realm is opened, so there is nothing to close then.
                realm.close();
            } catch (ParseException e) {
                // Nothing to do.
            }
        }
        return false;
    }

    @Override
    public int getCategoryCarouselHeight(Context context, KCCategory category) {
        // Converts 160 dp on tablets or 100 dp elsewhere to pixels. At density 2.0 a phone gets
        // 200 px; at 1.5 a tablet gets 240 px.
        int height = IssueUiUtils.isTablet(context) ? 160 : 100;
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
