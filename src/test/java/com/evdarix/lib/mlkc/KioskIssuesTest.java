/*
 * Tests how the kiosk core fetches issues and stores them in Realm: a version's issues inside a
 * date window, subscribers that join a fetch already running, one issue loaded by mid, and an
 * issue summary turned into articles. Each test starts a core, most of them refresh the catalogue,
 * and then start an operation the way the app's screens do. Each waits with Kiosk.await until the
 * operation is done or until a listener registered with Kiosk.listen has heard onSucceeded or
 * onFailed. Results are read back through RealmManager's Realm and requests through KioskServer's
 * record. Failure paths use the mid I-NONE or a version that exists only in the local Realm.
 */
package com.evdarix.lib.mlkc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evdarix.app.AppLauncher;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueArticle;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.operations.FetchRemoteIssuesOperation;
import com.evdarix.lib.mlkc.operations.FetchSummaryOperation;
import com.evdarix.lib.mlkc.operations.IssueLoader;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.IssueOperations;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.DateUtils;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.issues.IssueQuery;
import com.evdarix.mlks.issues.IssueRepository;
import com.evdarix.stubs.server.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KioskIssuesTest {

    /**
     * Returns the first stored object of the type with that mid, or null when there is none, so
     * tests can also assert that something was not stored.
     */
    private static <E extends io.realm.RealmObject> E find(Class<E> type, String mid) {
        return RealmManager.getRealm().where(type).equalTo("mid", mid).findFirst();
    }

    /** Fetches as the title screen does (KCVersion.fetchIssuesWithDates) and waits for the operation. */
    private static FetchRemoteIssuesOperation fetch(KioskCore core, KCVersion version, String start, String end) throws Exception {
        // The last argument is null; the test finds the started operation through Task.findTask
        // instead and waits for it to be done.
        KCVersion.fetchIssuesWithDates(core, version, DateUtils.parse(start), DateUtils.parse(end), null);
        FetchRemoteIssuesOperation operation = Task.findTask(FetchRemoteIssuesOperation.class);
        Kiosk.await(core, operation::isDone);
        return operation;
    }

    @Test
    public void theIssuesOfAVersionInADateWindowAreStored() throws Exception {
        KioskCore core = Kiosk.start();
        // The refresh stores the catalogue's versions, so V-COURIER can be found in Realm before
        // its issues are fetched.
        Kiosk.refresh(core);

        // The checks below expect this window to take I-COURIER-0502 into the catalog and to leave
        // I-COURIER-0501 out of it.
        FetchRemoteIssuesOperation fetched = fetch(core, find(KCVersion.class, "V-COURIER"), "2024-05-02T00:00:00+00:00", "2024-05-31T00:00:00+00:00");

        assertNull(fetched.getError());
        Map<String, Object> sent = KioskServer.recorded("issue.retrieve").get(0);
        assertEquals("V-COURIER", sent.get("version"));
        // Only the day part of the sent start date is compared, so the time and zone format of the
        // sent value do not matter.
        assertTrue(((String) sent.get("start_date")).startsWith("2024-05-02"));
        KCIssue inWindow = find(KCIssue.class, "I-COURIER-0502");
        assertTrue(inWindow.getInCatalog());
        // The fetch also stores the issue's preview and add-ins and links them to the issue.
        assertEquals("P-COURIER-0502", KCIssue.getPreview(inWindow).getMid());
        assertEquals("A-COURIER-0502-SPORT", KCIssue.getAddIns(inWindow).first().getMid());
        assertFalse(find(KCIssue.class, "I-COURIER-0501").getInCatalog());
        // The version's fetching state is checked apart from the operation being done, so the test
        // waits until it reads FINISHED.
        Kiosk.await(core, () -> KCVersion.getFetchingstate(core, find(KCVersion.class, "V-COURIER")) == KCVersion.FetchingState.FINISHED);

        Realm realm = RealmManager.getRealm();
        // A version created only in the local Realm, fetched with no window, is expected to make
        // the operation fail with code 404.
        realm.beginTransaction();
        RealmHelper.createObject(realm, KCVersion.class).setMid("V-GONE");
        realm.commitTransaction();
        assertEquals(404, fetch(core, find(KCVersion.class, "V-GONE"), null, null).getError().code);
    }

    @Test
    public void everySubscriberThatJoinsARunningFetchGetsTheIssues() throws Exception {
        KioskCore core = Kiosk.start();
        Kiosk.refresh(core);
        AppLauncher.newProcess();
        // a brand whose readers sign in: the repository joins a fetch that runs
        IssueRepository repository = IssueRepository.getInstance(new KioskConfig() {
            @Override
            public int getLoginMode() {
                // The repository is built with login mode 1.
                return 1;
            }
        }, core);
        KCVersion version = find(KCVersion.class, "V-COURIER");
        KCVersion.fetchIssues(core, version);
        // Idling the background looper lets the fetch begin, so its state is FETCHING when the
        // subscribers below join.
        shadowOf(core.getBackgroundHandler().getLooper()).idle();
        assertEquals(KCVersion.FetchingState.FETCHING, KCVersion.getFetchingstate(core, version));

        // The list is copy-on-write because the subscribers add to it while the await polls its
        // size.
        List<RealmResults<KCIssue>> heard = new CopyOnWriteArrayList<>();
        // Two identical queries subscribe while the fetch runs; both are expected to be answered,
        // not only the first.
        for (int i = 0; i < 2; i++) {
            repository.getIssues(new IssueQuery.VersionQuery(version.getObjectId(), true, "date", Sort.DESCENDING, ""))
                    .subscribe((issues, error) -> heard.add(issues));
        }
        Kiosk.await(core, () -> heard.size() == 2);
        assertTrue(heard.get(0).size() > 0);
        // Waiting for FINISHED leaves no fetch running when the test ends.
        Kiosk.await(core, () -> KCVersion.getFetchingstate(core, version) == KCVersion.FetchingState.FINISHED);
        AppLauncher.newProcess();
    }

    @Test
    public void oneIssueIsLoadedByMidOnceAtATime() throws Exception {
        KioskCore core = Kiosk.start();
        // The returned record collects the names of the IssueLoader.IssueListener methods called
        // on this core.
        Kiosk.Heard heard = Kiosk.listen(core, IssueLoader.IssueListener.class);
        Map<String, Object> weekend = null;
        // The catalogue's issue maps are edited in place, so the weekend issue's map is found by
        // its mid.
        for (Object issue : (List<?>) KioskServer.catalog().get("issues")) {
            if ("I-WEEKEND-0504".equals(((Map<?, ?>) issue).get("mid"))) {
                weekend = (Map<String, Object>) issue;
            }
        }
        // sold under no product, so the loader needs no store prices
        Object products = weekend.remove("product_ids");
        // The finally block puts product_ids back so the shared catalogue is unchanged for later
        // tests, even when the wait fails.
        try {
            // The same mid is started twice in a row; the single issue.retrieve call asserted
            // below shows the second start did not load it again.
            IssueOperations.startIssueOperation(core, "I-WEEKEND-0504");
            IssueOperations.startIssueOperation(core, "I-WEEKEND-0504");
            Kiosk.await(core, () -> heard.names.contains("onSucceeded"));
        } finally {
            weekend.put("product_ids", products);
        }

        assertEquals(1, KioskServer.recorded("issue.retrieve").size());
        KCIssue issue = find(KCIssue.class, "I-WEEKEND-0504");
        // The issue's year, month and day are stored as separate numbers from its date.
        assertEquals(Integer.valueOf(2024), issue.getYear());
        assertEquals(Integer.valueOf(5), issue.getMonth());
        assertEquals(Integer.valueOf(4), issue.getDay());
        KCIssueRelease release = KCIssue.getReleaseWithFormat(issue, "x-ml-pdf");
        // The release found by format is linked back to the issue that owns it.
        assertEquals(issue.getObjectId(), release.getParentIssue().getObjectId());

        // A mid the catalogue does not hold is expected to end in onFailed and to store no issue.
        IssueOperations.startIssueOperation(core, "I-NONE");
        Kiosk.await(core, () -> heard.names.contains("onFailed"));
        assertNull(find(KCIssue.class, "I-NONE"));
    }

    @Test
    public void theSummaryOfAnIssueBecomesItsArticles() throws Exception {
        KioskCore core = Kiosk.start();
        Kiosk.refresh(core);
        // The record collects the names of the FetchSummaryOperation.SummaryListener methods
        // called on this core.
        Kiosk.Heard heard = Kiosk.listen(core, FetchSummaryOperation.SummaryListener.class);
        KCIssue issue = find(KCIssue.class, "I-WEEKEND-0504");

        KCIssue.fetchSummary(core, issue);
        Kiosk.await(core, () -> heard.names.contains("onSucceeded"));

        // Sorting by position makes index 0 the summary's first article.
        RealmResults<KCIssueArticle> articles = RealmManager.getRealm().where(KCIssueArticle.class)
                .equalTo("issue.objectId", issue.getObjectId()).findAllSorted("position", Sort.ASCENDING);
        assertEquals(2, articles.size());
        assertEquals("The long road to the election", articles.get(0).getTitle());
        assertEquals("Politics", articles.get(0).getRubricName());
        assertEquals(Integer.valueOf(2), articles.get(1).getStartPage());
        assertEquals("Our book of the week.", articles.get(1).getAbstractText());
        // Storing the summary also sets the issue's article count, here 2.
        assertEquals(Integer.valueOf(2), issue.getNumberOfArticles());

        Realm realm = RealmManager.getRealm();
        realm.beginTransaction();
        // An issue made only in the local Realm has no summary to fetch, so onFailed is expected.
        KCIssue unknown = RealmHelper.createObject(realm, KCIssue.class);
        unknown.setMid("I-NONE");
        realm.commitTransaction();
        KCIssue.fetchSummary(core, unknown);
        Kiosk.await(core, () -> heard.names.contains("onFailed"));
    }
}
