/*
 * Launch screen that subscribes a session listener on the event bus, starts
 * RegistrationIntentService after a delay, and shows in a dialog any kiosk message carried by the
 * launching intent or a later one.
 */
package com.evdarix.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.evdarix.app.application.BaseActivity;
import com.evdarix.app.events.AccengageSessionListener;
import com.evdarix.mlks.accengage.R;

public final class AppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hands the listener the application context rather than this activity.
        getEventBus().subscribe(new AccengageSessionListener(getApplicationContext()));

        // Push registration starts ten seconds after launch.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run(){
                // Runs 10000 ms after onCreate through a Handler on the main thread, so each
                // onCreate, including one after recreation, schedules another start of the
                // service.
                Intent intent = new Intent(AppActivity.this, RegistrationIntentService.class);
                startService(intent);
            }
        }, 10000);

        showKioskMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent's message is shown before the superclass handles it, and getIntent()
        // still returns the earlier intent here.
        showKioskMessage(intent);
        super.onNewIntent(intent);
    }


    protected void showKioskMessage(Intent intent) {
        // Nothing is shown unless the extra is present; the positive button only dismisses the
        // dialog.
        if(intent.hasExtra("KIOSK_DISPLAY_MESSAGE")) {
            new AlertDialog.Builder(this)
                    .setTitle(getKioskConfig().getKioskTitle(this))
                    .setMessage(intent.getStringExtra("KIOSK_DISPLAY_MESSAGE"))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(R.mipmap.ic_launcher)
                    .show();
        }
    }

}
