/*
 * Tests two kiosk-core jobs end to end under Robolectric: sending stats hits, and deriving the
 * device id from a Google account chosen in the account picker. Each test starts a core with
 * Kiosk.start and starts a task, either posted to the main thread or started through the core. It
 * then polls with Kiosk.await until the task is done and checks what KioskServer recorded and what
 * the core's settings now hold. The account test answers the picker by passing the result into
 * core.onActivityResult, as a host activity would.
 */
package com.evdarix.lib.mlkc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.evdarix.foundation.Md5Util;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.operations.GoogleDeviceId;
import com.evdarix.lib.mlkc.operations.StatsTask;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.stubs.server.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KioskDeviceTest {

    @Test
    public void statsSendTheHitsTheyAreGivenAndNothingWithoutThem() throws Exception {
        // Both halves of this test run on this one core, so the recorded add_hits count checked at
        // the end still includes the first task's call.
        KioskCore core = Kiosk.start();
        // an entry as StatsCollector makes it
        Map<String, Object> hit = new HashMap<>();
        hit.put("tag1", "issue");
        hit.put("tag2", "open");
        hit.put("time", "2024-05-01 08:00:00");

        // The task sends only the tags given before it is posted to the core's main thread.
        StatsTask stats = new StatsTask(core);
        stats.setTags(Collections.singletonList(hit));
        core.postToMain(stats);
        Kiosk.await(core, stats::isDone);

        assertNull(stats.getError());
        // The first add_hits call must carry the hit unchanged, this core's device id and the
        // application's package name as app_id.
        Map<String, Object> sent = KioskServer.recorded("stats.add_hits").get(0);
        assertEquals(Collections.singletonList(hit), sent.get("tags"));
        assertEquals(core.getSettings().getDeviceId(core), sent.get("device_id"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.get("app_id"));

        // This task gets no setTags call, so it has nothing to send and is expected to end with an
        // error whose message contains "not set".
        StatsTask empty = new StatsTask(core);
        core.postToMain(empty);
        Kiosk.await(core, empty::isDone);
        // Running the background looper's queue lets any request the empty task queued start
        // before the wait below looks for it.
        shadowOf(core.getBackgroundHandler().getLooper()).idle();
        // this core's requests: an earlier test's app may have left one that never ends
        Field app = Task.class.getDeclaredField("app");
        app.setAccessible(true);
        // Polls until no stats ApiRequest of this core is left in the task list; only then is the
        // number of recorded calls final.
        Kiosk.await(core, () -> {
            for (ApiRequest request : Task.findAllTasks(ApiRequest.class)) {
                if ("stats".equals(request.getService()) && app.get(request) == core) {
                    return false;
                }
            }
            return true;
        });
        assertTrue(empty.getError().message.contains("not set"));
        // A count of exactly one shows that the empty task made no server call.
        assertEquals(1, KioskServer.recorded("stats.add_hits").size());
    }

    /** Starts the device id job as the drawer does, and answers the account picker as the host activity forwards it. */
    private static GoogleDeviceId pickAccount(KioskCore core, Activity activity, int resultCode, String account) throws Exception {
        core.updateDeviceIdFromGoogleAccount();
        // The job is looked up while it runs, so the caller can read its result or error after it
        // ends.
        GoogleDeviceId job = Task.findTask(GoogleDeviceId.class);
        ShadowActivity shadow = shadowOf(activity);
        // The picker is started for result on the activity asynchronously, so the test waits for
        // it before reading its request code.
        Kiosk.await(core, () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The request code is copied from the started picker so the core routes the answer to this
        // job; the account name is null for the cancel case.
        core.onActivityResult(picker.requestCode, resultCode, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        Kiosk.await(core, job::isDone);
        return job;
    }

    @Test
    public void theDeviceIdComesFromTheGoogleAccountThePickerReturns() throws Exception {
        KioskCore core = Kiosk.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The core starts the picker on whatever activity this provider returns.
        core.setActivityProvider(() -> activity);
        // The permission and the one Google account give the picker an account to offer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(activity)).addAccount(new Account("reader@gmail.example", "com.google"));
        // The id read before the pick lets the test show that the pick replaces it.
        String before = core.getSettings().getDeviceId(core);

        GoogleDeviceId job = pickAccount(core, activity, Activity.RESULT_OK, "reader@gmail.example");

        GoogleDeviceId.GoogleDeviceIdResult result = (GoogleDeviceId.GoogleDeviceIdResult) job.getResult();
        assertTrue(result.changed);
        // The stored id is the MD5 hex of the salt text as written here followed by the picked
        // account name.
        assertEquals(Md5Util.md5Hex("<DEVICE_ID_SALT>reader@gmail.example"), core.getSettings().getDeviceId(core));
        assertFalse(before.equals(core.getSettings().getDeviceId(core)));
        assertTrue(core.getSettings().isGoogleAccountDeviceId());

        // A cancelled picker is expected to fail the job with code -16 and to leave the id from
        // the earlier pick in place.
        GoogleDeviceId cancelled = pickAccount(core, activity, Activity.RESULT_CANCELED, null);
        assertEquals(-16, cancelled.getError().code);
        assertEquals(Md5Util.md5Hex("<DEVICE_ID_SALT>reader@gmail.example"), core.getSettings().getDeviceId(core));
    }
}
