/*
 * Loads one issue by its mid from the API, stores it in Realm, and then finishes the loader
 * through an optional price fetch and an optional rights compile. execute posts a start notice to
 * the main thread and sends the issue request. The request callback parses the JSON with Gson and
 * passes the first issue to saveIssue. saveIssue writes the issue in one transaction and then goes
 * to fetchProducts or compileIssue, and compileIssue ends with deliverResult or fail. onFinished
 * returns to the main thread and tells every IssueListener whether the load succeeded or failed,
 * based on getError.
 */
package com.evdarix.lib.mlkc.operations;

import com.google.gson.Gson;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskSettings;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.pressreview.GetIssueDto;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.DateUtils;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.realm.Realm;

import java.util.Collections;
import java.util.Iterator;

public final class IssueLoader extends Task<IssueLoader, IssueLoader.IssueResult>
{
    /**
     * Each callback receives the issue mid. All three are called on the Android main thread,
     * through the RxJava hops in execute and onFinished.
     */
    public interface IssueListener extends KioskListener
    {
        void onStarted(String a_IssueMid);

        void onSucceeded(String a_IssueMid);

        void onFailed(String a_IssueMid);
    }

    /**
     * This result is empty. The data this loader produces is the KCIssue and KCIssueRelease
     * records it writes to Realm.
     */
    public static final class IssueResult
    {
        public IssueResult()
        {
        }
    }

    /**
     * Sent as the "issue" request parameter, reported to listeners and passed to CompileRights. An
     * empty value makes execute fail without sending a request.
     */
    private final String issueMid;

    /**
     * A single Gson instance, created in the constructor and used to parse the issue response.
     */
    private final Gson gson;

    @Override
    protected void execute()
    {
        Object dummySubscriber = new Object();
        // Single.just with observeOn(mainThread) moves notifyStarted onto the main thread while
        // execute keeps running on the background thread. Any error from that hop goes to a
        // consumer that discards it.
        io.reactivex.Single.just(dummySubscriber).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((io.reactivex.functions.Consumer) new io.reactivex.functions.Consumer<Object>()
        {
            @Override
            public final void accept(Object item)
            {
                IssueLoader.callNotifyStarted(IssueLoader.this);
            }
        }, (io.reactivex.functions.Consumer) NoOpErrorConsumer.INSTANCE);

        // A null mid would throw a NullPointerException here, before fail can be reached.
        if (this.issueMid.length() == 0)
        {
            fail("Issue mid is not set");
        }
        else
        {
            requestIssue();
        }
    }

    private final void requestIssue()
    {
        // Asks "issue/retrieve" for this mid in the PDF format only. The product id is the payment
        // service provider from settings, and the issue's parents are requested as well.
        ApiRequest request = new ApiRequest(this.app, "issue", "retrieve");
        request.addParam("accept_formats", Collections.singletonList("x-ml-pdf"));
        request.addParam("issue", this.issueMid);
        KioskCore kCCtx = this.app;
        KioskSettings settings = kCCtx.getSettings();
        request.addParam("with_product_ids", Collections.singletonList(settings.getPaymentServiceProvider()));
        request.addParam("with_parents", Boolean.valueOf(true));
        request.setCallback(new Task.Callback()
        {
            @Override
            public void onFailure(Task a_Sender, Task.TaskError a_Error)
            {
                handleFailure((ApiRequest) a_Sender, a_Error);
            }

            @Override
            public void onSuccess(Task a_Sender, Object a_Result)
            {
                handleSuccess((ApiRequest) a_Sender, (ApiRequest.Result) a_Result);
            }

            public void handleSuccess(ApiRequest sender, ApiRequest.Result result)
            {

                // A null result, a JsonSyntaxException or an empty issues list all fall through to
                // failUnknown. When the list is not empty, only its first element is saved; for
                // issues [A, B], only A is saved.
                if (result != null)
                {
                    try
                    {
                        GetIssueDto response = IssueLoader.this.getGson().fromJson(result.toString(), GetIssueDto.class);
                        if (!response.getIssues().isEmpty())
                        {
                            IssueLoader.handleIssueResponse(IssueLoader.this, response.getIssues().get(0));
                            return;
                        }
                    }
                    catch (com.google.gson.JsonSyntaxException ignored)
                    {
                    }
                }
                IssueLoader.this.failUnknown();
            }

            public void handleFailure(ApiRequest a_Sender, Task.TaskError a_Error)
            {
                IssueLoader.this.failUnknown();
            }
        });
        // The loader does not wait here. It continues only through the callback above.
        this.app.postToMain(request);
    }

    private final void saveIssue(GetIssueDto.IssueDto dto)
    {
        String str;
        // The lookup by mid runs before beginTransaction, so the issue is updated in place if it
        // exists and created only if it does not.
        Realm realm = RealmManager.getRealm();
        KCIssue issue = realm.where(KCIssue.class).equalTo("mid", dto.getMid()).findFirst();
        realm.beginTransaction();
        try
        {
        if (issue == null)
        {
            issue = RealmHelper.createObject(realm, KCIssue.class);
            realm.copyToRealmOrUpdate(issue);
        }
        issue.setMid(dto.getMid());
        issue.setYear(dto.getYear());
        issue.setMonth(dto.getMonth());
        issue.setDay(dto.getDay());
        issue.setDate(DateUtils.parse(dto.getDate()));
        // Only the first product id is kept. An empty list yields "", which later skips the price
        // fetch.
        if (!dto.getProductIds().isEmpty())
        {
            str = dto.getProductIds().get(0);
        }
        else
        {
            str = "";
        }
        issue.setProductIdentifier(str);
        issue.setInCatalog(true);
        // The issue is linked to its parent version only if a KCVersion with that mid is already
        // stored. Otherwise the existing link is left unchanged.
        if (dto.getVersion() != null)
        {
            KCVersion realmQuery = (KCVersion) realm.where(KCVersion.class).equalTo("mid", dto.getVersion().getMid()).findFirst();
            if (realmQuery != null)
            {
                issue.setParentVersion(realmQuery);
            }
        }

        // First release in the PDF format, if any
        Iterable<GetIssueDto.IssueDto.IssueReleaseDto> releases = dto.getReleases();
        // Searches for the first release whose format is "x-ml-pdf", the only format the request
        // accepts. Releases in any other format are ignored.
        GetIssueDto.IssueDto.IssueReleaseDto issueReleaseDto1 = null;
        Iterator iterator = releases.iterator();
        while (iterator.hasNext())
        {
            Object obj = iterator.next();
            if ("x-ml-pdf".equals(((GetIssueDto.IssueDto.IssueReleaseDto) obj).getFormat()))
            {
                issueReleaseDto1 = (GetIssueDto.IssueDto.IssueReleaseDto) obj;
                break;
            }
        }
        GetIssueDto.IssueDto.IssueReleaseDto mineReleaseDto = issueReleaseDto1;
        if (mineReleaseDto != null)
        {
            // Reuses the issue's release in that format if one exists, and creates one otherwise.
            // The parent link and the size are set in both cases.
            KCIssueRelease release = KCIssue.getReleaseWithFormat(issue, mineReleaseDto.getFormat());
            if (release == null)
            {
                release = RealmHelper.createObject(realm, KCIssueRelease.class);
                release.setFormat(mineReleaseDto.getFormat());
                realm.copyToRealmOrUpdate(release);
            }
            release.setParentIssue(issue);
            release.setSize(mineReleaseDto.getSize());
        }
        // computeStatus runs last, after the release fields are written, so it sees the updated
        // release inside the same transaction.
        KCIssue.computeStatus(issue);
        }
        catch (RuntimeException e)
        {
            // On a RuntimeException the transaction is cancelled and the Realm is closed before
            // the exception is rethrown, so nothing from this call is written.
            realm.cancelTransaction();
            realm.close();
            throw e;
        }
        realm.commitTransaction();
        realm.close();
        // The next step starts only after commit and close, so the issue is already stored. For
        // product ids ["p1"], fetchProducts("p1") runs; for [], compileIssue runs directly.
        if (str.length() > 0)
        {
            fetchProducts(str);
        }
        else
        {
            compileIssue();
        }
    }

    /**
     * Fetches prices for the single product id. On success it moves on to compileIssue; on failure
     * it fails the loader. The PriceResult itself is not read here.
     */
    private final void fetchProducts(String str)
    {
        PriceFetcher fetcher = new PriceFetcher(this.app);
        fetcher.setProductIds(Collections.singletonList(str));
        fetcher.setCallback(new Task.Callback()
        {
            @Override
            public void onFailure(Task a_Sender, Task.TaskError a_Error)
            {
                handleFailure((PriceFetcher) a_Sender, a_Error);
            }

            @Override
            public void onSuccess(Task a_Sender, Object a_Result)
            {
                handleSuccess((PriceFetcher) a_Sender, (PriceFetcher.PriceResult) a_Result);
            }

            public void handleSuccess(PriceFetcher sender, PriceFetcher.PriceResult result)
            {
                IssueLoader.callCompileIssue(IssueLoader.this);
            }

            public void handleFailure(PriceFetcher a_Sender, Task.TaskError a_Error)
            {
                IssueLoader.this.fail("Unable to retrieve product");
            }
        });
        this.app.postToMain(fetcher);
    }

    /**
     * This is the last stage. When raw rights are off, the result is delivered at once. When they
     * are on, CompileRights runs for this mid, and the result is delivered only if that succeeds.
     */
    private final void compileIssue()
    {
        KioskCore kCCtx = this.app;
        KioskSettings settings = kCCtx.getSettings();
        if (!settings.isRawRights())
        {
            deliverResult(new IssueLoader.IssueResult());
        }
        else
        {
            CompileRights request = new CompileRights(this.app);
            request.setIssueMid(this.issueMid);
            request.setCallback(new Task.Callback()
            {
                @Override
                public void onFailure(Task a_Sender, Task.TaskError a_Error)
                {
                    handleFailure((CompileRights) a_Sender, a_Error);
                }

                @Override
                public void onSuccess(Task a_Sender, Object a_Result)
                {
                    handleSuccess((CompileRights) a_Sender, (CompileRights.CompileRightsResult) a_Result);
                }

                public void handleSuccess(CompileRights sender, CompileRights.CompileRightsResult result)
                {

                    IssueLoader.this.deliverResult(new IssueLoader.IssueResult());
                }

                public void handleFailure(CompileRights a_Sender, Task.TaskError a_Error)
                {
                    IssueLoader.this.fail("Unable to compile right");
                }
            });
            this.app.postToMain(request);
        }
    }

    /**
     * Listeners that are not IssueListener are set to null and skipped, so only IssueListener
     * instances receive callbacks. notifySucceeded and notifyFailed below use the same filter.
     */
    private final void notifyStarted()
    {
        Iterable listeners = this.app.getListeners();
        for (Object next : listeners)
        {
            if (!(next instanceof IssueListener))
            {
                next = null;
            }
            IssueListener issueListener = (IssueListener) next;
            if (issueListener != null)
            {
                issueListener.onStarted(this.issueMid);
            }
        }
    }

    private final void notifySucceeded()
    {
        Iterable listeners = this.app.getListeners();
        for (Object next : listeners)
        {
            if (!(next instanceof IssueListener))
            {
                next = null;
            }
            IssueListener issueListener = (IssueListener) next;
            if (issueListener != null)
            {
                issueListener.onSucceeded(this.issueMid);
            }
        }
    }

    private final void notifyFailed()
    {
        Iterable listeners = this.app.getListeners();
        for (Object next : listeners)
        {
            if (!(next instanceof IssueListener))
            {
                next = null;
            }
            IssueListener issueListener = (IssueListener) next;
            if (issueListener != null)
            {
                issueListener.onFailed(this.issueMid);
            }
        }
    }

    private final void notifyResult()
    {
        // getError is set by the fail and failUnknown calls in the steps above.
        if (getError() != null)
        {
            notifyFailed();
        }
        else
        {
            notifySucceeded();
        }
    }

    @Override
    protected void onFinished()
    {
        // onFinished uses the same main-thread hop as execute, so onSucceeded or onFailed reaches
        // listeners on the main thread after the task ends.
        Object dummySubscriber = new Object();
        io.reactivex.Single.just(dummySubscriber).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((io.reactivex.functions.Consumer) new io.reactivex.functions.Consumer<Object>()
        {
            @Override
            public final void accept(Object obj)
            {
                IssueLoader.callNotifyResult(IssueLoader.this);
            }
        }, (io.reactivex.functions.Consumer) IgnoringErrorConsumer.INSTANCE);
    }

    public IssueLoader(KioskCore a_KCCtx, String issueMid)
    {
        // The task body runs on a background thread. Listener calls and request posting go to the
        // main thread.
        super(a_KCCtx, ExecutionThread.BACKGROUND);
        this.issueMid = issueMid;
        this.gson = new Gson();
    }

    /**
     * These static bridges let the anonymous callbacks reach the private steps.
     */
    public static final void callNotifyStarted(IssueLoader loader)
    {
        loader.notifyStarted();
    }

    public static final void handleIssueResponse(IssueLoader loader, GetIssueDto.IssueDto dto)
    {
        loader.saveIssue(dto);
    }

    public static final void callCompileIssue(IssueLoader loader)
    {
        loader.compileIssue();
    }

    public static final void callNotifyResult(IssueLoader loader)
    {
        loader.notifyResult();
    }

    public final String getIssueMid()
    {
        return this.issueMid;
    }

    public final Gson getGson()
    {
        return this.gson;
    }


    /**
     * Both error consumers discard any Throwable from the main-thread notification hops.
     */
    private static final class IgnoringErrorConsumer<T> implements io.reactivex.functions.Consumer<Throwable>
    {
        public static final IssueLoader.IgnoringErrorConsumer INSTANCE = new IssueLoader.IgnoringErrorConsumer();

        IgnoringErrorConsumer()
        {
        }

        @Override
        public final void accept(Throwable it)
        {
        }
    }

    private static final class NoOpErrorConsumer<T> implements io.reactivex.functions.Consumer<Throwable>
    {
        public static final IssueLoader.NoOpErrorConsumer INSTANCE = new IssueLoader.NoOpErrorConsumer();

        NoOpErrorConsumer()
        {
        }

        @Override
        public final void accept(Throwable it)
        {
        }
    }
}
