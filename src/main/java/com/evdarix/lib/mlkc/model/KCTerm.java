/*
 * Persists a purchasable term in Realm, along with its availability, product identifier, counters
 * and JSON-encoded scope and user-info text. Its status is derived from the linked KCProduct.
 * Whenever the stored int actually changes, a pending change is queued in a static map keyed by
 * the term's objectId. Nothing reaches listeners until onMainRealmChange drains that map. Each
 * drained change is posted to the main handler, which reloads the term by objectId and calls every
 * registered ContextListener. getTermsForScopedIssue filters terms on the raw scope strings that
 * the scope setters write.
 */
package com.evdarix.lib.mlkc.model;

import com.google.gson.stream.MalformedJsonException;
import com.google.gson.JsonSyntaxException;
import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.operations.PurchaseOperation;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.JsonUtils;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.KCTermRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KCTerm extends RealmObject implements KCTermRealmProxyInterface {

    private static final String TAG = KCTerm.class.getSimpleName();
    /**
     * Pending notifications keyed by term objectId, so repeated changes to one term before a flush
     * collapse to its latest status.
     */
    private static Map<String, StatusChange> sStatusChanges;
    private Boolean isAvailable;
    private String kind;
    private String mid;
    private String name;
    private Integer position;
    private String productIdentifier;
    private Integer purchaseAttempts;
    private Integer purchaseSuccesses;
    private String objectId;
    private String rawInfo;
    private String rawScopeIssue;
    private String rawScopeTitle;
    private String rawScopeVersion;
    private Integer rawStatus;
    private String rawUserInfo;

    public KCTerm() {
        super();
        // Lets a managed proxy set up its state before the fields below are written
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Defaults give an empty objectId and mid, not available, zero purchase counters and
        // status NONE (0).
        this.realmSet$objectId("");
        this.setIsAvailable(false);
        this.setMid("");
        this.setPurchaseAttempts(0);
        this.setPurchaseSuccesses(0);
        this.setRawStatus(Status.NONE.toInt());
    }

    // Purchase status

    private static Map<String, StatusChange> getStatusChanges() {
        // Created on first use. The synchronized wrapper locks single calls, while compound steps
        // lock on the map itself.
        if (sStatusChanges == null) {
            sStatusChanges = Collections.synchronizedMap(new HashMap<String, StatusChange>());
        }
        return sStatusChanges;
    }

    private static void addStatusChange(StatusChange statusChange) {
        // This locks the same monitor that onMainRealmChange holds while it copies and clears, so
        // a change cannot fall between those two steps and be lost.
        synchronized (getStatusChanges()) {
            getStatusChanges().put(statusChange.termObjectId, statusChange);
        }
    }

    public static Status getStatus(KCTerm term) {
        return Status.fromInt(term.getRawStatus());
    }

    /**
     * The raw status is written every time, but a change is queued only when the int differs. For
     * example, NONE to PURCHASABLE on term "t1" queues {t1: PURCHASABLE}, while setting
     * PURCHASABLE again queues nothing. On a managed term, the write needs an open Realm write
     * transaction.
     */
    public static void setStatus(KCTerm term, Status newStatus) {
        final int oldRawStatus = term.getRawStatus();
        term.setRawStatus(newStatus.toInt());
        if (oldRawStatus != newStatus.toInt()) {
            addStatusChange(new StatusChange(term.getObjectId(), newStatus));
        }
    }

    /**
     * The status becomes PURCHASABLE only when a KCProduct with this term's productIdentifier
     * exists and its status is VALID. A missing identifier, a missing product or any other product
     * status yields NONE.
     */
    public static void computeStatus(KCTerm term) {
        final Status currentStatus = getStatus(term);
        Status newStatus = Status.NONE;
        KCProduct product = getProduct(term);
        if (product != null && KCProduct.getStatus(product) == KCProduct.Status.VALID) {
            newStatus = Status.PURCHASABLE;
        }
        if (currentStatus != newStatus) {
            setStatus(term, newStatus);
        }
    }

    /**
     * The pending changes are snapshotted and cleared under the lock, then posted. Changes
     * recorded after the clear wait for the next call. Listeners run later on the main handler,
     * outside this lock.
     */
    public static void onMainRealmChange(KioskCore KCCtx) {
        synchronized (getStatusChanges()) {
            final Map<String, StatusChange> statusChangesCopy = new HashMap<>(getStatusChanges());
            getStatusChanges().clear();
            for (StatusChange statusChange : statusChangesCopy.values()) {
                notifyStatusChanged(KCCtx, statusChange.termObjectId, statusChange.status);
            }
        }
    }

    /**
     * The term is looked up again inside the runnable, so listeners receive the object returned by
     * RealmManager.getRealm() on the handler's thread. If the term is gone by then, the change is
     * only logged. Listeners that do not implement ContextListener are skipped.
     */
    public static void notifyStatusChanged(final KioskCore KCCtx,
                                           final String termObjectId,
                                           final Status status) {
        KCCtx.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                KCTerm term = RealmHelper.findByObjectId(RealmManager.getRealm(), KCTerm.class,
                        termObjectId);
                if (term == null) {
                    AppLog.verbose(TAG, "Failed to notify term status change because term " +
                            "(objectId=" + termObjectId + " status=" + status + ") is null");
                    return;
                }
                for (KioskListener listener : KCCtx.getListeners()) {
                    if (listener instanceof ContextListener) {
                        ((ContextListener) listener).contextDidChangeStatusOfTerm(term, status);
                    }
                }
            }
        });
    }

    /**
     * Matches terms that are available and PURCHASABLE, and that pass three scope groups. Each
     * group passes when its raw field is null (unscoped) or when the field's JSON text contains
     * the matching mid. For example, rawScopeVersion ["v1","v2"] matches an issue whose parent
     * version mid is "v2".
     */
    public static RealmResults<KCTerm> getTermsForScopedIssue(KCIssue issue) {
        return RealmManager.getRealm()
                .where(KCTerm.class)
                .equalTo("isAvailable", true)
                .equalTo("rawStatus", Status.PURCHASABLE.toInt())
                .beginGroup()
                .isNull("rawScopeTitle")
                .or()
                .contains("rawScopeTitle",
                        issue.getParentVersion() != null && issue.getParentVersion()
                                .getParentTitle() != null ? issue.getParentVersion().getParentTitle()
                                .getMid() : "")
                .endGroup()
                .beginGroup()
                .isNull("rawScopeVersion")
                .or()
                .contains("rawScopeVersion",
                        issue.getParentVersion() != null ? issue.getParentVersion().getMid() : "")
                .endGroup()
                .beginGroup()
                .isNull("rawScopeIssue")
                .or()
                .contains("rawScopeIssue", issue.getMid())
                .endGroup()
                .findAll();
    }

    /**
     * Null text, text the parser rejects, and a null parse result all give an empty immutable
     * list. Otherwise the parsed list is returned.
     */
    public static List<Object> getScopeTitle(KCTerm term) {
        final List<Object> result;
        if (term.getRawScopeTitle() == null) {
            result = Collections.emptyList();
        } else {
            try {
                result = JsonUtils.parseList(term.getRawScopeTitle());
                if (result == null) {
                    return Collections.emptyList();
                }
            } catch (MalformedJsonException | JsonSyntaxException e) {
                return Collections.emptyList();
            }
        }
        return result;
    }

    /**
     * Passing null clears the field, so the term counts as unscoped in getTermsForScopedIssue. An
     * empty list is stored as JSON text, which is not null, so that scope must then match by
     * content.
     */
    public static void setScopeTitle(KCTerm term, List<Object> scope) {
        if (scope == null) {
            term.setRawScopeTitle(null);
        } else {
            term.setRawScopeTitle(JsonUtils.toJson(scope));
        }
    }

    /**
     * Parses the same way as getScopeTitle, but logs a parse failure before returning the empty
     * list.
     */
    public static List<Object> getScopeVersion(KioskCore KCCtx, KCTerm term) {
        final List<Object> result;
        if (term.getRawScopeVersion() == null) {
            result = Collections.emptyList();
        } else {
            try {
                result = JsonUtils.parseList(term.getRawScopeVersion());
                if (result == null) {
                    return Collections.emptyList();
                }
            } catch (MalformedJsonException | JsonSyntaxException e) {
                AppLog.error(TAG, e.getMessage());
                return Collections.emptyList();
            }
        }
        return result;
    }

    public static void setScopeVersion(KCTerm term, List<Object> scope) {
        if (scope == null) {
            term.setRawScopeVersion(null);
        } else {
            term.setRawScopeVersion(JsonUtils.toJson(scope));
        }
    }

    /**
     * Parses the same way as getScopeTitle, with the same empty-list fallbacks.
     */
    public static List<Object> getScopeIssue(KCTerm term) {
        final List<Object> result;
        if (term.getRawScopeIssue() == null) {
            result = Collections.emptyList();
        } else {
            try {
                result = JsonUtils.parseList(term.getRawScopeIssue());
                if (result == null) {
                    return Collections.emptyList();
                }
            } catch (MalformedJsonException | JsonSyntaxException e) {
                return Collections.emptyList();
            }
        }
        return result;
    }

    public static void setScopeIssue(KCTerm term, List<Object> scope) {
        if (scope == null) {
            term.setRawScopeIssue(null);
        } else {
            term.setRawScopeIssue(JsonUtils.toJson(scope));
        }
    }

    /**
     * Null, unparsable or null-parsed user info gives an empty immutable map.
     */
    public static Map<String, Object> getUserInfo(KCTerm term) {
        final Map<String, Object> result;
        if (term.getRawUserInfo() == null) {
            result = Collections.emptyMap();
        } else {
            try {
                result = JsonUtils.parseMap(term.getRawUserInfo());
                if (result == null) {
                    return Collections.emptyMap();
                }
            } catch (MalformedJsonException | JsonSyntaxException e) {
                return Collections.emptyMap();
            }
        }
        return result;
    }

    public static void setUserInfo(KCTerm term, Map<String, Object> userInfo) {
        if (userInfo == null) {
            term.setRawUserInfo(null);
        } else {
            term.setRawUserInfo(JsonUtils.toJson(userInfo));
        }
    }

    /**
     * With subscriptions enabled, this posts a PurchaseOperation carrying the product identifier
     * and the term objectId to the main thread. Otherwise no purchase starts, and only the device
     * id is refreshed from the Google account.
     */
    public static void purchase(KioskCore KCCtx, KCTerm term) {
        if (KCCtx.getSettings().isSubscriptionsEnabled()) {
            PurchaseOperation operation = new PurchaseOperation(KCCtx,
                    com.evdarix.lib.mlkc.core.Status.getEmpty());
            operation.setProductIdentifier(term.getProductIdentifier());
            operation.setTermObjectId(term.getObjectId());
            KCCtx.postToMain(operation);
        } else {
            KCCtx.updateDeviceIdFromGoogleAccount();
        }
    }

    /**
     * Returns null when the identifier is null. Otherwise it returns the first KCProduct with that
     * identifier, or null when none is stored.
     */
    public static KCProduct getProduct(KCTerm term) {
        final String productIdentifier = term.getProductIdentifier();
        if (productIdentifier == null) {
            return null;
        }
        return RealmManager.getRealm().where(KCProduct.class).equalTo("productIdentifier",
                productIdentifier)
                .findFirst();
    }

    /**
     * Public accessors go through realmGet$ and realmSet$, so a managed proxy's overrides reach
     * the database, while an unmanaged instance uses the plain fields.
     */
    public String getObjectId() {
        return realmGet$objectId();
    }

    public Boolean getIsAvailable() {
        return realmGet$isAvailable();
    }

    public void setIsAvailable(Boolean value) {
        realmSet$isAvailable(value);
    }

    public String getKind() {
        return realmGet$kind();
    }

    public void setKind(String value) {
        realmSet$kind(value);
    }

    public String getMid() {
        return realmGet$mid();
    }

    public void setMid(String value) {
        realmSet$mid(value);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String value) {
        realmSet$name(value);
    }

    public Integer getPosition() {
        return realmGet$position();
    }

    public void setPosition(Integer value) {
        realmSet$position(value);
    }

    public String getProductIdentifier() {
        return realmGet$productIdentifier();
    }

    public void setProductIdentifier(String value) {
        realmSet$productIdentifier(value);
    }

    public Integer getPurchaseAttempts() {
        return realmGet$purchaseAttempts();
    }

    public void setPurchaseAttempts(Integer value) {
        realmSet$purchaseAttempts(value);
    }

    public Integer getPurchaseSuccesses() {
        return realmGet$purchaseSuccesses();
    }

    public void setPurchaseSuccesses(Integer value) {
        realmSet$purchaseSuccesses(value);
    }

    public String getRawInfo() {
        return realmGet$rawInfo();
    }

    public void setRawInfo(String value) {
        realmSet$rawInfo(value);
    }

    public String getRawScopeIssue() {
        return realmGet$rawScopeIssue();
    }

    public void setRawScopeIssue(String value) {
        realmSet$rawScopeIssue(value);
    }

    public String getRawScopeTitle() {
        return realmGet$rawScopeTitle();
    }

    public void setRawScopeTitle(String value) {
        realmSet$rawScopeTitle(value);
    }

    public String getRawScopeVersion() {
        return realmGet$rawScopeVersion();
    }

    public void setRawScopeVersion(String value) {
        realmSet$rawScopeVersion(value);
    }

    public Integer getRawStatus() {
        return realmGet$rawStatus();
    }

    public void setRawStatus(Integer value) {
        realmSet$rawStatus(value);
    }

    public String getRawUserInfo() {
        return realmGet$rawUserInfo();
    }

    public void setRawUserInfo(String value) {
        realmSet$rawUserInfo(value);
    }

    /**
     * These bodies serve unmanaged instances, where the fields hold the values directly.
     */
    @Override
    public Boolean realmGet$isAvailable() {
        return isAvailable;
    }

    @Override
    public String realmGet$kind() {
        return kind;
    }

    @Override
    public String realmGet$mid() {
        return mid;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public Integer realmGet$position() {
        return position;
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
    public String realmGet$objectId() {
        return objectId;
    }

    @Override
    public String realmGet$rawInfo() {
        return rawInfo;
    }

    @Override
    public String realmGet$rawScopeIssue() {
        return rawScopeIssue;
    }

    @Override
    public String realmGet$rawScopeTitle() {
        return rawScopeTitle;
    }

    @Override
    public String realmGet$rawScopeVersion() {
        return rawScopeVersion;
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
    public void realmSet$isAvailable(Boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    @Override
    public void realmSet$kind(String kind) {
        this.kind = kind;
    }

    @Override
    public void realmSet$mid(String mid) {
        this.mid = mid;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$position(Integer position) {
        this.position = position;
    }

    @Override
    public void realmSet$productIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    @Override
    public void realmSet$purchaseAttempts(Integer purchaseAttempts) {
        this.purchaseAttempts = purchaseAttempts;
    }

    @Override
    public void realmSet$purchaseSuccesses(Integer purchaseSuccesses) {
        this.purchaseSuccesses = purchaseSuccesses;
    }

    @Override
    public void realmSet$objectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public void realmSet$rawInfo(String rawInfo) {
        this.rawInfo = rawInfo;
    }

    @Override
    public void realmSet$rawScopeIssue(String rawScopeIssue) {
        this.rawScopeIssue = rawScopeIssue;
    }

    @Override
    public void realmSet$rawScopeTitle(String rawScopeTitle) {
        this.rawScopeTitle = rawScopeTitle;
    }

    @Override
    public void realmSet$rawScopeVersion(String rawScopeVersion) {
        this.rawScopeVersion = rawScopeVersion;
    }

    @Override
    public void realmSet$rawStatus(Integer rawStatus) {
        this.rawStatus = rawStatus;
    }

    @Override
    public void realmSet$rawUserInfo(String rawUserInfo) {
        this.rawUserInfo = rawUserInfo;
    }

    /**
     * The ints are what rawStatus stores. toString gives the lowercase description, for example
     * "purchasable" in the log text built by notifyStatusChanged.
     */
    public enum Status {
        NONE(0, "none"),
        PURCHASABLE(1, "purchasable");

        private final int value;
        private final String description;

        Status(int value, String description) {
            this.value = value;
            this.description = description;
        }

        /**
         * Only 1 maps to PURCHASABLE. Every other value, such as 0 or 7, falls back to NONE.
         */
        public static Status fromInt(int value) {
            switch (value) {
                case 1:
                    return PURCHASABLE;
                default:
                    return NONE;
            }
        }

        public int toInt() {
            return this.value;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Receives the term reloaded on the main handler's thread, together with the status that was
     * recorded when the change was queued.
     */
    public interface ContextListener extends KioskListener {
        void contextDidChangeStatusOfTerm(KCTerm term, Status newStatus);
    }

    /**
     * An immutable queue entry holding the objectId instead of the term, so it can be replayed on
     * another thread.
     */
    private static class StatusChange {
        public final String termObjectId;
        public final Status status;

        public StatusChange(String termObjectId, Status status) {
            this.termObjectId = termObjectId;
            this.status = status;
        }
    }
}
