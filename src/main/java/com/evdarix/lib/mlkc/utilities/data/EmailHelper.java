package com.evdarix.lib.mlkc.utilities.data;

import android.content.Intent;
import android.net.Uri;

import com.evdarix.lib.mlkc.core.KioskCore;

/**
 * Opens the user's mail app on a message to support.
 */
public final class EmailHelper {

    public interface Listener {
        void onIntentReady(Intent intent);
    }

    private EmailHelper() {
    }

    /**
     * The device information goes after the body only when asked for. The listener, when given,
     * gets the mail intent once the chooser has been started.
     */
    public static void sendEmail(KioskCore core, String to, String subject, String body, String deviceInfo,
                                 boolean withDeviceInfo, Listener listener) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, withDeviceInfo ? body + deviceInfo : body);
        core.getContext().startActivity(Intent.createChooser(intent, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (listener != null) {
            listener.onIntentReady(intent);
        }
    }
}
