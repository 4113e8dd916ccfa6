/*
 * Broadcast receiver that ignores the intent's content and calls the callback's onCompleted for
 * every broadcast it receives; a null callback makes it a no-op.
 */
package com.evdarix.lib.mlkc.utilities.billing.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {

    public interface Callback {
        void onCompleted();
    }

    private final Callback callback;

    public CallbackReceiver(final Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (this.callback != null) {
            this.callback.onCompleted();
        }
    }

}
