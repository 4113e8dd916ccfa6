/*
 * Shows a yes/no dialog and, on yes, deletes the given issue release from Realm inside one write
 * transaction, marking its parent issue as no longer in the library. isValid guards against a
 * release that was already deleted while the dialog was open. The parent is read before
 * deleteFromRealm, because a deleted Realm object can no longer be read.
 */
package com.evdarix.mlks.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;

import io.realm.Realm;

public final class ReleaseDeleteDialog {

    public static void confirmDeleteRelease(@NonNull Context context,
                                         @NonNull final KCIssueRelease release) {
        new AlertDialog.Builder(context)
                .setPositiveButton(
                        android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (release.isValid()) {
                                    Realm realm = RealmManager.getRealm();
                                    realm.beginTransaction();

                                    KCIssue issue = release.getParentIssue();
                                    if (issue != null) {
                                        issue.setInLibrary(false);
                                    }

                                    release.deleteFromRealm();

                                    // The flag change and the deletion commit together, so the
                                    // issue is never left in the library without its release or
                                    // the other way round.
                                    realm.commitTransaction();
                                }
                            }
                        }
                )
                .setNegativeButton(android.R.string.no, null)
                .setTitle(R.string.ks_core_popup_release_access_failure_title)
                .setMessage(R.string.ks_core_popup_release_access_failure_message)
                .show();
    }

}
