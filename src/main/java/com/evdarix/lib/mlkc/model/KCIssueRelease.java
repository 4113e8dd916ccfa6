/*
 * Persists one downloadable release of a KCIssue as a Realm object and drives its content
 * lifecycle through an integer status. Static entry points such as requestContent, download,
 * install, open and pauseDownload check the current Status, move to the background handler where
 * needed by re-querying the release by objectId, write the next status inside a Realm transaction
 * and post an operation object to the main handler. setStatus records each real change in a shared
 * synchronized map keyed by objectId, and onMainRealmChange later drains that map into main-thread
 * callbacks to ContextListener instances. Download progress per release lives in a separate
 * in-memory map that is written only on the main looper.
 */
package com.evdarix.lib.mlkc.model;

import android.os.Looper;
import android.widget.Toast;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.R;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.operations.InstallIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.IssueReleaseDownloadOperation;
import com.evdarix.lib.mlkc.operations.PrepareReleaseForReadingOperation;
import com.evdarix.lib.mlkc.operations.RemoveIssueReleaseOperation;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.realm.KCIssueReleaseRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.internal.RealmObjectProxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class KCIssueRelease extends RealmObject implements KCIssueReleaseRealmProxyInterface
{
	public static final String TAG = KCIssueRelease.class.getSimpleName();

	/**
	 * Each value is stored as its int in rawStatus, and 5 is not used. toString gives the
	 * lower-case description rather than the constant name.
	 */
	public enum Status
	{
		NONE(0, "none"),
		QUEUED(1, "queued"),
		DOWNLOADABLE(2, "downloadable"),
		DOWNLOADING(3, "downloading"),
		PAUSED(4, "paused"),
		DOWNLOADED(6, "downloaded"),
		INSTALLING(7, "installing"),
		AVAILABLE(8, "available");

		private final int value;
		private final String description;

		Status(int value, String description)
		{
			this.value = value;
			this.description = description;
		}

		/**
		 * Any value without a case, such as 5 or -1, falls through and yields NONE, so an unknown
		 * stored value reads as NONE.
		 */
		public static Status fromInt(int rawStatusValue)
		{
			Status status = NONE;

			switch(rawStatusValue)
			{
				case 0:
					status = NONE;
					break;
				case 1:
					status = QUEUED;
					break;
				case 2:
					status = DOWNLOADABLE;
					break;
				case 3:
					status = DOWNLOADING;
					break;
				case 4:
					status = PAUSED;
					break;
				case 6:
					status = DOWNLOADED;
					break;
				case 7:
					status = INSTALLING;
					break;
				case 8:
					status = AVAILABLE;
					break;
			}

			return status;
		}

		public int toInt() {
			return value;
		}

		public String toString() {
			return description;
		}
	}

	/**
	 * Receives status transitions for a release together with its parent issue, delivered on the
	 * main handler by notifyStatusChanged.
	 */
	public interface ContextListener extends KioskListener
	{
		void contextDidChangeStatusOfIssueRelease(KCIssue issue, KCIssueRelease issueRelease, Status status);
	}

	/**
	 * One pending notification, kept only until onMainRealmChange drains it.
	 */
	private static class StatusChange
	{
		public final String releaseObjectId;
		public final Status status;

		public StatusChange(String releaseObjectId, Status status)
		{
			this.releaseObjectId = releaseObjectId;
			this.status = status;
		}
	}

	/**
	 * A mutable record whose fields setDownloadProgress changes in place, so a caller holding the
	 * object sees later updates.
	 */
	public static class DownloadProgress
	{
		public long position;
		public long total;

		public DownloadProgress(long position, long total)
		{
			this.position = position;
			this.total = total;
		}
	}

	/**
	 * Both maps are created lazily and keyed by release objectId. They live only in memory and are
	 * not persisted with the Realm object.
	 */
	private static Map<String, DownloadProgress> sDownloadProgressMap;
	private static Map<String, StatusChange> sStatusChanges;

	private static Map<String, StatusChange> getStatusChanges()
	{
		if (sStatusChanges == null)
			sStatusChanges = Collections.synchronizedMap(new HashMap<String, StatusChange>());

		return sStatusChanges;
	}

	/**
	 * Synchronizing explicitly on the map makes this put and the copy-and-clear in
	 * onMainRealmChange exclude each other. A second change for the same release replaces the
	 * first, so only the latest status per release is delivered.
	 */
	private static void addStatusChange(StatusChange statusChange)
	{
		synchronized (getStatusChanges())
		{
			getStatusChanges().put(statusChange.releaseObjectId, statusChange);
		}
	}

	private static Map<String, DownloadProgress> getDownloadProgressMap()
	{
		if (sDownloadProgressMap == null)
			sDownloadProgressMap = Collections.synchronizedMap(new HashMap<String, DownloadProgress>());

		return sDownloadProgressMap;
	}

	/**
	 * When no entry exists yet, a fresh record with position 0 and total Long.MAX_VALUE is stored
	 * and returned, so the fraction position/total reads as 0 instead of dividing by zero.
	 */
	public static DownloadProgress getDownloadProgress(KCIssueRelease release)
	{
		DownloadProgress progress = getDownloadProgressMap().get(release.getObjectId());

		if (progress == null)
		{
			progress = new DownloadProgress(0, Long.MAX_VALUE);
			getDownloadProgressMap().put(release.getObjectId(), progress);
		}

		return progress;
	}

	public static void setDownloadProgress(final KioskCore KCCtx, final KCIssueRelease release, final long position, final long total)
	{
		// Thread safe
		if (KCCtx.getMainHandler().getLooper().getThread() == Thread.currentThread()) {

			// On the main looper's thread the shared record is updated directly. From any other
			// thread the same call is reposted to the main handler, so all writes happen on one
			// thread and may land after this method returns.
			DownloadProgress progress = getDownloadProgress(release);
			progress.position = position;
			progress.total = total;

		} else {
			KCCtx.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					setDownloadProgress(KCCtx, release, position, total);
				}
			});
		}
	}

	public static Status getStatus(KCIssueRelease release) {
		return Status.fromInt(release.getRawStatus());
	}

	/**
	 * The requested status is adjusted against the parent issue before it is stored. With an OWNED
	 * issue, NONE becomes DOWNLOADABLE, and with any other issue status, DOWNLOADABLE becomes
	 * NONE. For example, setStatus(release, NONE) on an owned issue stores 2. The callers in this
	 * class run it inside a Realm write transaction.
	 */
	public static void setStatus(KCIssueRelease release, Status status) {

		int previousStatus = release.getRawStatus();

		KCIssue issue = release.getParentIssue();

		if (issue != null) {
			KCIssue.Status issueStatus = KCIssue.getStatus(issue);

			if (issueStatus == KCIssue.Status.OWNED && status == Status.NONE)
				status = Status.DOWNLOADABLE;
			else if (issueStatus != KCIssue.Status.OWNED && status == Status.DOWNLOADABLE)
				status = Status.NONE;
		}

		release.setRawStatus(status.toInt());

		// A change is queued only when the stored int actually differs, so writing the same status
		// twice produces no notification.
		if (previousStatus != status.toInt()) {
			KCIssueRelease.addStatusChange(new StatusChange(release.getObjectId(), status));
		}
	}

	/**
	 * Copies and clears the pending map under its lock, then notifies each entry. Because
	 * notifyStatusChanged only posts, listeners run later on the main handler, and iteration
	 * follows HashMap order rather than the order in which changes were made.
	 */
	public static void onMainRealmChange(KioskCore KCCtx) {

		synchronized (getStatusChanges()) {
			Map<String, StatusChange> statusChanges = new HashMap<>(getStatusChanges());
			getStatusChanges().clear();

			for (StatusChange change : statusChanges.values())
				notifyStatusChanged(KCCtx, change.releaseObjectId, change.status);
		}
	}
	
	public static void notifyStatusChanged(final KioskCore KCCtx, final String releaseObjectId, final Status status)
	{
		KCCtx.getMainHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				// The release is re-read by objectId on the main thread instead of being captured,
				// because Realm objects are bound to the thread that loaded them. A release
				// deleted in the meantime is only logged.
				KCIssueRelease release = RealmHelper.findByObjectId(RealmManager.getRealm(), KCIssueRelease.class, releaseObjectId);

				if (release == null)
				{
					AppLog.verbose(TAG, "Failed to notify release status change because release (objectId=" + releaseObjectId + " status=" + status + ") is null");
					return;
				}

				KCIssue issue = release.getParentIssue();

				if (issue == null)
				{
					AppLog.verbose(TAG, "Failed to notify release status change because issue (release.objectId=" + releaseObjectId + " status=" + status + ") is null");

					return;
				}

				// Only listeners that implement ContextListener receive the callback, and all
				// others are skipped.
				for (KioskListener listener : KCCtx.getListeners()) {
					if (listener instanceof ContextListener)
						((ContextListener) listener).contextDidChangeStatusOfIssueRelease(issue, release, status);
				}
			}
		});
	}

	/**
	 * The current status picks the action. AVAILABLE opens, DOWNLOADED installs, PAUSED and
	 * DOWNLOADABLE download, QUEUED and DOWNLOADING pause, and NONE and INSTALLING only log.
	 */
	public static void requestContent(final KioskCore KCCtx, final KCIssueRelease release, final com.evdarix.lib.mlkc.core.Status requestContext) {

		if (KCCtx.getBackgroundHandler().getLooper() != Looper.myLooper()) {
			// Only the objectId crosses to the background thread. The release is looked up again
			// there and the call repeats, this time taking the else branch.
			final String objectId = release.getObjectId();

			KCCtx.getBackgroundHandler().post(new Runnable() {
				@Override
				public void run() {
					// Thread-bound
					KCIssueRelease release = RealmManager.getRealm().where(KCIssueRelease.class).equalTo("objectId", objectId).findFirst();

					if (release != null) {
						KCIssueRelease.requestContent(KCCtx, release, requestContext);
					} else {
						AppLog.error(TAG, "Error when requesting release content: could not find release in background worker.");
					}
				}
			});
		} else {

			Status status = getStatus(release);

			switch (status) {
				case NONE:
					AppLog.verbose(TAG, "There is nothing to request on release with status: " + status);
					break;

				case AVAILABLE:
					open(KCCtx, release, requestContext);
					break;

				case DOWNLOADED:
					install(KCCtx, release, requestContext);
					break;

				case PAUSED:
					download(KCCtx, release, requestContext);
					break;

				// A request on a queued or active download acts as a pause, and a later request on
				// the resulting PAUSED status downloads again.
				case QUEUED:
					pauseDownload(release);
					break;

				case DOWNLOADING:
					pauseDownload(release);
					break;

				case DOWNLOADABLE:
					download(KCCtx, release, requestContext);
					break;

				case INSTALLING:
					AppLog.verbose(TAG, "There is nothing to request on installing release.");
					break;
			}
		}
	}

	public static IssueReleaseDownloadOperation getCurrentDownloadOperation(KCIssueRelease release) {
		for (IssueReleaseDownloadOperation operation : Task.findAllTasks(IssueReleaseDownloadOperation.class)) {
			// Linear scan of all tasks of this type. Matches on getReleaseId() equal to the release
			// objectId and returns the first match, or null.
			if (release.getObjectId().equals(operation.getReleaseId())) {
				return operation;
			}
		}

		return null;
	}

	/**
	 * Performs the same linear scan as the download lookup, but matches on getReleaseObjectId.
	 */
	public static InstallIssueReleaseOperation getCurrentInstallOperation(KCIssueRelease release) {
		for (InstallIssueReleaseOperation operation : Task.findAllTasks(InstallIssueReleaseOperation.class)) {
			if (release.getObjectId().equals(operation.getReleaseObjectId())) {
				return operation;
			}
		}

		return null;
	}

	public static PrepareReleaseForReadingOperation getCurrentPrepareForReadingOperation(KCIssueRelease release) {
		for (PrepareReleaseForReadingOperation operation : Task.findAllTasks(PrepareReleaseForReadingOperation.class)) {
			if (release.getObjectId().equals(operation.getReleaseId())) {
				return operation;
			}
		}

		return null;
	}

	public static RemoveIssueReleaseOperation getCurrentRemoveOperation(KCIssueRelease release) {
		for (RemoveIssueReleaseOperation operation : Task.findAllTasks(RemoveIssueReleaseOperation.class)) {
			if (release.getObjectId().equals(operation.getReleaseId())) {
				return operation;
			}
		}

		return null;
	}

	/**
	 * Returns the first release whose contentPath equals the argument, using the calling thread's
	 * Realm.
	 */
	public static KCIssueRelease getRelaseFromContentPath(String contentPath) {

		return RealmManager.getRealm().where(KCIssueRelease.class).equalTo("contentPath", contentPath).findFirst();
	}

	/**
	 * The network check comes first and runs on whatever thread calls it. When syncing is not
	 * allowed, a toast is posted to the main handler and nothing else happens.
	 */
	public static void download(final KioskCore KCCtx, KCIssueRelease release, com.evdarix.lib.mlkc.core.Status requestContext) {

		if (!RealmManager.shouldSync(KCCtx))
		{
			KCCtx.getMainHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(KCCtx.getContext(), R.string.toast_no_network, Toast.LENGTH_LONG).show();
				}
			});

			return;
		}

		if (KCCtx.getBackgroundHandler().getLooper() != Looper.myLooper()) {
			final String objectId = release.getObjectId();

			KCCtx.getBackgroundHandler().post(new Runnable() {
				@Override
				public void run() {
					// Thread-bound
					KCIssueRelease release = RealmManager.getRealm().where(KCIssueRelease.class).equalTo("objectId", objectId).findFirst();

					if (release != null) {
						KCIssueRelease.download(KCCtx, release, requestContext);
					} else {
						AppLog.error(TAG, "Error when downloading release content: could not find release in background worker.");
					}
				}
			});
		} else {
			// A download starts only from PAUSED or DOWNLOADABLE, and only when no download
			// operation for this release is registered, so repeated calls do not post duplicate
			// operations.
			Status status = getStatus(release);

			if (status == Status.PAUSED || status == Status.DOWNLOADABLE) {
				if (KCIssueRelease.getCurrentDownloadOperation(release) != null) {
					AppLog.verbose(TAG, "Unable to start download of release because a download operation is still running for it.");
				} else {
					Realm realm = RealmManager.getRealm();
					boolean transacting = realm.isInTransaction();

					// beginTransaction() and commitTransaction() bracket the status write only when isInTransaction() returned false; otherwise
					// the caller's bracket is left in charge.
					if (!transacting) {
						realm.beginTransaction();
					}

					// Marking the release QUEUED before the operation is posted means a
					// requestContent arriving in the meantime takes the pause branch instead of
					// starting again.
					KCIssueRelease.setStatus(release, Status.QUEUED);

					if (!transacting) {
						realm.commitTransaction();
					}

					// The operation receives only the objectId and is posted to the main handler,
					// so it runs after this method returns.
					IssueReleaseDownloadOperation operation = new IssueReleaseDownloadOperation(KCCtx, requestContext);
					operation.setReleaseId(release.getObjectId());
					KCCtx.postToMain(operation);
				}
			} else {
				AppLog.verbose(TAG, "Unable to start download of release because its status is: " + status);
			}
		}
	}

	public static void pauseDownload(KCIssueRelease release) {
		IssueReleaseDownloadOperation operation = getCurrentDownloadOperation(release);

		// When an operation exists, only pause() is called here and the status is not touched.
		// Without one, a QUEUED or DOWNLOADING status is set to PAUSED so download() can start
		// again.
		if (operation != null) {
			operation.pause();
		} else {
			Status status = getStatus(release);

			if (status == Status.QUEUED || status == Status.DOWNLOADING) {
				Realm realm = RealmManager.getRealm();
				boolean transacting = realm.isInTransaction();

				if (!transacting) {
					realm.beginTransaction();
				}

				setStatus(release, Status.PAUSED);

				if (!transacting) {
					realm.commitTransaction();
				}
			}
		}
	}

	/**
	 * Installs only from DOWNLOADED. The status moves to INSTALLING inside a transaction, then an
	 * install operation keyed by objectId is posted to the main handler. There is no thread hop
	 * here, so the release must belong to the calling thread's Realm.
	 */
	public static void install(KioskCore KCCtx, KCIssueRelease release, com.evdarix.lib.mlkc.core.Status requestContext) {
		Status status = getStatus(release);

		if (status == Status.DOWNLOADED) {
			Realm realm = RealmManager.getRealm();
			boolean transacting = realm.isInTransaction();

			if (!transacting) {
				realm.beginTransaction();
			}

			KCIssueRelease.setStatus(release, Status.INSTALLING);

			if (!transacting) {
				realm.commitTransaction();
			}

			InstallIssueReleaseOperation operation = new InstallIssueReleaseOperation(KCCtx, requestContext);
			operation.setReleaseObjectId(release.getObjectId());
			KCCtx.postToMain(operation);
		} else {
			AppLog.verbose(TAG, "Unable to start download of release because its status is: " + status);
		}
	}

	/**
	 * Opens only an AVAILABLE release by posting a prepare-for-reading operation. No status is
	 * written here.
	 */
	public static void open(KioskCore KCCtx, KCIssueRelease release, com.evdarix.lib.mlkc.core.Status requestContext) {
		Status status = getStatus(release);

		if (status != Status.AVAILABLE) {
			AppLog.verbose(TAG, "Unable to open release release because its status is: " + status);
		} else {
			PrepareReleaseForReadingOperation operation = new PrepareReleaseForReadingOperation(KCCtx, requestContext);
			operation.setReleaseId(release.getObjectId());
			KCCtx.postToMain(operation);
		}
	}

	/**
	 * Posts a removal operation whatever the status is. It neither checks nor writes a status
	 * itself.
	 */
	public static void removeContent(KioskCore KCCtx, KCIssueRelease release) {

		RemoveIssueReleaseOperation operation = new RemoveIssueReleaseOperation(KCCtx);
		operation.setReleaseId(release.getObjectId());
		KCCtx.postToMain(operation);
	}

	/**
	 * Queries tickets whose issueRelease link has this release's objectId, returning a live result
	 * on the calling thread's Realm.
	 */
	public static RealmResults<KCTicket> getTickets(KCIssueRelease issueRelease)
	{
		return RealmManager.getRealm().where(KCTicket.class).equalTo("issueRelease.objectId", issueRelease.getObjectId()).findAll();
	}

	/**
	 * These are the persisted columns. rawStatus holds Status.toInt values, and parentIssue links
	 * back to the owning issue that setStatus consults.
	 */
	private String objectId;
	private String format;
	private Integer position;
	private String rawKey;
	private Long size;
	private Integer downloadAttempts;
	private Integer rawStatus;

	private String contentPath;
	private String coverPath;
	private String coverThumbnailPath;
	private String coverLargePath;

	private String temporaryDownloadPath;

	private KCIssue parentIssue;

	/**
	 * When the instance is a Realm proxy, its object context is injected before the defaults are
	 * written, so the realmSet$ calls reach the proxy's storage. A new object starts with
	 * downloadAttempts 0, a fixed format and status NONE (0).
	 */
	public KCIssueRelease()
	{
		if (this instanceof RealmObjectProxy)
			((RealmObjectProxy) this).realm$injectObjectContext();

		realmSet$objectId("");
		realmSet$downloadAttempts(0);
		realmSet$format("x-ml-pdf");
		realmSet$rawStatus(Status.NONE.toInt());
	}

	/**
	 * Every public accessor goes through realmGet$ or realmSet$ rather than the field, so a
	 * generated proxy subclass can serve managed values.
	 */
	public String getObjectId() {
		return realmGet$objectId();
	}

	public String getContentPath() {
		return realmGet$contentPath();
	}

	public void setContentPath(String contentPath) {
		realmSet$contentPath(contentPath);
	}

	public String getCoverLargePath() {
		return realmGet$coverLargePath();
	}

	public void setCoverLargePath(String coverLargePath) {
		realmSet$coverLargePath(coverLargePath);
	}

	public String getCoverPath() {
		return realmGet$coverPath();
	}

	public void setCoverPath(String coverPath) {
		realmSet$coverPath(coverPath);
	}

	public String getCoverThumbnailPath() {
		return realmGet$coverThumbnailPath();
	}

	public void setCoverThumbnailPath(String coverThumbnailPath) {
		realmSet$coverThumbnailPath(coverThumbnailPath);
	}

	public Integer getDownloadAttempts() {
		return realmGet$downloadAttempts();
	}

	public void setDownloadAttempts(Integer downloadAttempts) {
		realmSet$downloadAttempts(downloadAttempts);
	}

	public String getFormat() {
		return realmGet$format();
	}

	public void setFormat(String format) {
		realmSet$format(format);
	}

	public Integer getPosition() {
		return realmGet$position();
	}

	public void setPosition(Integer position) {
		realmSet$position(position);
	}

	public String getRawKey() {
		return realmGet$rawKey();
	}

	public void setRawKey(String rawKey) {
		realmSet$rawKey(rawKey);
	}

	public Long getSize() {
		return realmGet$size();
	}

	public void setSize(Long size) {
		realmSet$size(size);
	}

	public String getTemporaryDownloadPath() {
		return realmGet$temporaryDownloadPath();
	}

	public void setTemporaryDownloadPath(String temporaryDownloadPath) {
		realmSet$temporaryDownloadPath(temporaryDownloadPath);
	}

	public KCIssue getParentIssue() {
		return realmGet$parentIssue();
	}

	public void setParentIssue(KCIssue parentIssue) {
		realmSet$parentIssue(parentIssue);
	}

	/**
	 * Returns the boxed Integer, which getStatus and setStatus unbox when converting to Status.
	 */
	public Integer getRawStatus()
	{
		return realmGet$rawStatus();
	}

	public void setRawStatus(Integer rawStatus)
	{
		realmSet$rawStatus(rawStatus);
	}

	// Implementation

	public String realmGet$contentPath()
	{
		// These plain-field bodies serve an unmanaged instance. For a managed object, the proxy's
		// overrides of these methods are used instead.
		return contentPath;
	}

	public String realmGet$coverLargePath()
	{
		return coverLargePath;
	}

	public String realmGet$coverPath()
	{
		return coverPath;
	}

	public String realmGet$coverThumbnailPath()
	{
		return coverThumbnailPath;
	}

	public Integer realmGet$downloadAttempts()
	{
		return downloadAttempts;
	}

	public String realmGet$format()
	{
		return format;
	}

	public String realmGet$objectId()
	{
		return objectId;
	}

	public KCIssue realmGet$parentIssue()
	{
		return parentIssue;
	}

	public Integer realmGet$position()
	{
		return position;
	}

	public String realmGet$rawKey()
	{
		return rawKey;
	}

	public Integer realmGet$rawStatus()
	{
		return rawStatus;
	}

	public Long realmGet$size()
	{
		return size;
	}

	public String realmGet$temporaryDownloadPath()
	{
		return temporaryDownloadPath;
	}

	public void realmSet$contentPath(String value)
	{
		contentPath = value;
	}

	public void realmSet$coverLargePath(String value)
	{
		coverLargePath = value;
	}

	public void realmSet$coverPath(String value)
	{
		coverPath = value;
	}

	public void realmSet$coverThumbnailPath(String value)
	{
		coverThumbnailPath = value;
	}

	public void realmSet$downloadAttempts(Integer value)
	{
		downloadAttempts = value;
	}

	public void realmSet$format(String value)
	{
		format = value;
	}

	public void realmSet$objectId(String value)
	{
		objectId = value;
	}

	public void realmSet$parentIssue(KCIssue value)
	{
		parentIssue = value;
	}

	public void realmSet$position(Integer value)
	{
		position = value;
	}

	public void realmSet$rawKey(String value)
	{
		rawKey = value;
	}

	public void realmSet$rawStatus(Integer value)
	{
		rawStatus = value;
	}

	public void realmSet$size(Long value)
	{
		size = value;
	}

	public void realmSet$temporaryDownloadPath(String value)
	{
		temporaryDownloadPath = value;
	}
}
