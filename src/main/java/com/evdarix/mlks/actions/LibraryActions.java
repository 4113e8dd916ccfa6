/*
 * Static helpers that a BaseKioskActivity calls for member, issue and support actions. login
 * stores or updates the member in Realm on the kiosk core's background looper, then authenticates
 * it. Logout asks for confirmation while operations are running, and on yes removes the content of
 * busy or downloaded releases before logging out. requestDownload starts the default release only
 * for owned issues. openIssueRelease redirects add-ins, restricts offline use and may offer a
 * consumable before requesting content. The remaining methods delegate directly to the library
 * model classes.
 */
package com.evdarix.mlks.actions;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.MlkcClient;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.operations.LogoutMemberOperation;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.consumable.Consumables;
import com.evdarix.lib.mlkc.utilities.data.EmailHelper;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.catalog.SettingUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;

import java.util.List;
import java.util.Locale;

/**
 * The Disposable returned by subscribe in login is not kept; this annotation silences the warning
 * about ignoring it.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public final class LibraryActions {

    private static final String logTag = LibraryActions.class.getSimpleName();

    // region Authentication

    public static void login(
            @NonNull BaseKioskActivity activity,
            @Nullable final String login,
            @Nullable final String password) {
        // Rejected when the login is null or empty, or the password is null. An empty password is
        // refused only when isLoginFormEnabled is true; otherwise "" is accepted.
        if (login == null
                || login.equals("")
                || (password == null || (password.equals("") && activity.getKioskConfig().isLoginFormEnabled()))) {
            // Reached, for example, for login "" or password null; login "a" with password ""
            // passes only when the login form is disabled.
            activity.showAlert(
                    activity.getString(R.string.ks_core_popup_error_title),
                    activity.getString(R.string.ks_core_popup_fail_authentication_text));
        } else {
            final KioskCore kioskCore = activity.getMlkc().getKioskCore();
            // The connectivity check runs on the calling thread, before any work is posted, so the
            // alert below can be shown right away.
            boolean isOnlineAvailable = IssueUiUtils.isOnlineAvailable(activity);
            if (isOnlineAvailable) {
                // A single dummy item is emitted and observed on the looper of the kiosk core's
                // background handler, so the Realm writes and the authentication run there, not on
                // the UI thread.
                Flowable.just(new Object())
                        .observeOn(AndroidSchedulers.from(kioskCore.getBackgroundHandler().getLooper()))
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) throws Exception {
                                Realm realm = RealmManager.getRealm();
                                // The transaction is opened before the lookup, so both creating a
                                // member and setting its password happen inside the same write.
                                realm.beginTransaction();

                                // The first stored member with the same login is reused, so
                                // logging in again updates that member rather than adding a
                                // duplicate.
                                KCMember member = RealmManager.getRealm()
                                        .where(KCMember.class)
                                        .equalTo("login", login)
                                        .findFirst();
                                if (member == null) {
                                    member = RealmHelper.createObject(realm, KCMember.class);
                                    member.setLogin(login);
                                }

                                // The password is set on both new and existing members, and the
                                // member is made the main one inside the same transaction.
                                KCMember.setPassword(member, password);
                                KCMember.useAsMainMember(kioskCore, member);

                                realm.commitTransaction();

                                // Authentication starts only after the commit, so it works on the
                                // member as written.
                                KCMember.authenticate(kioskCore, member);
                            }
                        });
            } else {
                // Offline attempts show this alert and never touch Realm.
                activity.showAlert("Error", "No network connection");
            }
        }
    }

    public static void logout(@NonNull BaseKioskActivity activity) {
        // Same flow as logoutAndCancelDownloads, with no callback to notify.
        logoutAndCancelDownloads(activity, null);
    }

    public static void logoutAndCancelDownloads(
            @NonNull final BaseKioskActivity activity,
            @Nullable final Task.Callback<LogoutMemberOperation,
            LogoutMemberOperation.LogoutResult> callback) {
        // Without a main authenticated member the method does nothing, and no dialog is shown.
        final KCMember member = KCMember.getMainAuthenticatedMember();

        if (member != null) {
            // While operations are running, logging out waits for the user; the null negative
            // listener only dismisses the dialog, and the member stays logged in.
            if (RealmManager.hasRunningOperations()) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.ks_core_popup_warning_logout_will_cancel_download)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Releases being downloaded or already downloaded get their content removed
                                for (KCIssueRelease issueRelease : RealmManager.getRealm()
                                        .where(KCIssueRelease.class)
                                        .equalTo("rawStatus", KCIssueRelease.Status.DOWNLOADING.toInt())
                                        .or()
                                        .equalTo("rawStatus", KCIssueRelease.Status.PAUSED.toInt())
                                        .or()
                                        .equalTo("rawStatus", KCIssueRelease.Status.QUEUED.toInt())
                                        .or()
                                        .equalTo("rawStatus", KCIssueRelease.Status.INSTALLING.toInt())
                                        .or()
                                        .equalTo("rawStatus", KCIssueRelease.Status.DOWNLOADED.toInt())
                                        .findAll()) {
                                    // Releases whose parent issue is null are skipped. An issue
                                    // with several matching releases has its whole content removed
                                    // once per release.
                                    if (issueRelease.getParentIssue() != null) {
                                        removeIssueContent(activity.getPurchaseManager(), issueRelease.getParentIssue());
                                    }
                                }

                                // Logout runs only after the content of the matching releases has
                                // been removed.
                                KCMember.logout(activity.getPurchaseManager(), member, callback);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            } else {
                // With no running operations, logout proceeds at once and no content is removed.
                KCMember.logout(activity.getPurchaseManager(), member, callback);
            }
        }
    }

    // endregion
    // region Download

    public static void requestDownload(
            @NonNull BaseKioskActivity activity,
            @NonNull final KCIssue issue,
            final boolean isDownloadAfterBuy) {
        // The purchase manager returned by the activity is used as the KioskCore for every call
        // below.
        final KioskCore kioskCore = activity.getPurchaseManager();

        KCIssueRelease defaultRelease = KCIssue.getDefaultRelease(kioskCore, issue);
        // Stays NONE when the issue has no default release; NONE matches neither allowed status
        // below, so no download starts.
        KCIssueRelease.Status downloadStatus = KCIssueRelease.Status.NONE;

        if (defaultRelease != null) {
            downloadStatus = KCIssueRelease.getStatus(defaultRelease);
        }

        // The null locale makes String.format apply no localization to the log line.
        String infoMessage = String.format((Locale) null,
                "Download request for issue named %s with mid: %s (download status %d)",
                issue.getName(), issue.getMid(), downloadStatus.toInt());
        AppLog.info(logTag, infoMessage);

        // When the WIFI_ONLY setting is on and IssueUiUtils.hasNetwork returns false, the request
        // is dropped silently after logging.
        if (SettingUtils.getBooleanSetting(kioskCore,
                "WIFI_ONLY",
                false)
                && !IssueUiUtils.hasNetwork(activity)) {
            return;
        }

        // For example, an owned issue whose release is PAUSED resumes downloading, while
        // DOWNLOADED or NONE starts nothing.
        if (KCIssue.getStatus(issue) == KCIssue.Status.OWNED
                && (downloadStatus == KCIssueRelease.Status.DOWNLOADABLE || downloadStatus == KCIssueRelease.Status.PAUSED)) {
            KCIssueRelease.download(
                    kioskCore,
                    defaultRelease,
                    isDownloadAfterBuy ? new Status(3) : Status.getEmpty());
        }
    }

    // endregion
    // region Issue

    public static void openIssue(
            @NonNull BaseKioskActivity activity,
            @NonNull KCIssue issue,
            @NonNull Status status) {
        // A null version lets KCIssue choose the release to open.
        openIssueRelease(activity, issue, null, status);
    }

    public static void openIssueRelease(
            @NonNull BaseKioskActivity activity,
            @NonNull KCIssue issue,
            @Nullable String version,
            @NonNull Status status) {
        // An add-in whose parent exists but has no right opens the parent instead; the recursion
        // repeats for the parent's own add-in parent.
        if (issue.getIsAddIn() && issue.getAddInParentIssue() != null && !issue.getAddInParentIssue().getHasRight()) {
            openIssueRelease(activity, issue.getAddInParentIssue(), version, status);
        } else {
            MlkcClient mlkc = activity.getMlkc();

            KCIssue.Status issueStatus = KCIssue.getStatus(issue);

            KCIssueRelease releaseToOpenOrInstall = KCIssue.getIssueReleaseToOpenOrInstall(
                    mlkc.getKioskCore(), issue, version);

            KCMember member = KCMember.getMainAuthenticatedMember();
            // This configuration flag decides whether an anonymous user may open an unowned issue
            // that has no release to open.
            boolean isMemberOverlayEnabled = activity.getKioskConfig().isMemberLoggedIn();
            // All four conditions must hold: flag on, nobody logged in, status NONE, and no
            // release found.
            if (isMemberOverlayEnabled
                    && member == null
                    && issueStatus == KCIssue.Status.NONE
                    && releaseToOpenOrInstall == null) {
                IssueUiUtils.showAlert(activity,
                        R.string.ks_core_popup_error_title,
                        R.string.ks_core_popup_issue_cannot_be_downloaded);
            } else if (IssueUiUtils.isOfflineModeEnabled(activity)) {
                // In offline mode only an owned issue can open content; statuses not listed here
                // do nothing.
                switch (issueStatus) {
                    case PURCHASABLE:
                    case PURCHASING:
                    case NONE:
                        Toast.makeText(
                                activity,
                                R.string.ks_popup_warning_offline_mode,
                                Toast.LENGTH_LONG
                        ).show();
                        break;
                    case OWNED:
                        if (releaseToOpenOrInstall != null) {
                            KCIssueRelease.Status downloadStatus = KCIssueRelease.getStatus(releaseToOpenOrInstall);
                            // Offline, only AVAILABLE, DOWNLOADED or INSTALLING releases are
                            // opened, since any other state would need the network; each other
                            // state shows the offline warning.
                            switch (downloadStatus) {
                                case AVAILABLE:
                                case DOWNLOADED:
                                case INSTALLING:
                                    KCIssue.requestContent(mlkc.getKioskCore(), issue, version, status);
                                    break;
                                default:
                                    Toast.makeText(
                                            activity,
                                            R.string.ks_popup_warning_offline_mode,
                                            Toast.LENGTH_LONG
                                    ).show();
                                    break;
                            }
                        } else {
                            Toast.makeText(
                                    activity,
                                    R.string.ks_popup_warning_offline_mode,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        break;
                }
            } else {
                List<KCConsumable> consumables = Consumables.getUnexpiredUnusedConsumables();
                // When online, an issue with status NONE and at least one unexpired unused
                // consumable offers the first consumable in a popup instead of requesting content.
                if (issueStatus == KCIssue.Status.NONE && !consumables.isEmpty()) {
                    KCConsumable consumable = consumables.get(0);
                    IssueUiUtils.showConsumableUsePopup(activity, issue, consumable);
                } else {
                    KCIssue.requestContent(mlkc.getKioskCore(), issue, version, status);
                }
            }
        }
    }

    public static void removeIssueContent(
            @NonNull KioskCore kioskCore,
            @NonNull KCIssue issue) {
        // A null version passes the removal request for the whole issue to KCIssue.removeContent.
        removeIssueContentFrom(kioskCore, issue, null);
    }

    public static void removeIssueContentFrom(
            @NonNull KioskCore kioskCore,
            @NonNull KCIssue issue,
            @Nullable String version) {
        KCIssue.removeContent(kioskCore, issue, version);
    }

    // endregion
    // region Term

    public static void purchaseTerm(
            @NonNull KioskCore kioskCore,
            @NonNull KCTerm term) {
        KCTerm.purchase(kioskCore, term);
    }

    // endregion
    // region Other

    public static void sendSupportEmail(
            @NonNull BaseKioskActivity activity,
            boolean withComputerSpecification,
            @Nullable EmailHelper.Listener listener) {
        // The drawer's KioskConfig, not the library one, supplies the support address and brand
        // name.
        com.evdarix.mlks.drawer.KioskConfig drawerConfig = activity.getKioskConfig();
        String emailAddress = drawerConfig.getSupportEmail();
        // Nothing is sent when no support address is configured, and the listener is not called.
        if (emailAddress != null) {
            MlkcClient mlkc = activity.getMlkc();

            String brandingName = drawerConfig.getBrandName();

            String subject = activity.getString(R.string.ks_support_email_title);
            // The blank lines and "--" separate the user's text from the support information
            // appended below it.
            String body = activity.getString(R.string.ks_support_email_content)
                    + "\n\n\n\n--\n\n";
            // The version name and code go into the device information.
            String packageName = String.valueOf(drawerConfig.getDefaultSelection());

            EmailHelper.sendEmail(mlkc.getKioskCore(), emailAddress, subject, body,
                    IssueUiUtils.buildSupportInfo(
                            activity.getPurchaseManager(),
                            brandingName == null ? "" : brandingName, packageName),
                    withComputerSpecification, listener);
        }
    }

    // endregion

}
