/*
 * Sets up the app-wide objects an Android application subclass needs. A kiosk configuration is
 * built at construction through the abstract createKioskConfig hook. Then onCreate enables vector
 * drawables from resources, lowers Glide's memory category and subscribes a log subscriber. It
 * also creates the MlkcClient and, on API 25 and later, publishes one dynamic launcher shortcut.
 * getMlkcClient hands out that client and builds one itself if it is asked before onCreate has
 * run.
 */
package com.evdarix.mlks.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AppCompatDelegate;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.evdarix.foundation.log.AppLog;
import com.evdarix.foundation.log.LogSubscriber;
import com.evdarix.lib.mlkc.MlkcClient;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.mlks.R;
import com.evdarix.mlks.drawer.KioskConfig;

import java.util.Collections;

public abstract class BaseApplication extends android.app.Application {

    /**
     * Set from createKioskConfig in the constructor, so it exists before onCreate. The subclass
     * method runs before the subclass's own field initializers, so it cannot rely on them.
     */
    protected final KioskConfig kioskConfig;

    protected MlkcClient mlkcClient;

    public BaseApplication() {
        kioskConfig = createKioskConfig();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Activation des vector drawables depuis les ressources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Réduction de l'utilisation mémoire de Glide
        Glide.get(getApplicationContext()).setMemoryCategory(MemoryCategory.LOW);

        AppLog.subscribe(new LogSubscriber());

        // The activity provider handed to the client returns null each time it is asked.
        mlkcClient = new MlkcClient(getApplicationContext(), new KioskCore.ActivityProvider() {
            @Override
            public Activity getActivity() {
                return null;
            }
        });

        // Shortcut to library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // ShortcutManager exists only from API 25 (N_MR1), which is why the version check
            // comes first. A null service skips the shortcut without error.
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                ShortcutInfo.Builder shortcutInfoBuilder = new ShortcutInfo.Builder(this, "MY_EDITIONS_SHORTCUT");

                Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("evdarix://%s", getPackageName())));
                resultIntent.putExtra("EXTRA_SHORTCUT_SCREEN", "EXTRA_SHORTCUT_MY_EDITIONS");
                shortcutInfoBuilder.setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                        .setShortLabel(getString(R.string.ks_library_title_drawer))
                        .setIntent(resultIntent);
                // setDynamicShortcuts replaces all dynamic shortcuts the app had, so after each
                // start exactly this one is published under its fixed id.
                shortcutManager.setDynamicShortcuts(Collections.singletonList(shortcutInfoBuilder.build()));
            }
        }

    }

    public MlkcClient getMlkcClient() {
        // A call made before onCreate creates a client here. onCreate later assigns a new client
        // to the field anyway, so the two calls can return different instances.
        if (mlkcClient == null) {
            // Création du client s'il n'existe pas encore
            mlkcClient = new MlkcClient(getApplicationContext(), new KioskCore.ActivityProvider() {
                @Override
                public Activity getActivity() {
                    return null;
                }
            });
        }
        return mlkcClient;
    }

    protected abstract KioskConfig createKioskConfig();

}
