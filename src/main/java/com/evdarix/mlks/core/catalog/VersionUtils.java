/*
 * Chooses a title's current catalog version and the titles to download automatically.
 * findCurrentVersion tries the version mid saved in default shared preferences first. If that
 * fails it uses the title's main version, and then the title's lowest-positioned version.
 * getAutoDownloadTitles reads boolean settings through SettingUtils. In multi-title kiosks it
 * returns every in-catalog title with its own flag set. Otherwise it returns the first in-catalog
 * title when a single global flag is set.
 */
package com.evdarix.mlks.core.catalog;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.drawer.KioskConfig;

import io.realm.Realm;
import io.realm.OrderedRealmCollection;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class VersionUtils {

    /**
     * Returns the version saved in preferences for the title if it is still in the catalog,
     * else the main version, else the first catalog version by position.
     */
    public static KCVersion findCurrentVersion(Context context, KCTitle kioskTitle) {
        // The preference key is "version_" followed by the title's mid, so a title with mid "abc"
        // reads "version_abc".
        String version = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("version_" + kioskTitle.getMid(), null);

        Realm realm = RealmManager.getRealm();

        KCVersion currentVersion = null;

        if (version != null) {
            // This lookup matches only the saved mid and the in-catalog flag, so a saved version
            // that has left the catalog falls through to the defaults below.
            currentVersion = realm.where(KCVersion.class)
                    .equalTo("mid", version)
                    .equalTo("inCatalog", true)
                    .findFirst();

            if (currentVersion != null) {
                return currentVersion;
            }
        }

        currentVersion = realm.where(KCVersion.class)
                .equalTo("parentTitle.objectId", kioskTitle.getObjectId())
                .equalTo("inCatalog", true)
                .equalTo("isMainVersion", true)
                .findFirst();

        if (currentVersion == null) {
            // Last fallback: the title's in-catalog version with the lowest position. If the title
            // has none, the method returns null.
            RealmResults<KCVersion> versionResult = realm.where(KCVersion.class)
                    .equalTo("parentTitle.objectId", kioskTitle.getObjectId())
                    .equalTo("inCatalog", true)
                    .findAllSorted("position");

            if (!versionResult.isEmpty()) {
                currentVersion = versionResult.first();
            }
        }

        return currentVersion;
    }

    public static List<KCTitle> getAutoDownloadTitles(KioskCore kioskCore, KioskConfig kioskConfig) {
        if (kioskConfig.isMultiTitle()) {
            OrderedRealmCollection<KCTitle> inCatalog = RealmManager.getRealm()
                    .where(KCTitle.class)
                    .equalTo("inCatalog", true)
                    .findAll();

            List<KCTitle> searchResults = new ArrayList<>();

            for (KCTitle title : inCatalog) {
                // The key is "auto_download_title_" plus the title's mid, for example
                // "auto_download_title_abc". A title is included only when that setting reads
                // true; a missing setting counts as false.
                if (SettingUtils.getBooleanSetting(kioskCore, String.format((Locale) null, "%s%s", "auto_download_title_", title.getMid()), false)) {
                    searchResults.add(title);
                }
            }

            return searchResults;
        } else if (SettingUtils.getBooleanSetting(kioskCore, "AUTO_DOWNLOAD_TITLE", false)) {
            RealmResults<KCTitle> titles = RealmManager.getRealm()
                    .where(KCTitle.class)
                    .equalTo("inCatalog", true)
                    .findAll()
                    .sort("position");
            // Only the lowest-positioned in-catalog title is returned, and an empty catalog yields
            // an empty list.
            return titles.isEmpty() ? Collections.<KCTitle>emptyList() : Collections.singletonList(titles.first());
        } else {
            return Collections.emptyList();
        }
    }
}
