package com.evdarix.lib.mlkc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCRight;
import com.evdarix.lib.mlkc.model.KCSale;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.operations.AuthenticateMember;
import com.evdarix.lib.mlkc.operations.ConsumeConsumable;
import com.evdarix.lib.mlkc.operations.LogoutMemberOperation;
import com.evdarix.lib.mlkc.operations.RefreshOperation;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.consumable.Consumables;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;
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
public class KioskMemberTest {

    /** Logs in as LibraryActions.login does (the member stored as main member, then authenticated); what the login screen hears. */
    static List<String> login(KioskCore core, String login, String password) throws Exception {
        Kiosk.Heard heard = Kiosk.listen(core, AuthenticateMember.AuthenticateMemberListener.class);
        core.getBackgroundHandler().post(() -> {
            Realm realm = RealmManager.getRealm();
            realm.beginTransaction();
            KCMember member = realm.where(KCMember.class).equalTo("login", login).findFirst();
            if (member == null) {
                member = RealmHelper.createObject(realm, KCMember.class);
                member.setLogin(login);
            }
            KCMember.setPassword(member, password);
            KCMember.useAsMainMember(core, member);
            realm.commitTransaction();
            KCMember.authenticate(core, member);
        });
        Kiosk.await(core, () -> heard.names.size() > 1);
        return heard.names;
    }

    static KCIssue issue(String mid) {
        return RealmManager.getRealm().where(KCIssue.class).equalTo("mid", mid).findFirst();
    }

    @Test
    public void loginRefreshesTheMembersRightsAndSalesAndLogoutClearsThem() throws Exception {
        KioskCore core = Kiosk.start();
        Kiosk.refresh(core);
        assertFalse(issue("I-WEEKEND-0504").getHasRight());
        int rightCalls = KioskServer.recorded("right.retrieve").size();

        assertEquals("[onAuthenticationStart, onAuthenticationSuccess]", login(core, "reader@newspaper.example", "harbour-42").toString());
        KCMember member = KCMember.getMainAuthenticatedMember();
        assertEquals("M-1001", member.getMid());
        assertFalse("harbour-42".equals(member.getRawPassword()));
        assertEquals("harbour-42", KCMember.getPassword(member));
        assertEquals("Ada", KCMember.getInfo(member).get("first_name"));
        Map<String, Object> sent = KioskServer.recorded("member.authenticate").get(0);
        assertEquals("DB-READERS", sent.get("database"));
        assertTrue(issue("I-WEEKEND-0504").getHasRight());
        assertEquals(KCIssue.Status.OWNED, KCIssue.getStatus(issue("I-WEEKEND-0504")));
        assertFalse(issue("I-TECH-0601").getHasRight());
        assertEquals(2, RealmManager.getRealm().where(KCSale.class).findAll().size());
        assertEquals(rightCalls + 1, KioskServer.recorded("right.retrieve").size());
        KCTitle weekend = RealmManager.getRealm().where(KCTitle.class).equalTo("mid", "T-WEEKEND").findFirst();
        assertEquals("Weekly", weekend.getPeriodicity());
        assertEquals("Politics and culture, looked at slowly.", weekend.getInfo());

        KCMember.logout(core, member);
        LogoutMemberOperation logout = Task.findTask(LogoutMemberOperation.class);
        Kiosk.await(core, logout::isDone);

        assertNull(String.valueOf(logout.getError()), logout.getError());
        assertNull(KCMember.getMainAuthenticatedMember());
        assertEquals(0, RealmManager.getRealm().where(KCSale.class).findAll().size());
    }

    @Test
    public void rawRightsAreCompiledIntoHasRightAndLogoutDropsThem() throws Exception {
        KioskCore core = Kiosk.start();
        core.getSettings().setRawRights(true);
        Kiosk.refresh(core);
        login(core, "reader@newspaper.example", "harbour-42");
        Realm realm = RealmManager.getRealm();
        realm.beginTransaction();
        RealmHelper.createObject(realm, KCRight.class).setMid("R-GONE");
        realm.commitTransaction();

        core.markUpdatesChanged();
        core.markIssuesChanged();
        Kiosk.await(core, core.scheduleSync()::isDone);

        assertNull(realm.where(KCRight.class).equalTo("mid", "R-GONE").findFirst());
        KCRight right = realm.where(KCRight.class).equalTo("mid", "R-1").findFirst();
        assertEquals("T-WEEKEND", right.getTitleMid());
        assertEquals("M-1001", right.getAccountMid());
        assertTrue(issue("I-WEEKEND-0504").getHasRight());
        assertFalse(issue("I-COURIER-0502").getHasRight());
        assertEquals("M-1001", ((Map<?, ?>) ((List<?>) KioskServer.recorded("right.retrieve").get(0).get("members")).get(0)).get("mid"));

        core.getSettings().getAuthInfo().basicAuth = null;
        core.markUpdatesChanged();
        core.markIssuesChanged();
        RefreshOperation refused = core.scheduleSync();
        Kiosk.await(core, refused::isDone);
        assertTrue(refused.getError().message.startsWith("Refresh finished with"));
        assertTrue(issue("I-WEEKEND-0504").getHasRight());

        KCMember.logout(core, KCMember.getMainAuthenticatedMember());
        Kiosk.await(core, () -> realm.where(KCRight.class).findAll().isEmpty());
        assertNull(KCMember.getMainAuthenticatedMember());
    }

    @Test
    public void aWrongPasswordEndsInTheFailurePath() throws Exception {
        KioskCore core = Kiosk.start();

        assertEquals("[onAuthenticationStart, onAuthenticationFailure]", login(core, "reader@newspaper.example", "wrong").toString());
        assertNull(KCMember.getMainAuthenticatedMember());
        assertNotNull(RealmManager.getRealm().where(KCMember.class).findFirst());
    }

    @Test
    public void theMembersConsumableIsSyncedAndGrantsOneIssueOnce() throws Exception {
        KioskCore core = Kiosk.start();
        Kiosk.refresh(core);
        login(core, "reader@newspaper.example", "harbour-42");
        core.markCatalogChanged();
        Kiosk.await(core, core.scheduleSync()::isDone);

        List<KCConsumable> consumables = Consumables.getUnexpiredUnusedConsumables();
        assertEquals(1, consumables.size());
        KCConsumable consumable = consumables.get(0);
        assertEquals("S-2", consumable.getSale().getMid());
        KCIssue courier = issue("I-COURIER-0502");
        assertEquals(KCIssue.Status.NONE, KCIssue.getStatus(courier));

        KCConsumable.use(core, consumable, courier);
        ConsumeConsumable use = Task.findTask(ConsumeConsumable.class);
        Kiosk.await(core, use::isDone);

        assertNull(String.valueOf(use.getError()), use.getError());
        assertTrue(consumable.getUsed());
        assertEquals(KCIssue.Status.OWNED, KCIssue.getStatus(courier));
        assertTrue(KCIssue.getAddIns(courier).first().getHasRight());
        assertTrue(Consumables.getUnexpiredUnusedConsumables().isEmpty());

        KCConsumable.use(core, consumable, issue("I-TECH-0601"));
        ConsumeConsumable again = Task.findTask(ConsumeConsumable.class);
        Kiosk.await(core, again::isDone);
        assertEquals(409, again.getError().code);
        assertFalse(issue("I-TECH-0601").getHasRight());
    }
}
