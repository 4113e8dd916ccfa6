/*
 * Builds a send-mail intent to one address, wraps it in a chooser titled with the subject, and
 * starts it from the current activity or, when there is none, from the core's context. When
 * requested, the support info is appended straight onto the body with no separator added here.
 */
package com.evdarix.lib.mlkc.utilities.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;

/**
 * Opens the user's mail app on a message to the support address. With the device specification,
 * the support information (app version, device, OS, device id, language, member) follows the body.
 */
public final class EmailHelper {
    private static final String TAG = EmailHelper.class.getSimpleName();

    private EmailHelper() {
    }

    /**
     * Told the mail intent once it has been handed to the system.
     */
    public interface Listener {
        void onIntentReady(Intent intent);
    }

    public static void sendEmail(KioskCore core, String emailAddress, String subject, String body,
                                 String supportInfo, boolean withComputerSpecification, Listener listener) {
        Intent email = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, withComputerSpecification ? body + supportInfo : body);

        Intent chooser = Intent.createChooser(email, subject);
        Activity activity = core.getActivity();
        Context context = activity != null ? activity : core.getContext();
        if (activity == null) {
            // Starting an activity from a non-activity Context needs FLAG_ACTIVITY_NEW_TASK, or
            // the system throws.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            // A device with no mail app is only logged; the caller gets no error.
            AppLog.error(TAG, "No mail app to send the support e-mail", e);
        }
        // The listener gets the chooser even when starting it failed.
        if (listener != null) {
            listener.onIntentReady(chooser);
        }
    }
}
