/*
 * Models one publication issue stored in Realm, and holds the static logic that decides whether
 * the issue is owned, purchasable or neither. It also decides what opening, buying or removing its
 * content means for each of its releases. Status writes go through setStatus, which queues one
 * pending change per issue in a shared synchronized map. onMainRealmChange drains that map and
 * posts listener callbacks to the main handler, where each issue is looked up again by objectId.
 * requestContent and removeContent first hop onto the kiosk background handler, then pick releases
 * by format and status. Purchases, downloads, installs and summary fetches are handed to operation
 * objects.
 */
package com.evdarix.lib.mlkc.model;

import android.os.Looper;
import android.text.TextUtils;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.operations.FetchSummaryOperation;
import com.evdarix.lib.mlkc.operations.InstallIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.IssueReleaseDownloadOperation;
import com.evdarix.lib.mlkc.operations.PurchaseOperation;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.realm.KCIssueRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.internal.RealmObjectProxy;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Realm-backed entity whose instance methods are plain accessors; almost all behaviour lives in
 * static methods that take the issue as an argument. Those methods resolve related rows through
 * RealmManager.getRealm() queries on objectId links rather than through stored collections.
 */
public class KCIssue extends RealmObject implements KCIssueRealmProxyInterface
{
    public static final String TAG = KCIssue.class.getSimpleName();

    //region Realm properties

    private String objectId;
    private Date date;
    private Integer year;
    private Integer month;
    private Integer day;
    private Boolean hasRight;
    private Boolean hasRightFromCatalog;
    private Boolean inLibrary;
    private Boolean inCatalog;
    private Boolean isAddIn;
    private Boolean isFree;
    private Boolean isPreview;
    /**
     * Inserted into the cover image addresses built by cover, coverThumbnail and coverLarge, and
     * printed in removeContent's log line; the constructor sets it to an empty string.
     */
    private String mid;
    private String name;
    private Integer number;
    private Integer numberOfArticles;
    private Integer position;
    private String productIdentifier;
    private Integer purchaseAttempts;
    private Integer purchaseSuccesses;
    /**
     * Integer form of Status, read through Status.fromInt; it should be written through setStatus
     * so the change is queued for listeners.
     */
    private Integer rawStatus;
    private String rawUserInfo;

    /**
     * When set, this issue counts as OWNED whenever the parent has the right (see computeStatus);
     * getAddIns runs the reverse query on this link.
     */
    private KCIssue addInParentIssue;
    /**
     * getPreview finds a preview by querying for the issue whose link points here, so a parent
     * issue holds no direct reference to its preview.
     */
    private KCIssue previewParentIssue;
    /**
     * Scopes isTheMostRecentIssue to the issues sharing this version, and supplies the title name
     * used as the prefix in toString.
     */
    private KCVersion parentVersion;
    //endregion

    //region Enums

    public enum Status
    {
        /**
         * Each constant carries the integer stored in rawStatus and a lowercase label that
         * toString returns, so the label is what shows up in log messages that concatenate a
         * status.
         */
        NONE( 0, "none" ),
        PURCHASABLE( 1, "purchasable" ),
        PURCHASING( 2, "purchasing" ),
        OWNED( 3, "owned" ),
        ;

        private final int    value;
        private final String desc;

        Status( int i, String desc )
        {
            value = i;
            this.desc = desc;
        }

        /**
         * Reverse of toInt; any unknown integer, for example 7 or -1, falls to NONE instead of
         * failing, so a corrupt rawStatus reads as an unowned, unpurchasable issue.
         */
        public static Status fromInt( int i )
        {
            Status ret;

            switch( i )
            {
                case 1:
                    ret = Status.PURCHASABLE;
                    break;
                case 2:
                    ret = Status.PURCHASING;
                    break;
                case 3:
                    ret = Status.OWNED;
                    break;

                case 0:
                default:
                    ret = Status.NONE;
                    break;
            }
            return ret;
        }

        public int toInt()
        {
            return value;
        }

        /**
         * Returns the short label, not the constant name, so "status=" + OWNED in a log reads
         * "status=owned".
         */
        public String toString()
        {
            return desc;
        }
    }
    //endregion

    //region Listeners

    public interface ContextListener
            extends KioskListener
    {
        /**
         * Invoked from a Runnable posted to the kiosk main handler, and only for listeners
         * registered on the KioskCore that implement this interface.
         */
        void contextDidChangeStatusOfIssue( KCIssue issue, Status status );
    }

    //endregion

    //region Status changes for the main Realm in the KioskCore

    private static Map<String,StatusChange> sStatusChanges;

    /**
     * Created lazily on first use and wrapped with Collections.synchronizedMap. Callers that read
     * and then modify the map also lock on the map object itself, so their steps are not
     * interleaved with other threads.
     */
    private static Map<String, StatusChange> getStatusChanges()
    {
        if( sStatusChanges == null )
        {
            sStatusChanges = Collections.synchronizedMap( new HashMap<String,StatusChange>() );
        }

        return sStatusChanges;
    }

    /**
     * Keyed by issue objectId, so a newer change for the same issue replaces the older one still
     * waiting to be delivered.
     */
    private static void addStatusChange( final StatusChange change )
    {
        synchronized( getStatusChanges() )
        {
            getStatusChanges().put( change.issueObjectId, change );
        }
    }

    //endregion

    //region Getter & Setter

    public static KCIssue.Status getStatus( KCIssue issue )
    {
        // Goes through Status.fromInt, so an unexpected stored integer comes back as NONE.
        return KCIssue.Status.fromInt( issue.getRawStatus() );
    }

    /**
     * Writes the raw field directly; for a managed object, Realm requires a write transaction
     * around this call, and this method does not open one.
     */
    public static void setStatus( KCIssue issue, KCIssue.Status status )
    {
        final int statusBefore = issue.getRawStatus();
        issue.setRawStatus( status.toInt() );
        // Only a real change is queued, so setting OWNED on an issue that is already OWNED
        // produces no listener callback.
        if( statusBefore != status.toInt() )
        {
            addStatusChange( new StatusChange( issue.getObjectId(), status ) );
        }
    }

    /**
     * Resolves the product by matching productIdentifier in the current thread's Realm. A null
     * identifier returns null without a query, and so does an identifier with no matching product.
     */
    public static KCProduct getProduct( KCIssue issue )
    {
        KCProduct product = null;
        String productIdentifier = issue.getProductIdentifier();
        if( productIdentifier != null )
        {
            product = (KCProduct) RealmManager.getRealm().where( KCProduct.class )
                         .equalTo( "productIdentifier", productIdentifier )
                         .findFirst();
        }
        return product;
    }

    //endregion

    //region Methods

    public static void onMainRealmChange( final KioskCore kioskCore )
    {
        // Copying and clearing happen under the map's lock, so a change recorded by another thread
        // lands either in this batch or in the next one, and is never lost between the copy and
        // the clear.
        synchronized( getStatusChanges() )
        {
            // Works from a snapshot so the loop is not iterating the shared map. If an issue went
            // NONE, then PURCHASABLE, then OWNED before this ran, only one OWNED notification is
            // posted.
            Map<String,StatusChange> statusChanges = new HashMap<String,StatusChange>( getStatusChanges() );
            getStatusChanges().clear();
            for( StatusChange c : statusChanges.values() )
            {
                notifyStatusChanged( kioskCore, c.issueObjectId, c.status );
            }
        }
    }

    /**
     * Passes only the objectId and status across threads; the issue itself is re-fetched inside
     * the Runnable, because Realm objects cannot be used on a thread other than the one that
     * loaded them.
     */
    public static void notifyStatusChanged( final KioskCore kioskCore, final String issueObjectId, final KCIssue.Status status )
    {
        kioskCore.getMainHandler().post( new Runnable()
        {
            @Override
            public void run()
            {
                // Find KCIssue in main realm.
                KCIssue issue = RealmHelper.findByObjectId( RealmManager.getRealm(), KCIssue.class, issueObjectId );
                // The issue may have been deleted between queuing and delivery; in that case the
                // change is logged at verbose level and dropped, and no listener hears about it.
                if( issue == null )
                {
                    AppLog.verbose( TAG, "Failed to notify issue status change because issue (objectId=" + issueObjectId + " status=" + status + ") is null" );
                }
                else
                {
                    // Notify listeners.
                    List<KioskListener> listeners = kioskCore.getListeners();
                    // Every registered KioskListener is visited, but only those implementing
                    // ContextListener receive the callback; other listener types are skipped
                    // silently.
                    for( KioskListener listener : listeners )
                    {
                        if( listener instanceof KCIssue.ContextListener )
                        {
                            ((KCIssue.ContextListener) listener).contextDidChangeStatusOfIssue( issue, status );
                        }
                    }
                }
            }
        } );
    }

    /**
     * Derives the issue status from rights, preview flag, add-in parent and product validity, then
     * aligns each release's status with ownership. It changes Realm objects through setStatus, so
     * it needs the caller's write transaction. PURCHASING is never produced here, so a purchasing
     * issue becomes PURCHASABLE or NONE.
     */
    public static void computeStatus( KCIssue issue )
    {
        final KCIssue.Status statusBefore = KCIssue.getStatus( issue );
        KCIssue.Status statusAfter = Status.NONE;

        // Compute Issue status.
        if( issue.getHasRight() || issue.getIsPreview() || (issue.getAddInParentIssue() != null && issue.getAddInParentIssue().getHasRight()) )
        {
            // Example: an add-in whose own hasRight and isPreview are false becomes OWNED when its
            // addInParentIssue has hasRight true.
            statusAfter = KCIssue.Status.OWNED;
        }
        else if( KCIssue.getStatus( issue ) == KCIssue.Status.OWNED )
        {
            statusAfter = KCIssue.Status.NONE;
        }

        // Product validity is only consulted for issues that are not owned. Example: no rights and
        // a product whose status is VALID gives PURCHASABLE; a missing product or any other
        // product status leaves NONE.
        if( statusAfter == Status.NONE )
        {
            // Compute Product status.
            KCProduct product = KCIssue.getProduct( issue );
            if( product != null )
            {
                KCProduct.Status productStatus = KCProduct.getStatus( product );
                if( productStatus == KCProduct.Status.VALID )
                {
                    statusAfter = KCIssue.Status.PURCHASABLE;
                }
            }
        }
        // Skips the write when the status is unchanged; setStatus would ignore it anyway, but this
        // also avoids touching the field.
        if( statusBefore != statusAfter )
        {
            setStatus( issue, statusAfter );
        }

        // Compute Issue Release status.
        if( KCIssue.getStatus( issue ) != KCIssue.Status.OWNED )
        {
            // Not owned: releases that were DOWNLOADABLE fall back to NONE. Releases that are
            // queued, downloading, downloaded and so on keep their status.
            for( KCIssueRelease release : KCIssue.getReleases( issue ) )
            {
                if( KCIssueRelease.getStatus( release ) == KCIssueRelease.Status.DOWNLOADABLE )
                {
                    KCIssueRelease.setStatus( release, KCIssueRelease.Status.NONE );
                }
            }
        }
        else
        {
            // Owned: only NONE releases are promoted to DOWNLOADABLE, so progress states such as
            // DOWNLOADING or DOWNLOADED are never reset by a repeat call.
            for( KCIssueRelease release : KCIssue.getReleases( issue ) )
            {
                if( KCIssueRelease.getStatus( release ) == KCIssueRelease.Status.NONE )
                {
                    KCIssueRelease.setStatus( release, KCIssueRelease.Status.DOWNLOADABLE );
                }
            }
        }
    }

    /**
     * These cover helpers only concatenate mid into fixed address patterns, with no Realm access.
     * An empty mid, the constructor default, still yields an address with an empty path segment.
     */
    public static String cover( KCIssue issue )
    {
        return "http://static.publisher.example/thumbnail/issue/" + issue.getMid() + "/front/catalog-cover.jpeg";
    }

    public static String coverThumbnail( KCIssue issue )
    {
        return "http://static.publisher.example/thumbnail/issue/" + issue.getMid() + "/front/catalog-cover-thumbnail.jpeg";
    }

    public static String coverThumbnail( String issueMId )
    {
        return "http://static.publisher.example/thumbnail/issue/" + issueMId + "/front/catalog-cover-thumbnail.jpeg";
    }

    public static String coverLarge( KCIssue issue )
    {
        return "http://static.publisher.example/thumbnail/issue/" + issue.getMid() + "/front/catalog-cover-large.jpeg";
    }

    /**
     * Returns every issue whose addInParentIssue has this issue's objectId, as live results from
     * the current thread's Realm; the list is empty when there are none.
     */
    public static RealmResults<KCIssue> getAddIns( KCIssue issue )
    {
        return RealmManager.getRealm().where( KCIssue.class )
                    .equalTo( "addInParentIssue.objectId", issue.getObjectId() )
                    .findAll();
    }

    /**
     * Entry point for opening or acquiring an issue's content. Called off the background looper,
     * it re-posts itself; on that looper it branches on the issue status. A null
     * requestedReleaseFormat means the default release chosen from the preferred formats.
     */
    public static void requestContent( final KioskCore kioskCore, final KCIssue issue, final String requestedReleaseFormat, final com.evdarix.lib.mlkc.core.Status requestContext )
    {
        // If we are not on a background thread, move to background thread straight away
        if( kioskCore.getBackgroundHandler().getLooper() != Looper.myLooper() )
        {
            // Copy the object ID to make it available to the background handler
            final String objectId = issue.getObjectId();

            // The issue is looked up again inside the Runnable by the copied objectId, because the
            // caller's Realm object belongs to the caller's thread.
            kioskCore.getBackgroundHandler().post( new Runnable()
            {
                @Override
                public void run()
                {
                    // The second call runs on the background looper, so it takes the else branch
                    // and does not post again.
                    KCIssue internalIssue = (KCIssue) RealmManager.getRealm().where( KCIssue.class ).equalTo( "objectId", objectId ).findFirst();
                    if( internalIssue != null )
                    {
                        KCIssue.requestContent( kioskCore, internalIssue, requestedReleaseFormat, requestContext );
                    }
                    else
                    {
                        AppLog.error( TAG, "Error when requesting issue content: could not find issue in background worker." );
                    }
                }
            } );
        }
        else
        {
            // Computed before the switch but used only by PURCHASABLE and NONE. OWNED picks its
            // release again without the AVAILABLE or DOWNLOADED filter.
            KCIssueRelease releaseToOpen = KCIssue.getIssueReleaseToOpenOrInstall( kioskCore, issue, requestedReleaseFormat );
            KCIssue.Status status = KCIssue.getStatus( issue );
            switch( status )
            {
                // Owned issues hand the chosen release to KCIssueRelease.requestContent whatever
                // its status, leaving download, install or open to that method. A missing release
                // only logs.
                case OWNED:
                    if( requestedReleaseFormat != null )
                    {
                        KCIssueRelease release = KCIssue.getReleaseWithFormat( issue, requestedReleaseFormat );
                        if( release != null )
                        {
                            KCIssueRelease.requestContent( kioskCore, release, requestContext );
                        }
                        else
                        {
                            AppLog.verbose( TAG, "Cannot request content on issue because there is no release with the requested format: " + requestedReleaseFormat );
                        }
                    }
                    else
                    {
                        KCIssueRelease release = KCIssue.getDefaultRelease( kioskCore, issue );
                        if( release != null )
                        {
                            KCIssueRelease.requestContent( kioskCore, release, requestContext );
                        }
                        else
                        {
                            AppLog.verbose( TAG, "Cannot request content on issue because there is no default release associated with it" );
                        }
                    }
                    break;

                // A release already AVAILABLE or DOWNLOADED is opened without buying. Example: a
                // purchasable issue whose requested format is DOWNLOADED opens directly; if that
                // release is still DOWNLOADABLE, purchase is started instead.
                case PURCHASABLE:
                    if( releaseToOpen != null )
                    {
                        KCIssueRelease.requestContent( kioskCore, releaseToOpen, requestContext );
                    }
                    else
                    {
                        KCIssue.purchase( kioskCore, issue, requestContext );
                    }
                    break;

                // An unowned, unpurchasable issue can still open a release that is already
                // AVAILABLE or DOWNLOADED; otherwise nothing happens beyond a verbose log.
                case NONE:
                    if( releaseToOpen != null )
                    {
                        KCIssueRelease.requestContent( kioskCore, releaseToOpen, requestContext );
                    }
                    else
                    {
                        AppLog.verbose( TAG, "There is nothing to request on issue with status: " + status );
                    }
                    break;

                // A purchase is in flight, so the request is ignored rather than starting a second
                // purchase.
                case PURCHASING:
                    AppLog.verbose( TAG, "There is nothing to request on purchasing issue." );
                    break;
            }
        }
    }

    /**
     * Picks the release for the requested format, or the default release when the format is null,
     * and keeps it only when its status is AVAILABLE or DOWNLOADED. Any other status, or no
     * release, returns null.
     */
    public static KCIssueRelease getIssueReleaseToOpenOrInstall( KioskCore kioskCore, KCIssue issue, String requestedReleaseFormat )
    {
        KCIssueRelease releaseToOpen = null;

        if( requestedReleaseFormat != null )
        {
            KCIssueRelease releaseWithFormat = KCIssue.getReleaseWithFormat( issue, requestedReleaseFormat );
            if( releaseWithFormat != null )
            {
                KCIssueRelease.Status status = KCIssueRelease.getStatus( releaseWithFormat );
                // Example: a release for the requested format in status DOWNLOADING is not
                // returned, so in requestContent a PURCHASABLE issue goes to purchase for that
                // request.
                if( status == KCIssueRelease.Status.AVAILABLE || status == KCIssueRelease.Status.DOWNLOADED )
                {
                    releaseToOpen = releaseWithFormat;
                }
            }
        }
        else
        {
            KCIssueRelease defaultRelease = KCIssue.getDefaultRelease( kioskCore, issue );
            if( defaultRelease != null )
            {
                KCIssueRelease.Status status = KCIssueRelease.getStatus( defaultRelease );
                if( status == KCIssueRelease.Status.AVAILABLE || status == KCIssueRelease.Status.DOWNLOADED )
                {
                    releaseToOpen = defaultRelease;
                }
            }
        }
        return releaseToOpen;
    }

    /**
     * Posts a PurchaseOperation to the main thread carrying only the product identifier, objectId
     * and request context, so the operation does not hold this Realm object.
     */
    public static void purchase( KioskCore kioskCore, KCIssue issue, com.evdarix.lib.mlkc.core.Status requestContext )
    {
        // With purchases disabled, no purchase is attempted at all; the call only asks the kiosk
        // core to update the device id from the Google account.
        if( kioskCore.getSettings().isPurchasesEnabled() )
        {
            // Purchase the issue
            PurchaseOperation operation = new PurchaseOperation( kioskCore, requestContext );
            operation.setProductIdentifier( issue.getProductIdentifier() );
            operation.setIssueObjectId( issue.getObjectId() );
            kioskCore.postToMain( operation );
        }
        else
        {
            // Purchase is disabled
            kioskCore.updateDeviceIdFromGoogleAccount();
        }
    }

    /**
     * Removes downloaded or in-progress content for the issue's releases. A null
     * requestedReleaseFormat targets every release; otherwise only releases whose format matches.
     * Like requestContent, it first moves itself onto the background looper by objectId.
     */
    public static void removeContent( final KioskCore kioskCore, final KCIssue issue, final String requestedReleaseFormat )
    {
        // If we are not on a background thread, move to background thread straight away
        if( kioskCore.getBackgroundHandler().getLooper() != Looper.myLooper() )
        {
            // Copy the object ID to make it available to the background handler
            final String objectId = issue.getObjectId();

            kioskCore.getBackgroundHandler().post( new Runnable()
            {
                @Override
                public void run()
                {
                    KCIssue internalIssue = (KCIssue) RealmManager.getRealm().where( KCIssue.class ).equalTo( "objectId", objectId ).findFirst();
                    if( internalIssue != null )
                    {
                        KCIssue.removeContent( kioskCore, internalIssue, requestedReleaseFormat );
                    }
                    else
                    {
                        AppLog.error( TAG, "Error when removing issue content: could not find issue in background worker." );
                    }
                }
            } );
        }
        else
        {
            // Tracks whether any release was acted on, including a cancelled download or a
            // deferred removal after install; it only controls the closing verbose log.
            boolean triedToRemoveAReleaseContent = false;
            for( KCIssueRelease release : KCIssue.getReleases( issue ) )
            {
                KCIssueRelease.Status status = KCIssueRelease.getStatus( release );
                // Null format matches every release. Example: "pdf" matches a release whose format
                // is "pdf", while a release with a null format matches only when the request is
                // null.
                boolean isCompatibleFormat = requestedReleaseFormat == null || (requestedReleaseFormat != null && requestedReleaseFormat.equals( release.getFormat() ));
                if( isCompatibleFormat )
                {
                    switch( status )
                    {
                        // A DOWNLOADABLE release has no local content, so the issue is only taken
                        // out of the library. This runs in its own write transaction, once per
                        // matching DOWNLOADABLE release.
                        case DOWNLOADABLE:
                            Realm realm = RealmManager.getRealm();
                            realm.beginTransaction();
                            issue.setInLibrary( false );
                            realm.commitTransaction();
                            triedToRemoveAReleaseContent = true;
                            break;

                        // Only download operations whose release id equals this release's objectId are
                        // cancelled. Any partial content is then removed. If no operation matches,
                        // the release does not count as handled.
                        case QUEUED:
                        case DOWNLOADING:
                            for( IssueReleaseDownloadOperation operation : IssueReleaseDownloadOperation.findAllTasks( IssueReleaseDownloadOperation.class ) )
                            {
                                if( operation.getReleaseId() != null && operation.getReleaseId().equals( release.getObjectId() ) )
                                {
                                    operation.cancel();

                                    // Also remove the release content, if some has been created
                                    KCIssueRelease.removeContent( kioskCore, release );

                                    triedToRemoveAReleaseContent = true;
                                }
                            }
                            break;

                        // Content exists or is partially present, so KCIssueRelease.removeContent
                        // is called directly and no operation needs cancelling first.
                        case AVAILABLE:
                        case DOWNLOADED:
                        case PAUSED:
                            KCIssueRelease.removeContent( kioskCore, release );
                            triedToRemoveAReleaseContent = true;
                            break;

                        case INSTALLING:
                            // Here we have to wait until installation is over
                            final String releaseObjectId = release.getObjectId();
                            // Removing files during installation is deferred. Each install
                            // operation for this release gets a fallback callback that removes the
                            // content once installation ends, whether it succeeded or failed.
                            for( InstallIssueReleaseOperation operation : InstallIssueReleaseOperation.findAllTasks( InstallIssueReleaseOperation.class ) )
                            {
                                if( operation.getReleaseObjectId() != null && operation.getReleaseObjectId().equals( release.getObjectId() ) )
                                {
                                    // The callback captures only the release objectId, not the
                                    // Realm object from this loop, because it may fire later on
                                    // another thread.
                                    operation.setFallbackCallback( new Task.Callback<InstallIssueReleaseOperation,InstallIssueReleaseOperation.InstallResult>()
                                    {
                                        @Override
                                        public void onSuccess( InstallIssueReleaseOperation task, InstallIssueReleaseOperation.InstallResult result )
                                        {
                                            removeContent( kioskCore, releaseObjectId );
                                        }

                                        @Override
                                        public void onFailure( InstallIssueReleaseOperation task, Task.TaskError error )
                                        {
                                            removeContent( kioskCore, releaseObjectId );
                                        }

                                        // The helper's name hides the outer KCIssue.removeContent,
                                        // so calls inside the callback reach this helper. It
                                        // re-queries the release, which may have been deleted in
                                        // the meantime, and does nothing when it is gone.
                                        private void removeContent( KioskCore kioskCore, String releaseObjectId )
                                        {
                                            KCIssueRelease release = (KCIssueRelease) RealmManager.getRealm().where( KCIssueRelease.class ).equalTo( "objectId", releaseObjectId ).findFirst();
                                            if( release != null )
                                                KCIssueRelease.removeContent( kioskCore, release );
                                        }
                                    } );
                                    triedToRemoveAReleaseContent = true;
                                }
                            }
                            break;

                        case NONE:
                        default:
                            break;
                    }
                }
            }

            // Reached when no release matched the format, or matching releases were NONE, or no
            // download or install operation was found for a queued, downloading or installing
            // release.
            if( !triedToRemoveAReleaseContent )
            {
                // This means that, in the end, no release could be selected as an content to remove
                AppLog.verbose( TAG, "There is no release content to remove for issue " + issue.getMid() + " (number of releases: " + KCIssue.getReleases( issue ).size() + ")" );
            }
        }
    }

    /**
     * Walks the preferred formats in order and returns the first one the issue has a release for.
     * Example: preferences [epub, pdf] on an issue with only a pdf release give the pdf release. A
     * null or empty list, or no match, returns null.
     */
    public static KCIssueRelease getDefaultRelease( KioskCore kioskCore, KCIssue issue )
    {
        List<String> preferedFormats = kioskCore.getSettings().getPreferredFormats();
        if( preferedFormats != null )
        {
            for( String preferedFormat : preferedFormats )
            {
                KCIssueRelease releaseWithFormat = KCIssue.getReleaseWithFormat( issue, preferedFormat );
                if( releaseWithFormat != null )
                    return releaseWithFormat;
            }
        }
        return null;
    }

    /**
     * Live query on the parentIssue link by objectId; it returns an empty result rather than null
     * when the issue has no releases.
     */
    public static RealmResults<KCIssueRelease> getReleases( KCIssue issue )
    {
        return RealmManager.getRealm().where( KCIssueRelease.class )
                        .equalTo( "parentIssue.objectId", issue.getObjectId() )
                        .findAll();
    }

    /**
     * If several releases share the format, findFirst returns only one of them; null means the
     * issue has no release in that format.
     */
    public static KCIssueRelease getReleaseWithFormat( KCIssue issue, String requestedReleaseFormat )
    {
        return (KCIssueRelease) RealmManager.getRealm().where( KCIssueRelease.class )
                        .equalTo( "parentIssue.objectId", issue.getObjectId() )
                        .equalTo( "format", requestedReleaseFormat )
                        .findFirst();
    }

    /**
     * Matches on the stored integer, so the status is converted with toInt and boxed to match the
     * Integer rawStatus column.
     */
    public static KCIssueRelease getFirstReleaseWithStatus( KCIssue issue, KCIssueRelease.Status status )
    {
        return (KCIssueRelease) RealmManager.getRealm().where( KCIssueRelease.class )
                        .equalTo( "parentIssue.objectId", issue.getObjectId() )
                        .equalTo( "rawStatus", Integer.valueOf( status.toInt() ) )
                        .findFirst();
    }

    /**
     * Finds the issue whose previewParentIssue points at this one, or null when the issue has no
     * preview.
     */
    public static KCIssue getPreview( KCIssue issue )
    {
        return (KCIssue) RealmManager.getRealm().where( KCIssue.class ).equalTo( "previewParentIssue.objectId", issue.getObjectId() ).findFirst();
    }

    /**
     * True only when this issue comes first among its version's issues sorted by date, newest
     * first. An issue with no parent version returns false without a query.
     */
    public static boolean isTheMostRecentIssue( KCIssue issue )
    {
        if( issue.getParentVersion() != null )
        {
            RealmResults<KCIssue> issues = RealmManager.getRealm().where( KCIssue.class )
                    .equalTo( "parentVersion.objectId", issue.getParentVersion().getObjectId() )
                    .findAllSorted( "date", Sort.DESCENDING );

            // The results include this issue itself, so for a linked issue this branch normally
            // runs; the empty check covers a query made from a Realm that does not contain it.
            if( !issues.isEmpty() )
            {
                return ((KCIssue) issues.first()).getObjectId().equals( issue.getObjectId() );
            }
        }

        return false;
    }

    /**
     * Only the objectId is handed to the operation, which runs on the main thread; the summary
     * itself is not stored here.
     */
    public static void fetchSummary( KioskCore kioskCore, KCIssue issue )
    {
        FetchSummaryOperation operation = new FetchSummaryOperation( kioskCore );
        operation.setIssueObjectId( issue.getObjectId() );
        kioskCore.postToMain( operation );
    }
    //endregion

    //region Getter & Setter

    public String getObjectId()
    {
        // Public accessors go through the realmGet$ and realmSet$ methods rather than the fields,
        // so a Realm proxy subclass can supply its own versions. objectId has no public setter; it
        // changes only through realmSet$objectId.
        return realmGet$objectId();
    }

    public java.util.Date getDate()
    {
        return realmGet$date();
    }

    public void setDate( java.util.Date date )
    {
        realmSet$date( date );
    }

    public Integer getYear()
    {
        return realmGet$year();
    }

    public void setYear( Integer year )
    {
        realmSet$year( year );
    }

    public Integer getMonth()
    {
        return realmGet$month();
    }

    public void setMonth( Integer month )
    {
        realmSet$month( month );
    }

    public Integer getDay()
    {
        return realmGet$day();
    }

    public void setDay( Integer day )
    {
        realmSet$day( day );
    }

    public Boolean getHasRight()
    {
        return realmGet$hasRight();
    }

    public void setHasRight( Boolean hasRight )
    {
        realmSet$hasRight( hasRight );
    }

    public Boolean getHasRightFromCatalog()
    {
        return realmGet$hasRightFromCatalog();
    }

    public void setHasRightFromCatalog( Boolean hasRightFromCatalog )
    {
        realmSet$hasRightFromCatalog( hasRightFromCatalog );
    }

    public Boolean getInLibrary()
    {
        return realmGet$inLibrary();
    }

    public void setInLibrary( Boolean inLibrary )
    {
        realmSet$inLibrary( inLibrary );
    }

    public Boolean getInCatalog()
    {
        return realmGet$inCatalog();
    }

    public void setInCatalog( Boolean inCatalog )
    {
        realmSet$inCatalog( inCatalog );
    }

    public Boolean getIsAddIn()
    {
        return realmGet$isAddIn();
    }

    public void setIsAddIn( Boolean isAddIn )
    {
        realmSet$isAddIn( isAddIn );
    }

    public java.lang.Boolean getIsFree()
    {
        return realmGet$isFree();
    }

    public void setIsFree( java.lang.Boolean isFree )
    {
        realmSet$isFree( isFree );
    }

    public Boolean getIsPreview()
    {
        return realmGet$isPreview();
    }

    public void setIsPreview( Boolean isPreview )
    {
        realmSet$isPreview( isPreview );
    }

    public String getMid()
    {
        return realmGet$mid();
    }

    public void setMid( String mid )
    {
        realmSet$mid( mid );
    }

    public String getName()
    {
        return realmGet$name();
    }

    public void setName( String name )
    {
        realmSet$name( name );
    }

    public Integer getNumber()
    {
        return realmGet$number();
    }

    public void setNumber( Integer number )
    {
        realmSet$number( number );
    }

    public Integer getNumberOfArticles()
    {
        return realmGet$numberOfArticles();
    }

    public void setNumberOfArticles( Integer numberOfArticles )
    {
        realmSet$numberOfArticles( numberOfArticles );
    }

    public Integer getPosition()
    {
        return realmGet$position();
    }

    public void setPosition( Integer position )
    {
        realmSet$position( position );
    }

    public String getProductIdentifier()
    {
        return realmGet$productIdentifier();
    }

    public void setProductIdentifier( String productIdentifier )
    {
        realmSet$productIdentifier( productIdentifier );
    }

    public Integer getPurchaseAttempts()
    {
        return realmGet$purchaseAttempts();
    }

    public void setPurchaseAttempts( Integer purchaseAttempts )
    {
        realmSet$purchaseAttempts( purchaseAttempts );
    }

    public Integer getPurchaseSuccesses()
    {
        return realmGet$purchaseSuccesses();
    }

    public void setPurchaseSuccesses( Integer purchaseSuccesses )
    {
        realmSet$purchaseSuccesses( purchaseSuccesses );
    }

    /**
     * May hold any integer; getStatus maps it through Status.fromInt, so callers should prefer
     * that over reading this directly.
     */
    public Integer getRawStatus()
    {
        return realmGet$rawStatus();
    }

    public void setRawStatus( Integer rawStatus )
    {
        realmSet$rawStatus( rawStatus );
    }

    public String getRawUserInfo()
    {
        return realmGet$rawUserInfo();
    }

    public void setRawUserInfo( String rawUserInfo )
    {
        realmSet$rawUserInfo( rawUserInfo );
    }

    public KCIssue getAddInParentIssue()
    {
        return realmGet$addInParentIssue();
    }

    public void setAddInParentIssue( KCIssue addInParentIssue )
    {
        realmSet$addInParentIssue( addInParentIssue );
    }

    public KCIssue getPreviewParentIssue()
    {
        return realmGet$previewParentIssue();
    }

    public void setPreviewParentIssue( KCIssue previewParentIssue )
    {
        realmSet$previewParentIssue( previewParentIssue );
    }

    public KCVersion getParentVersion()
    {
        return realmGet$parentVersion();
    }

    public void setParentVersion( KCVersion parentVersion )
    {
        realmSet$parentVersion( parentVersion );
    }

    //endregion

    //region Inner Class

    private static class StatusChange
    {
        /**
         * Captures only the objectId and the new status, no Realm object, so it can be queued on
         * one thread and delivered on the main thread.
         */
        public final String  issueObjectId;
        public final Status status;

        public StatusChange( String objectId, Status status )
        {
            this.issueObjectId = objectId;
            this.status = status;
        }
    }
    //endregion


    public KCIssue()
    {
        // Inside a Realm proxy, the object context is injected before any realmSet$ call, so the
        // default values below go through the proxy.
        if(this instanceof RealmObjectProxy)
            ((RealmObjectProxy)this).realm$injectObjectContext();

        // Defaults: empty strings for objectId and mid, false for every flag, zero counters and
        // NONE status. date, year, month, day, name, number, position, productIdentifier,
        // rawUserInfo and all three links stay null.
        realmSet$objectId("");
        realmSet$hasRight(false);
        realmSet$hasRightFromCatalog(false);
        realmSet$inLibrary(false);
        realmSet$inCatalog(false);
        realmSet$isAddIn(false);
        realmSet$isFree(false);
        realmSet$isPreview(false);

        realmSet$mid("");
        realmSet$numberOfArticles(0);

        realmSet$purchaseAttempts(0);
        realmSet$purchaseSuccesses(0);

        realmSet$rawStatus(Status.NONE.toInt());
    }

    @Override
    public String toString()
    {
        // Builds a display label: the title name from the parent version when present, then either
        // the issue number or a zero-padded date.
        String str = "";

        if( getParentVersion() != null && getParentVersion().getParentTitle() != null && !TextUtils.isEmpty( getParentVersion().getParentTitle().getName() ) )
        {
            str = getParentVersion().getParentTitle().getName();
        }

        // A null or zero number switches to the date form. Example: title T with number 12 gives
        // "T n°12"; with no title, number 0, year 5, month 3 and day 9 give " 0005-03-09", with a
        // leading space.
        if( getNumber() != null && getNumber() != 0 )
        {
            str += " n°" + getNumber().toString();
        }
        else
        {
            Integer year = getYear();
            Integer month = getMonth();
            Integer day = getDay();
            // The null Locale means the digits are formatted without localization; a null year,
            // month or day argument is printed by the formatter as the text null instead of
            // digits.
            str += " " + String.format( (Locale) null, "%04d-%02d-%02d", year, month, day );
        }

        return str;
    }

    /**
     * Backing accessors required by the Realm proxy interface; on an unmanaged object they read
     * and write the plain fields. The public getters and setters above are built on them.
     */
    @Override
    public KCIssue realmGet$addInParentIssue() {
        return addInParentIssue;
    }

    @Override
    public Date realmGet$date() {
        return date;
    }

    @Override
    public Integer realmGet$day() {
        return day;
    }

    @Override
    public Boolean realmGet$hasRight() {
        return hasRight;
    }

    @Override
    public Boolean realmGet$hasRightFromCatalog() {
        return hasRightFromCatalog;
    }

    @Override
    public Boolean realmGet$inCatalog() {
        return inCatalog;
    }

    @Override
    public Boolean realmGet$inLibrary() {
        return inLibrary;
    }

    @Override
    public Boolean realmGet$isAddIn() {
        return isAddIn;
    }

    @Override
    public Boolean realmGet$isFree() {
        return isFree;
    }

    @Override
    public Boolean realmGet$isPreview() {
        return isPreview;
    }

    @Override
    public String realmGet$mid() {
        return mid;
    }

    @Override
    public Integer realmGet$month() {
        return month;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public Integer realmGet$number() {
        return number;
    }

    @Override
    public Integer realmGet$numberOfArticles() {
        return numberOfArticles;
    }

    @Override
    public String realmGet$objectId() {
        return objectId;
    }

    @Override
    public KCVersion realmGet$parentVersion() {
        return parentVersion;
    }

    @Override
    public Integer realmGet$position() {
        return position;
    }

    @Override
    public KCIssue realmGet$previewParentIssue() {
        return previewParentIssue;
    }

    @Override
    public String realmGet$productIdentifier() {
        return productIdentifier;
    }

    @Override
    public Integer realmGet$purchaseAttempts() {
        return purchaseAttempts;
    }

    @Override
    public Integer realmGet$purchaseSuccesses() {
        return purchaseSuccesses;
    }

    @Override
    public Integer realmGet$rawStatus() {
        return rawStatus;
    }

    @Override
    public String realmGet$rawUserInfo() {
        return rawUserInfo;
    }

    @Override
    public Integer realmGet$year() {
        return year;
    }

    /**
     * The setters assign the field without any validation or status bookkeeping; status changes
     * must go through setStatus to reach listeners.
     */
    @Override
    public void realmSet$addInParentIssue( KCIssue kcIssue )
    {
        this.addInParentIssue = kcIssue;
    }

    @Override
    public void realmSet$date( Date date )
    {
        this.date = date;
    }

    @Override
    public void realmSet$day( Integer integer )
    {
        this.day = integer;
    }

    @Override
    public void realmSet$hasRight( Boolean aBoolean )
    {
        this.hasRight = aBoolean;
    }

    @Override
    public void realmSet$hasRightFromCatalog( Boolean aBoolean )
    {
        this.hasRightFromCatalog = aBoolean;
    }

    @Override
    public void realmSet$inCatalog( Boolean aBoolean )
    {
        this.inCatalog = aBoolean;
    }

    @Override
    public void realmSet$inLibrary( Boolean aBoolean )
    {
        this.inLibrary = aBoolean;
    }

    @Override
    public void realmSet$isAddIn( Boolean aBoolean )
    {
        this.isAddIn = aBoolean;
    }

    @Override
    public void realmSet$isFree( Boolean aBoolean )
    {
        this.isFree = aBoolean;
    }

    @Override
    public void realmSet$isPreview( Boolean aBoolean )
    {
        this.isPreview = aBoolean;
    }

    @Override
    public void realmSet$mid( String s )
    {
        this.mid = s;
    }

    @Override
    public void realmSet$month( Integer integer )
    {
        this.month = integer;
    }

    @Override
    public void realmSet$name( String s )
    {
        this.name = s;
    }

    @Override
    public void realmSet$number( Integer integer )
    {
        this.number = integer;
    }

    @Override
    public void realmSet$numberOfArticles( Integer integer )
    {
        this.numberOfArticles = integer;
    }

    /**
     * The only way objectId is written here. Every cross-thread lookup in this class relies on
     * this value to find the issue again.
     */
    @Override
    public void realmSet$objectId( String s )
    {
        this.objectId = s;
    }

    @Override
    public void realmSet$parentVersion( KCVersion kcVersion )
    {
        this.parentVersion = kcVersion;
    }

    @Override
    public void realmSet$position( Integer integer )
    {
        this.position = integer;
    }

    @Override
    public void realmSet$previewParentIssue( KCIssue kcIssue )
    {
        this.previewParentIssue = kcIssue;
    }

    @Override
    public void realmSet$productIdentifier( String s )
    {
        this.productIdentifier = s;
    }

    @Override
    public void realmSet$purchaseAttempts( Integer integer )
    {
        this.purchaseAttempts = integer;
    }

    @Override
    public void realmSet$purchaseSuccesses( Integer integer )
    {
        this.purchaseSuccesses = integer;
    }

    /**
     * Bypasses setStatus, so a value written here is not queued for listeners by
     * onMainRealmChange.
     */
    @Override
    public void realmSet$rawStatus( Integer integer )
    {
        this.rawStatus = integer;
    }

    @Override
    public void realmSet$rawUserInfo( String s )
    {
        this.rawUserInfo = s;
    }

    @Override
    public void realmSet$year( Integer integer )
    {
        this.year = integer;
    }
}
