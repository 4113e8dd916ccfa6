package com.evdarix.lib.mlkc.operations;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.api.ApiRequest;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.DateUtils;
import com.evdarix.lib.mlkc.utilities.data.JsonPaths;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Syncs the stored issues of one version with the server's "issue/retrieve" catalog. Issues,
 * previews, add-ins and releases are matched by mid or format. Stored items absent from the
 * response are marked out of catalog (or deleted, for releases).
 */
public class FetchRemoteIssuesOperation extends Task<FetchRemoteIssuesOperation, FetchRemoteIssuesOperation.FetchIssuesResult> {

	private static final String LOG_TAG = FetchRemoteIssuesOperation.class.getSimpleName();

	private String versionObjectId;
	private Date startDate;
	private Date endDate;

	private int releasePosition;

	private PriceFetcher productsOperation;
	private Set<String> productIdentifiers = new HashSet<>();

	public FetchRemoteIssuesOperation(KioskCore app) {
		super(app, ExecutionThread.BACKGROUND);
	}

	public void setVersionObjectId(String versionObjectId) {
		this.versionObjectId = versionObjectId;
	}

	public String getVersionObjectId() {
		return versionObjectId;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	@Override
	protected void execute() {
		// Notify listeners that the fetch is starting
		final List<KioskListener> listeners = app.getListeners();
		// Posted before the version id check, so a run that fails at once still sends
		// onFetchStarted before onFetchFailed.
		if (listeners.size() > 0) {
			app.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					for (KioskListener listener : listeners) {
						if (listener instanceof FetchIssuesListener) {
							((FetchIssuesListener) listener).onFetchStarted(FetchRemoteIssuesOperation.this);
						}
					}
				}
			});
		}

		// Fetch the version
		if (versionObjectId == null) {
			fail("KCFetchRemoteIssuesForVersionOperation: mVersionObjectId is null. Unable to start operation.");
			return;
		}
		app.getBackgroundHandler().post(new Runnable() {
			@Override
			public void run() {
				final Realm realm = RealmManager.getRealm();
				KCVersion version = realm.where(KCVersion.class).equalTo("objectId", versionObjectId).findFirst();
				if (version == null) {
					fail(-1, "Cannot fetch remote issues because version was not found for object id: " + versionObjectId);
					return;
				}

				// Create request
				ApiRequest request = new ApiRequest(app, "issue", "retrieve");
				request.addParam("version", version.getMid());
				request.addParam("accept_formats", Collections.singleton("x-ml-pdf"));
				request.addParam("max_issues", app.getSettings().getIssuesByVersion());
				if (startDate != null) {
					request.addParam("start_date", DateUtils.toIsoString(startDate));
				}
				if (endDate != null) {
					request.addParam("end_date", DateUtils.toIsoString(endDate));
				}
				request.addParam("with_previews", true);
				request.addParam("with_size", true);
				request.addParam("with_add_ins", true);
				request.addParam("with_product_ids", Collections.singletonList(app.getSettings().getPaymentServiceProvider()));
				request.setCallback(new Callback<ApiRequest, ApiRequest.Result>() {
					@Override
					public void onFailure(ApiRequest task, TaskError error) {
						fail(error);
					}

					@Override
					public void onSuccess(ApiRequest task, ApiRequest.Result result) {
						// Retrieve the array of issues from the JSON response
						List<Map<String, Object>> issueDictionaries = JsonPaths.getListOfMaps(result.value, "value");
						if (issueDictionaries == null) {
							fail("Expecting an array of issues, instead of: " + JsonPaths.getValue(result.value, "value"));
							return;
						}

						// Update the model on the background thread
						final long startTime = new Date().getTime();
						app.getBackgroundHandler().post(new Runnable() {
							@Override
							public void run() {
								// Open a write transaction
								realm.beginTransaction();

								// Retrieve the version
								KCVersion version = realm.where(KCVersion.class).equalTo("objectId", versionObjectId).findFirst();
								if (version != null) {
									// The counter is shared by every release written in this run,
									// including those of previews and add-ins. Positions therefore
									// give one order across the whole fetch. Example: issue A with
									// two releases gets 0 and 1, its preview's release gets 2, and
									// the next issue starts at 3.
									releasePosition = 0;

									// Retrieve existing regular issues from data store into a map
									RealmResults<KCIssue> issues = realm.where(KCIssue.class)
											.equalTo("parentVersion.objectId", version.getObjectId())
											.equalTo("isAddIn", false)
											.equalTo("isPreview", false)
											.findAll();
									Map<String, KCIssue> mid2Issue = new HashMap<>();
									for (KCIssue issue : issues) {
										mid2Issue.put(issue.getMid(), issue);
									}

									// Update issues from JSON array
									for (Map<String, Object> issueDictionary : issueDictionaries) {
										// Retrieve the mid from the dictionary
										String mid = JsonPaths.getNonEmptyString(issueDictionary, "mid");
										if (mid == null) {
											AppLog.error(LOG_TAG, JsonPaths.getValue(issueDictionary, "mid") + " is not a valid mid");
											continue;
										}

										// Search for a matching issue in data store
										KCIssue issue = mid2Issue.get(mid);
										if (issue != null) {
											// Removing a matched entry leaves only the unseen
											// issues in the map, and those are flagged out of
											// catalog below.
											mid2Issue.remove(mid);
										} else {
											// Search for a matching issue in data store for the current version
											issue = realm.where(KCIssue.class)
													.equalTo("mid", mid)
													.equalTo("parentVersion.objectId", version.getObjectId())
													.findFirst();
											if (issue == null) {
												// Create a new issue if needed, then set the mid and parent version
												issue = RealmHelper.createObject(realm, KCIssue.class);
												issue.setMid(mid);
												issue.setParentVersion(version);
											}
										}

										// Update the currently fetched issue
										issue.setParentVersion(version);
										issue.setInCatalog(true);
										issue.setName(JsonPaths.getNonEmptyString(issueDictionary, "name"));
										Date date = DateUtils.parse(JsonPaths.getNonEmptyString(issueDictionary, "date"));
										issue.setDate(date);
										Number year = JsonPaths.getNumber(issueDictionary, "year");
										Number month = JsonPaths.getNumber(issueDictionary, "month");
										Number day = JsonPaths.getNumber(issueDictionary, "day");
										// An explicit year, month and day are used only when all
										// three are present. Otherwise the parts come from the
										// parsed date, and with no date they are cleared. A
										// partial triple is ignored.
										if (year != null && month != null && day != null) {
											issue.setYear(year.intValue());
											issue.setMonth(month.intValue());
											issue.setDay(day.intValue());
										} else if (date != null) {
											// Returned as year, month, day in that order.
											int[] components = DateUtils.toYmdParts(date);
											issue.setYear(components[0]);
											issue.setMonth(components[1]);
											issue.setDay(components[2]);
										} else {
											issue.setYear(null);
											issue.setMonth(null);
											issue.setDay(null);
										}
										issue.setNumber(JsonPaths.getInt(issueDictionary, "number"));
										issue.setIsFree(JsonPaths.getBoolean(issueDictionary, "is_free"));
										issue.setHasRightFromCatalog(JsonPaths.getBoolean(issueDictionary, "has_right"));
										// This fetch only ever raises hasRight. A catalog that no
										// longer grants the right leaves a previously set hasRight
										// true.
										if (issue.getHasRightFromCatalog()) {
											issue.setHasRight(true);
										}
										String productIdentifier = JsonPaths.getNonEmptyString(issueDictionary, "product_ids.0");
										issue.setProductIdentifier(productIdentifier);

										// Update the issue's releases
										syncReleases(realm, issue, issueDictionary);

										// Update the issue's preview
										syncPreview(realm, issue, issueDictionary);

										// Update the add-ins
										syncAddIns(realm, issue, issueDictionary);

										// Collect the product identifier
										if (productIdentifier != null && !issue.getIsFree()) {
											productIdentifiers.add(productIdentifier);
										}

										// Kept after the release, preview and add-in syncs so the
										// status sees the data written by this fetch.
										KCIssue.computeStatus(issue);
									}

									// Issues left in the map are no longer in the catalog
									if (!mid2Issue.isEmpty()) {
										for (KCIssue issue : mid2Issue.values()) {
											issue.setInCatalog(false);
										}
									}

									// Request product information if there is any product identifier
									if (!productIdentifiers.isEmpty()) {
										// Enqueued before the commit below. getProductsOperation
										// stays null when no paid issue carries a product id.
										startProductsOperation();
									}

									// Commit changes
									realm.commitTransaction();
									final long endTime = new Date().getTime();
									// Milliseconds to seconds, e.g. 1500 ms is logged as 1.5s.
									AppLog.info(LOG_TAG, "Finished updating model from version (duration: about " + ((endTime - startTime) * 0.001) + "s)");

									// Call compile rights if needed
									if (app.getSettings().isRawRights()) {
										CompileRights compile = new CompileRights(app);
										compile.setParentVersionId(versionObjectId);
										compile.setFallbackCallback(new Callback<CompileRights, CompileRights.CompileRightsResult>() {
											@Override
											public void onFailure(CompileRights task, TaskError error) {
												fail(error);
											}

											@Override
											public void onSuccess(CompileRights task, CompileRights.CompileRightsResult result) {
												// With rights compilation enabled, the result is
												// delivered only after CompileRights succeeds; its
												// failure fails this operation.
												deliverResult(new FetchIssuesResult());
											}
										});
										app.postToMain(compile);
									} else {
										deliverResult(new FetchIssuesResult());
									}
								}
							}
						});
					}
				});
				app.postToMain(request);
			}
		});
	}

	/**
	 * Matches the stored releases of the issue to the "releases" entries by format. At most one
	 * stored release per format is tracked by the map.
	 */
	private void syncReleases(Realm realm, KCIssue issue, Map<String, Object> issueDictionary) {
		// Retrieve existing releases for the current issue from data store into a map
		RealmResults<KCIssueRelease> releases = realm.where(KCIssueRelease.class)
				.equalTo("parentIssue.objectId", issue.getObjectId())
				.findAll();
		Map<String, KCIssueRelease> format2Release = new HashMap<>();
		for (KCIssueRelease release : releases) {
			format2Release.put(release.getFormat(), release);
		}

		// Update releases from JSON array
		List<Map<String, Object>> releaseDictionaries = JsonPaths.getListOfMaps(issueDictionary, "releases");
		if (releaseDictionaries != null) {
			for (Map<String, Object> releaseDictionary : releaseDictionaries) {
				// Retrieve the format from the dictionary
				String format = JsonPaths.getNonEmptyString(releaseDictionary, "format");
				if (format == null) {
					AppLog.error(LOG_TAG, JsonPaths.getValue(releaseDictionary, "format") + " is not a valid format");
					continue;
				}

				// Skip the package-451 release for previews
				if (issue.getIsPreview() && format.equals("package-451")) {
					continue;
				}

				// Search for a matching release in data store
				KCIssueRelease release = format2Release.get(format);
				if (release != null) {
					format2Release.remove(format);
				} else {
					// Search for a matching release in data store for the current issue, then create a new one if needed
					release = realm.where(KCIssueRelease.class).equalTo("parentIssue.objectId", issue.getObjectId()).equalTo("format", format).findFirst();
					if (release == null) {
						release = RealmHelper.createObject(realm, KCIssueRelease.class);
						release.setFormat(format);
						release.setParentIssue(issue);
					}
				}

				// Update the currently fetched release
				release.setPosition(releasePosition++);
				Number size = JsonPaths.getPositiveNumber(releaseDictionary, "size");
				if (!issue.getIsPreview()) {
					// For package-451, only overwrite a missing, non-positive or larger size
					if (size != null && (!format.equals("package-451") || (release.getSize() == null || release.getSize() > size.longValue()) || release.getSize() <= 0)) {
						release.setSize(size.longValue());
					}
				}
			}
		}

		// Delete the releases left that are not downloaded
		for (KCIssueRelease release : format2Release.values()) {
			// Only releases with status NONE or DOWNLOADABLE are deleted when the catalog drops
			// them. Releases in any other status stay in the store.
			if (KCIssueRelease.getStatus(release) == KCIssueRelease.Status.NONE || KCIssueRelease.getStatus(release) == KCIssueRelease.Status.DOWNLOADABLE) {
				RealmHelper.deleteObject(app, realm, release);
			}
		}
	}

	/**
	 * The response holds at most one preview per issue. Any other stored preview of the issue is
	 * flagged out of catalog.
	 */
	private void syncPreview(Realm realm, KCIssue issue, Map<String, Object> issueDictionary) {
		// Retrieve previews from data store into a map
		RealmResults<KCIssue> previews = realm.where(KCIssue.class)
				.equalTo("previewParentIssue.objectId", issue.getObjectId())
				.findAll();
		Map<String, KCIssue> mid2Preview = new HashMap<>();
		for (KCIssue preview : previews) {
			mid2Preview.put(preview.getMid(), preview);
		}

		// Retrieve the preview from the JSON response
		Map<String, Object> previewDictionary = JsonPaths.getMap(issueDictionary, "preview");
		if (previewDictionary != null) {
			// Retrieve the mid from the dictionary
			String mid = JsonPaths.getNonEmptyString(previewDictionary, "mid");
			if (mid == null) {
				AppLog.error(LOG_TAG, JsonPaths.getValue(previewDictionary, "mid") + " is not a valid mid");
			} else {
				// Search for a matching preview in data store
				KCIssue preview = mid2Preview.get(mid);
				if (preview != null) {
					mid2Preview.remove(mid);
				} else {
					// Search for a matching preview in data store for the current issue, then create a new one if needed
					preview = realm.where(KCIssue.class).equalTo("previewParentIssue.objectId", issue.getObjectId()).equalTo("mid", mid).findFirst();
					if (preview == null) {
						preview = RealmHelper.createObject(realm, KCIssue.class);
						preview.setMid(mid);
						preview.setPreviewParentIssue(issue);
					}
				}

				// Update the currently fetched preview
				preview.setInCatalog(true);
				// Must precede syncReleases, which checks isPreview to skip package-451 and leave
				// sizes alone.
				preview.setIsPreview(true);
				// The preview's name and date fields are copied from the parent issue, not read
				// from the preview dictionary.
				preview.setName(issue.getName());
				preview.setDate(issue.getDate());
				preview.setYear(issue.getYear());
				preview.setMonth(issue.getMonth());
				preview.setDay(issue.getDay());
				preview.setNumber(issue.getNumber());

				// Update the preview's releases
				syncReleases(realm, preview, issueDictionary);

				KCIssue.computeStatus(preview);
			}
		}

		// If mid2Preview is not empty here, that means that a preview has been removed
		for (KCIssue preview : mid2Preview.values()) {
			preview.setInCatalog(false);
		}
	}

	/**
	 * Matches the add-ins of the issue to the "add_ins" entries by mid. Add-ins get their own
	 * name, date and number, and releases from their own dictionary.
	 */
	private void syncAddIns(Realm realm, KCIssue issue, Map<String, Object> issueDictionary) {
		// Retrieve add-ins from data store into a map
		RealmResults<KCIssue> addIns = realm.where(KCIssue.class)
				.equalTo("addInParentIssue.objectId", issue.getObjectId())
				.findAll();
		Map<String, KCIssue> mid2AddIn = new HashMap<>();
		for (KCIssue addIn : addIns) {
			mid2AddIn.put(addIn.getMid(), addIn);
		}

		// Update add-ins from JSON array
		List<Map<String, Object>> addInDictionaries = JsonPaths.getListOfMaps(issueDictionary, "add_ins");
		if (addInDictionaries != null) {
			for (Map<String, Object> addInDictionary : addInDictionaries) {
				// Retrieve the mid from the dictionary
				String mid = JsonPaths.getNonEmptyString(addInDictionary, "mid");
				if (mid == null) {
					AppLog.error(LOG_TAG, JsonPaths.getValue(addInDictionary, "mid") + " is not a valid mid");
					continue;
				}

				// Search for a matching add-in in data store
				KCIssue addIn = JsonPaths.getObject(mid2AddIn, mid, KCIssue.class);
				if (addIn != null) {
					mid2AddIn.remove(mid);
				} else {
					// Search for a matching add-in in data store for the current issue, then create a new one if needed
					addIn = realm.where(KCIssue.class).equalTo("addInParentIssue.objectId", issue.getObjectId()).equalTo("mid", mid).findFirst();
					if (addIn == null) {
						addIn = RealmHelper.createObject(realm, KCIssue.class);
						addIn.setMid(mid);
						addIn.setAddInParentIssue(issue);
					}
				}

				// Update the currently fetched add-in
				addIn.setInCatalog(true);
				addIn.setIsAddIn(true);
				addIn.setNumber(JsonPaths.getInt(addInDictionary, "number"));
				addIn.setName(JsonPaths.getNonEmptyString(addInDictionary, "name"));
				Date date = DateUtils.parse(JsonPaths.getNonEmptyString(addInDictionary, "date"));
				addIn.setDate(date);
				Number year = JsonPaths.getNumber(addInDictionary, "year");
				Number month = JsonPaths.getNumber(addInDictionary, "month");
				Number day = JsonPaths.getNumber(addInDictionary, "day");
				// Same precedence as for issues: a full explicit triple first, then the parsed
				// date, then cleared.
				if (year != null && month != null && day != null) {
					addIn.setYear(year.intValue());
					addIn.setMonth(month.intValue());
					addIn.setDay(day.intValue());
				} else if (date != null) {
					int[] components = DateUtils.toYmdParts(date);
					addIn.setYear(components[0]);
					addIn.setMonth(components[1]);
					addIn.setDay(components[2]);
				} else {
					addIn.setYear(null);
					addIn.setMonth(null);
					addIn.setDay(null);
				}

				// Update the add-in's releases
				syncReleases(realm, addIn, addInDictionary);

				KCIssue.computeStatus(addIn);
			}
		}

		// If mid2AddIn is not empty here, that means that an add-in has been removed
		for (KCIssue addIn : mid2AddIn.values()) {
			addIn.setInCatalog(false);
		}
	}

	public PriceFetcher getProductsOperation() {
		return productsOperation;
	}

	private void startProductsOperation() {
		productsOperation = new PriceFetcher(app);
		productsOperation.setProductIds(productIdentifiers);
		app.postToMain(productsOperation);
	}

	@Override
	protected void onFinished() {
		if (getError() != null) {
			final List<KioskListener> listeners = app.getListeners();
			if (!listeners.isEmpty()) {
				app.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						for (KioskListener listener : listeners) {
							if (listener instanceof FetchIssuesListener) {
								((FetchIssuesListener) listener).onFetchFailed(FetchRemoteIssuesOperation.this);
							}
						}
					}
				});
			}
		} else {
			final List<KioskListener> listeners = app.getListeners();
			if (!listeners.isEmpty()) {
				app.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						for (KioskListener listener : listeners) {
							if (listener instanceof FetchIssuesListener) {
								((FetchIssuesListener) listener).onFetchFinished(FetchRemoteIssuesOperation.this);
							}
						}
					}
				});
			}
		}
	}

	public interface FetchIssuesListener extends KioskListener {
		void onFetchStarted(FetchRemoteIssuesOperation fetch);

		void onFetchFailed(FetchRemoteIssuesOperation fetch);

		void onFetchFinished(FetchRemoteIssuesOperation fetch);
	}

	/**
	 * Empty marker delivered on success. Callers read the changes from the store.
	 */
	public static class FetchIssuesResult {
		// Nothing for the moment
	}
}
