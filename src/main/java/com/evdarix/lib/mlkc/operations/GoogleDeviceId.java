/*
 * Derives a device id from a Google account the user picks and stores it in the kiosk settings.
 * execute notifies listeners and rejects a second concurrent run. pickAccount records the task in
 * the static pendingOperation, requests GET_ACCOUNTS if it is missing, and warns first when
 * several accounts exist. It then launches the account picker. The host must forward results to
 * the static onPermissionsResult and onActivityResult, which resume the pending task.
 * handleActivityResult hashes the chosen name, saves the id and the account name, and delivers
 * whether the id changed.
 */
package com.evdarix.lib.mlkc.operations;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.AccountPicker;
import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.R;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.foundation.Md5Util;

/**
 * Runs on the MAIN execution thread, since the task shows a dialog and starts activities.
 */
public final class GoogleDeviceId extends Task<GoogleDeviceId, GoogleDeviceId.GoogleDeviceIdResult> {
    private static final String TAG = GoogleDeviceId.class.getSimpleName();
    /**
     * At most one operation can be in progress. It is set in pickAccount, cleared in onFinished, and is
     * the only way the static callbacks reach the running task.
     */
    private static GoogleDeviceId pendingOperation = null;

    public GoogleDeviceId(final KioskCore app) {
        super(app, ExecutionThread.MAIN);
    }

    /**
     * The app argument is not used. requestCode is forwarded but never checked, so any activity
     * result that arrives while a task is pending is handled as the account pick.
     */
    public static void onActivityResult(final KioskCore app, int requestCode, int resultCode, Intent data) {
        if(pendingOperation != null) {
            pendingOperation.handleActivityResult(requestCode, resultCode, data);
        } else {
            AppLog.verbose(TAG, "There is no resumable operation to retrieve device id from google account.");
        }
    }

    /**
     * Only the first grant result is checked. This matches the single GET_ACCOUNTS permission
     * requested in pickAccount. When granted, the flow restarts at pickAccount.
     */
    public static void onPermissionsResult(int code, String[] permissions, int[] grantResults) {
        if(pendingOperation != null) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pendingOperation.pickAccount();
            } else {
                pendingOperation.fail("GET_ACCOUNT permission not granted by user.");
            }
        }
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK, or a missing or empty account name, falls through to the
        // single failure at the end.
        if(resultCode == Activity.RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

            if(accountName != null && accountName.length() > 0) {
                String oldDeviceId = app.getSettings().getDeviceId(app);

                // The new id is the MD5 hex digest of a fixed prefix followed by the account name,
                // so the same account always yields the same id.
                final String newDeviceId = Md5Util.md5Hex("<DEVICE_ID_SALT>" + accountName);
                app.getSettings().setDeviceId(app, newDeviceId);
                app.getSettings().setGoogleAccountDeviceId(true);

                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(app.getContext());

                mPrefs.edit().putString("SP_SELECTED_GOOGLE_ACCOUNT", accountName).apply();

                // changed is true only when the new id differs from the one stored before. For
                // example, picking the same account again delivers changed false.
                deliverResult(new GoogleDeviceIdResult(!newDeviceId.equals(oldDeviceId), accountName));
                return;
            }
        }

        fail(-16, "Unable to update device id. It appears the user didn't provide any valid google account.");
    }

    @Override
    protected void execute() {
        for(final KioskListener listener : app.getListeners())
            if(listener instanceof GoogleDeviceIdListener)
                ((GoogleDeviceIdListener) listener).onGoogleDeviceIdStart(this);

        // This check runs after the start listeners are notified, so a rejected second run still
        // reports a start.
        if(pendingOperation != null) {
            fail(-2, "There is already an operation running to compute device id from google account.");
        } else {
            pickAccount();
        }
    }

    private void pickAccount() {
        // if multiple google accounts on device, lets the user select one
        pendingOperation = this;

        final Activity activity = app.getActivity();

        if(activity != null) {
            int hasReadPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS);
            if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                // The flow pauses here until the host forwards the permission result to
                // onPermissionsResult.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, 4012);
            } else {
                final Account[] accounts = AccountManager.get(app.getContext()).getAccountsByType("com.google");

                // With more than one Google account, a warning dialog comes first: cancelling it
                // fails the task, and OK opens the picker. With zero or one account, the picker
                // opens directly.
                if (accounts.length > 1) {
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.multiple_account_warning)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    fail(-16, "Unable to update device id. It appears the user didn't provide any valid google account.");
                                }
                            })
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    launchAccountPicker(activity, accounts);
                                }
                            }).show();
                } else {
                    launchAccountPicker(activity, accounts);
                }
            }
        } else {
            fail(TAG, "Activity is null. Cannot launch Intent.");
        }
    }

    private void launchAccountPicker(Activity activity, Account[] accounts) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(app.getContext());

        // The account name saved by an earlier handleActivityResult preselects that account in the
        // picker, but only while it is still on the device; otherwise nothing is preselected.
        String selectedAccountName = mPrefs.getString("SP_SELECTED_GOOGLE_ACCOUNT", null);
        Account selectedAccount = null;

        if(selectedAccountName != null) {
            for(Account acc : accounts) {
                if(acc.name.equals(selectedAccountName)) {
                    selectedAccount = acc;
                }
            }
        }

        // The picker is limited to the com.google account type and shows the library's own
        // description string.
        Intent mustChooseOneAccountIntent = AccountPicker.newChooseAccountIntent(selectedAccount, null, new String[]{"com.google"}, false, activity.getString(R.string.kc_choose_google_account_description), null, null, null);

        try {
            // The picker's result returns through the activity, which must pass it to the static
            // onActivityResult.
            activity.startActivityForResult(mustChooseOneAccountIntent, 101);
        }
        catch (final ActivityNotFoundException e) {
            fail(TAG,"Activity not found exception.");
        }
    }

    @Override
    protected void onFinished() {
        // Clearing pendingOperation first lets a new task start, including one started from a
        // listener called below.
        pendingOperation = null;

        if(getError() != null) {
            for(final KioskListener listener : app.getListeners())
                if(listener instanceof GoogleDeviceIdListener)
                    ((GoogleDeviceIdListener) listener).onGoogleDeviceIdSuccess(this);
        } else {
            for(final KioskListener listener : app.getListeners())
                if(listener instanceof GoogleDeviceIdListener)
                    ((GoogleDeviceIdListener) listener).onGoogleDeviceIdFailure(this);
        }
    }

    public interface GoogleDeviceIdListener extends KioskListener {
        void onGoogleDeviceIdStart(GoogleDeviceId operation);
        void onGoogleDeviceIdSuccess(GoogleDeviceId operation);
        void onGoogleDeviceIdFailure(GoogleDeviceId operation);
    }

    public static class GoogleDeviceIdResult {
        public final boolean changed;
        public final String accountName;

        public GoogleDeviceIdResult(boolean changed, String accountName) {
            this.changed = changed;
            this.accountName = accountName;
        }
    }
}
