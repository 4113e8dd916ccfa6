/*
 * Holds the single Realm configuration for the library and opens Realm instances from it, along
 * with checks used to decide whether syncing may run now. The configuration names the database
 * file, sets schema version 4 and attaches KCRealmMigration, so opening an older file runs the
 * migration steps up to that version. hasRunningOperations reports whether an issue release
 * download or install task currently exists.
 */
package com.evdarix.lib.mlkc.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.module.KCRealmModule;
import com.evdarix.lib.mlkc.operations.InstallIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.IssueReleaseDownloadOperation;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmMigrationNeededException;

public final class RealmManager {
	private static final RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
			.name("mlkc.realm")
			.schemaVersion(4)
			.modules(new KCRealmModule())
			.migration(new KCRealmMigration())
			.build();

	public static boolean shouldSync(KioskCore KCCtx) {
		// Sync needs an active connection and offline mode off; when Wi-Fi-only sync is set the
		// active network must also be Wi-Fi, while with it unset mobile data is enough.
		return isNetworkAvailable(KCCtx.getContext()) && !KCCtx.getSettings().isOfflineMode() && (!KCCtx.getSettings().isWifiOnlySync() || isWifiConnected(KCCtx.getContext()));
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}

		return false;
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		}

		return false;
	}

	public static boolean hasRunningOperations() {
		IssueReleaseDownloadOperation downloadTask = IssueReleaseDownloadOperation.findTask(IssueReleaseDownloadOperation.class);
		if (downloadTask != null) {
			return true;
		}

		InstallIssueReleaseOperation installTask = InstallIssueReleaseOperation.findTask(InstallIssueReleaseOperation.class);

		return installTask != null;
	}

	public static RealmConfiguration getRealmConfiguration() {
		return realmConfiguration;
	}

	public static Realm getRealm() {
		Realm realm;
		try {
			realm = Realm.getInstance(realmConfiguration);
		} catch (RealmMigrationNeededException e) {
			// If opening still demands a migration, the database file is deleted and recreated
			// empty, so all stored objects are lost instead of the open failing.
			Realm.deleteRealm(realmConfiguration);
			realm = Realm.getInstance(realmConfiguration);
		}

		return realm;
	}
}
