package com.evdarix.lib.mlkc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.consumable.Consumables;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RealmStoreTest {

    private static final long DAY = 24L * 3600 * 1000;

    private static KCIssueRelease release(Realm realm, KCIssue issue, String format, KCIssueRelease.Status status) {
        KCIssueRelease release = RealmHelper.createObject(realm, KCIssueRelease.class);
        release.setFormat(format);
        release.setParentIssue(issue);
        KCIssueRelease.setStatus(release, status);
        return release;
    }

    private static KCConsumable consumable(Realm realm, String mid, boolean used, long expiresIn) {
        KCConsumable consumable = RealmHelper.createObject(realm, KCConsumable.class);
        consumable.setMid(mid);
        consumable.setUsed(used);
        consumable.setExpiresDate(new Date(System.currentTimeMillis() + expiresIn));
        return consumable;
    }

    @Test
    public void theCodesQueriesFindWhatItStoredAndTheStartResetsWorkLeftInFlight() {
        Realm.init(RuntimeEnvironment.getApplication());
        Realm realm = Realm.getInstance(RealmManager.getRealmConfiguration());
        realm.beginTransaction();
        KCIssue issue = RealmHelper.createObject(realm, KCIssue.class);
        issue.setMid("I-1");
        KCIssue.setStatus(issue, KCIssue.Status.PURCHASING);
        KCIssue other = RealmHelper.createObject(realm, KCIssue.class);
        release(realm, other, "x-ml-pdf", KCIssueRelease.Status.AVAILABLE);
        release(realm, issue, "iosv3", KCIssueRelease.Status.AVAILABLE);
        KCIssueRelease pdf = release(realm, issue, "x-ml-pdf", KCIssueRelease.Status.DOWNLOADING);
        consumable(realm, "late", false, 9 * DAY);
        consumable(realm, "used", true, 9 * DAY);
        consumable(realm, "expired", false, -DAY);
        consumable(realm, "soon", false, DAY);
        realm.commitTransaction();

        KioskCore core = new MlkcClient(RuntimeEnvironment.getApplication(), () -> null).getKioskCore();

        assertSame(pdf, KCIssue.getDefaultRelease(core, issue));
        assertEquals(KCIssueRelease.Status.PAUSED, KCIssueRelease.getStatus(pdf));
        assertEquals(KCIssue.Status.PURCHASABLE, KCIssue.getStatus(issue));
        List<KCConsumable> unexpired = Consumables.getUnexpiredUnusedConsumables();
        assertEquals(2, unexpired.size());
        assertEquals("soon", unexpired.get(0).getMid());
        assertEquals("late", unexpired.get(1).getMid());
    }
}
