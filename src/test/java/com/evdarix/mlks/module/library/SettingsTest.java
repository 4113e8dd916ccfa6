/*
 * Checks the settings screen through App. Each test starts from the launcher, opens settings from
 * the drawer and flips switches by clicking them. It then reads the values back through
 * SettingUtils, the mlkc settings, the download flow, or the screen itself once reopened. The
 * connectivity shadow is set before a download to choose Wi-Fi or mobile data. The catalog changes
 * made for the add-ins test are undone in a finally block.
 */
package com.evdarix.mlks.module.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;

import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.catalog.SettingUtils;
import com.evdarix.stubs.server.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/**
 * The settings screen from the running app: each switch is stored where the code that uses it
 * reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private App app;

    @Before
    public void server() throws Exception {
        // A new App per test, closed in @After.
        app = new App();
    }

    @After
    public void close() {
        app.close();
    }

    private void openSettings() throws Exception {
        // start(null) skips the tutorial and returns the App, so the drawer can be opened right
        // away.
        app.start(null).drawer(R.string.settings_title);
    }

    /** The switch of the row with the name. */
    private SwitchCompat setting(int name) {
        // Finds the row's label, steps up to its parent and takes the child at index 1 as the
        // switch, so it relies on the row holding the label before the switch.
        return (SwitchCompat) ((ViewGroup) app.find(app.activity.getString(name)).getParent()).getChildAt(1);
    }

    private static void wifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is always connected and available. The flag picks only its type:
        // Wi-Fi when true, mobile otherwise.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                connected ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void theSwitchesAreStoredWhereTheCodeReadsThemAndWifiOnlyKeepsDownloadsForWifi() throws Exception {
        openSettings();
        // Defaults: Wi-Fi only is off and notifications are on.
        assertFalse(setting(R.string.settings_cell_download_wifionly_title).isChecked());
        assertTrue(setting(R.string.settings_notification_text).isChecked());
        // Each click toggles its switch, turning Wi-Fi only and external storage on and
        // notifications off.
        setting(R.string.settings_cell_download_wifionly_title).performClick();
        setting(R.string.settings_storage_option_use_external_storage).performClick();
        setting(R.string.settings_notification_text).performClick();
        // Read under the key WIFI_ONLY with false as the default, so true shows the click was
        // stored there.
        assertTrue(SettingUtils.getBooleanSetting(app.activity.getPurchaseManager(), "WIFI_ONLY", false));
        assertTrue(app.activity.getMlkc().getSettings().isExternalStorageEnabled());

        // on mobile data the download is refused, on Wi-Fi it runs
        wifi(false);
        // On mobile data, the Download tap shows the no-network toast from the mlkc resources, and
        // the issue stays DOWNLOADABLE.
        app.download("I-COURIER-0501");
        assertEquals(app.activity.getString(com.evdarix.lib.mlkc.R.string.toast_no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(KCIssueRelease.Status.DOWNLOADABLE, app.status("I-COURIER-0501"));
        wifi(true);
        // Same issue page, now on Wi-Fi, so the tap downloads.
        app.tap("Download");
        app.settle("I-COURIER-0501", KCIssueRelease.Status.AVAILABLE);

        // opened again, the screen reads them back
        app.drawer(R.string.settings_title);
        // Reopened from the drawer, each switch shows what was stored: the reverse of the defaults
        // for Wi-Fi only and notifications.
        assertTrue(setting(R.string.settings_cell_download_wifionly_title).isChecked());
        assertTrue(setting(R.string.settings_storage_option_use_external_storage).isChecked());
        assertFalse(setting(R.string.settings_notification_text).isChecked());
    }

    @Test
    public void autoDownloadOfAddInsBringsAnIssuesAddInsWithIt() throws Exception {
        // the issue and its add-in, free for the test
        @SuppressWarnings("unchecked")
        Map<String, Object> courier = ((List<Map<String, Object>>) KioskServer.catalog().get("issues")).get(1);
        @SuppressWarnings("unchecked")
        Map<String, Object> sport = ((List<Map<String, Object>>) courier.get("add_ins")).get(0);
        // Both are made free, so neither download needs a purchase.
        courier.put("is_free", true);
        sport.put("is_free", true);
        try {
            openSettings();
            // Automatic add-in downloads are turned on before the issue is downloaded.
            setting(R.string.settings_cell_download_automatically_addins_title).performClick();
            app.download("I-COURIER-0502");
            app.settle("I-COURIER-0502", KCIssueRelease.Status.AVAILABLE);
            // The test also waits for the add-in, although only the issue was tapped.
            app.settle("A-COURIER-0502-SPORT", KCIssueRelease.Status.AVAILABLE);
        } finally {
            // is_free is set back to false on the issue but removed from the add-in.
            courier.put("is_free", false);
            sport.remove("is_free");
        }
        // Settings are reopened once the download is done.
        app.drawer(R.string.settings_title);
    }
}
