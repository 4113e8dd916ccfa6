/*
 * Exercises a full catalog sync and single API calls against KioskServer. The first test syncs
 * twice, changing a title in the served catalog in between, and checks that the stored row is
 * updated rather than duplicated. The second test sends an ApiRequest for an unknown method to
 * reach its failure callback. It then sends one without basic auth and checks that it is refused
 * with no request reaching the server.
 */
package com.evdarix.lib.mlkc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.operations.RefreshOperation;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.stubs.server.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KioskCoreRefreshTest {

    /**
     * Same steps as Kiosk.refresh but without asserting the error, so each caller checks it
     * itself.
     */
    private static RefreshOperation refresh(KioskCore core) throws Exception {
        core.applyPendingChanges();
        core.markDownloadsChanged();
        final RefreshOperation operation = core.scheduleSync();
        assertNotNull(operation);
        Kiosk.await(core, operation::isDone);
        return operation;
    }

    private static KCTitle title(String mid) {
        // findFirst yields null when no title has that mid.
        return RealmManager.getRealm().where(KCTitle.class).equalTo("mid", mid).findFirst();
    }

    @Test
    public void refreshFillsTheStoreAndASecondOneTakesTheServersChanges() throws Exception {
        KioskCore core = Kiosk.start();

        RefreshOperation first = refresh(core);

        assertNull(String.valueOf(first.getError()), first.getError());
        Realm realm = RealmManager.getRealm();
        // The counts follow the catalog KioskServer serves: three titles, four versions and two
        // terms.
        assertEquals(3, realm.where(KCTitle.class).findAll().size());
        assertEquals("Weekend Review", title("T-WEEKEND").getName());
        assertEquals(4, realm.where(KCVersion.class).findAll().size());
        KCIssue free = realm.where(KCIssue.class).equalTo("mid", "I-COURIER-0501").findFirst();
        assertNotNull(free);
        assertEquals("V-COURIER", free.getParentVersion().getMid());
        assertEquals(2, realm.where(KCCategory.class).equalTo("mid", "C-MAGAZINES").findFirst().getTitles().size());
        assertEquals(2, realm.where(KCTerm.class).findAll().size());

        @SuppressWarnings("unchecked")
        Map<String, Object> weekend = ((List<Map<String, Object>>) KioskServer.catalog().get("titles")).get(1);
        weekend.put("title", "Weekend Review Plus");
        try {
            refresh(core);
        } finally {
            // Restored in finally, since the catalog is reached through a static call and a
            // leftover change could reach other tests.
            weekend.put("title", "Weekend Review");
        }

        assertEquals("Weekend Review Plus", title("T-WEEKEND").getName());
        // Still three titles: the changed title updates the existing row instead of adding one.
        assertEquals(3, RealmManager.getRealm().where(KCTitle.class).findAll().size());
    }

    @Test
    public void apiErrorsReachTheFailureCallbackAndMissingCredentialsAreRefusedBeforeSending() throws Exception {
        KioskCore core = Kiosk.start();
        ApiRequest unknown = new ApiRequest(core, "catalog", "no_such_method");
        // An array lets the anonymous callback store the error where the test can read it.
        final Task.TaskError[] errors = new Task.TaskError[2];
        unknown.setCallback(new Task.Callback<ApiRequest, ApiRequest.Result>() {
            @Override
            public void onSuccess(ApiRequest task, ApiRequest.Result result) {
            }

            @Override
            public void onFailure(ApiRequest task, Task.TaskError error) {
                errors[0] = error;
            }
        });
        core.postToMain(unknown);
        Kiosk.await(core, () -> errors[0] != null);
        // The failure callback receives the server's error as an integer code.
        assertEquals(-32601, errors[0].code);

        // Counted before the anonymous call, so the check afterwards proves nothing was sent.
        int calls = KioskServer.recorded("catalog.retrieve").size();
        core.getSettings().getAuthInfo().basicAuth = null;
        ApiRequest anonymous = new ApiRequest(core, "catalog", "retrieve");
        core.postToMain(anonymous);
        Kiosk.await(core, anonymous::isDone);

        // With basicAuth cleared, the request ends with an error mentioning "invalid", the
        // recorded count is unchanged and no result is set.
        assertTrue(anonymous.getError().message.contains("invalid"));
        assertEquals(calls, KioskServer.recorded("catalog.retrieve").size());
        assertFalse(anonymous.getResult() != null);
    }
}
