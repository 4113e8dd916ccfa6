/*
 * Persists a kiosk member as a Realm object, and its static helpers turn stored raw strings into
 * usable values and hand member operations to KioskCore. The password passes through AesUtils on
 * the way in and out. Additional sync parameters and info pass through JsonUtils, and null or
 * unparsable text reads back as an empty map. authenticate and logout build AuthenticateMember or
 * LogoutMemberOperation from the member's stored fields and pass them to kioskCore.postToMain.
 * useAsMainMember first calls kioskCore.checkBackgroundThread, then rewrites the isMainMember flag
 * across stored members inside one Realm transaction.
 */
package com.evdarix.lib.mlkc.model;

import com.google.gson.stream.MalformedJsonException;
import com.google.gson.JsonSyntaxException;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.task.Task;
import com.evdarix.lib.mlkc.operations.AuthenticateMember;
import com.evdarix.lib.mlkc.operations.LogoutMemberOperation;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.data.AesUtils;
import com.evdarix.lib.mlkc.utilities.data.JsonUtils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.KCMemberRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Public accessors delegate to the realmGet$/realmSet$ pairs at the end of the class. A
 * Realm-managed proxy overrides those pairs to read and write the database, while on an unmanaged
 * instance they only touch the private fields.
 */
public class KCMember extends RealmObject implements KCMemberRealmProxyInterface {
    /**
     * These two fields are queried by name as strings in getMainAuthenticatedMember and
     * useAsMainMember, so renaming either one breaks those queries.
     */
    private Boolean isAuthenticated;
    private Boolean isMainMember;
    private String login;
    private String mid;
    private String objectId;
    /**
     * The raw fields hold serialized forms: rawPassword holds AesUtils output, and
     * rawAdditionalSyncParams and rawInfo hold JsonUtils text. rawUserInfo has no helper here and
     * is stored as given.
     */
    private String rawAdditionalSyncParams;
    private String rawInfo;
    private String rawPassword;
    private String rawUserInfo;

    public KCMember() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // New members start with an empty objectId and login and both flags false. mid and every
        // raw field stay null, which the static getters read as no password or an empty map.
        realmSet$objectId("");
        realmSet$isAuthenticated(false);
        realmSet$isMainMember(false);
        realmSet$login("");
    }

    /**
     * Reads the login, the decrypted password and the parsed sync params at call time and sets
     * them on the operation before posting it. The password is null when none was stored, and the
     * params are empty when absent or unparsable.
     */
    public static void authenticate(KioskCore kioskCore, KCMember member) {
        AuthenticateMember op = new AuthenticateMember(kioskCore);
        op.setLogin(member.getLogin());
        op.setPassword(getPassword(member));
        op.setAdditionalParams(getAdditionalSyncParams(member));
        kioskCore.postToMain(op);
    }

    /**
     * Identifies the member to log out only by objectId. This overload posts without a callback,
     * and the next one attaches a callback before posting.
     */
    public static void logout(KioskCore kioskCore, KCMember member) {
        LogoutMemberOperation op = new LogoutMemberOperation(kioskCore);
        op.setMemberObjectId(member.getObjectId());
        kioskCore.postToMain(op);
    }

    public static void logout(KioskCore kioskCore, KCMember member, Task.Callback<LogoutMemberOperation, LogoutMemberOperation.LogoutResult> callback) {
        LogoutMemberOperation op = new LogoutMemberOperation(kioskCore);
        op.setMemberObjectId(member.getObjectId());
        op.setCallback(callback);
        kioskCore.postToMain(op);
    }

    /**
     * Both flags must be true, so a main member that is not authenticated is not returned. The
     * result is null when findFirst matches nothing.
     */
    public static KCMember getMainAuthenticatedMember() {
        return (KCMember) RealmManager.getRealm().where(KCMember.class)
                .equalTo("isMainMember", Boolean.valueOf(true))
                .equalTo("isAuthenticated", Boolean.valueOf(true))
                .findFirst();
    }

    /**
     * Clears the flag on every stored main member with a different objectId, then sets it on
     * member, so afterwards only objects sharing member's objectId hold it.
     */
    public static void useAsMainMember(KioskCore kioskCore, KCMember member) {
        kioskCore.checkBackgroundThread();
        Realm realm = RealmManager.getRealm();
        // Joins a transaction the caller already opened, and only begins and commits one itself
        // when none is open, so it works inside a larger write.
        boolean isInTransaction = realm.isInTransaction();
        if (!isInTransaction) {
            realm.beginTransaction();
        }
        // The query filters on isMainMember, the same field the loop clears, so the results are
        // copied into an ArrayList first to fix the set being walked.
        Iterator it = new ArrayList(realm.where(KCMember.class).equalTo("isMainMember", Boolean.valueOf(true)).findAll()).iterator();
        while (it.hasNext()) {
            KCMember otherMember = (KCMember) it.next();
            // Compares objectId strings rather than references, so any row carrying member's
            // objectId keeps its flag.
            if (!otherMember.getObjectId().equals(member.getObjectId())) {
                otherMember.setIsMainMember(Boolean.valueOf(false));
            }
        }
        member.setIsMainMember(Boolean.valueOf(true));
        if (!isInTransaction) {
            realm.commitTransaction();
        }
    }

    /**
     * A null raw password yields null without calling AesUtils.decrypt. setPassword is the
     * inverse: it stores null for null and the AesUtils.encrypt output otherwise.
     */
    public static String getPassword(KCMember member) {
        return member.getRawPassword() == null ? null : AesUtils.decrypt(member.getRawPassword());
    }

    public static void setPassword(KCMember member, String password) {
        if (password == null) {
            member.setRawPassword(null);
        } else {
            member.setRawPassword(AesUtils.encrypt(password));
        }
    }

    /**
     * Null text, and text that JsonUtils.parseMap rejects with MalformedJsonException or
     * JsonSyntaxException, both return the immutable Collections.emptyMap(). Callers therefore
     * cannot tell absent data from corrupt data, and must copy the map before adding entries.
     */
    public static Map<String, Object> getAdditionalSyncParams(KCMember member) {
        if (member.getRawAdditionalSyncParams() == null) {
            return Collections.emptyMap();
        }
        try {
            return JsonUtils.parseMap(member.getRawAdditionalSyncParams());
        } catch (MalformedJsonException e) {
            return Collections.emptyMap();
        } catch (JsonSyntaxException e2) {
            return Collections.emptyMap();
        }
    }

    /**
     * Passing null clears the stored text, so getAdditionalSyncParams then returns an empty map.
     * Any other map, including an empty one, is stored as JsonUtils.toJson output.
     */
    public static void setAdditionalSyncParams(KCMember member, Map<String, Object> params) {
        if (params == null) {
            member.setRawAdditionalSyncParams(null);
        } else {
            member.setRawAdditionalSyncParams(JsonUtils.toJson(params));
        }
    }

    /**
     * Applies the same null and parse-error handling as getAdditionalSyncParams to rawInfo.
     */
    public static Map<String, Object> getInfo(KCMember member) {
        if (member.getRawInfo() == null) {
            return Collections.emptyMap();
        }
        try {
            return JsonUtils.parseMap(member.getRawInfo());
        } catch (MalformedJsonException e) {
            return Collections.emptyMap();
        } catch (JsonSyntaxException e2) {
            return Collections.emptyMap();
        }
    }

    public static void setInfo(KCMember member, Map<String, Object> info) {
        if (info == null) {
            member.setRawInfo(null);
        } else {
            member.setRawInfo(JsonUtils.toJson(info));
        }
    }

    public String getObjectId() {
        return realmGet$objectId();
    }

    public Boolean getIsAuthenticated() {
        return realmGet$isAuthenticated();
    }

    public void setIsAuthenticated(Boolean isAuthenticated) {
        realmSet$isAuthenticated(isAuthenticated);
    }

    public Boolean getIsMainMember() {
        return realmGet$isMainMember();
    }

    public void setIsMainMember(Boolean isMainMember) {
        realmSet$isMainMember(isMainMember);
    }

    public String getLogin() {
        return realmGet$login();
    }

    public void setLogin(String login) {
        realmSet$login(login);
    }

    public String getMid() {
        return realmGet$mid();
    }

    public void setMid(String mid) {
        realmSet$mid(mid);
    }

    public String getRawAdditionalSyncParams() {
        return realmGet$rawAdditionalSyncParams();
    }

    public void setRawAdditionalSyncParams(String rawAdditionalSyncParams) {
        realmSet$rawAdditionalSyncParams(rawAdditionalSyncParams);
    }

    public String getRawInfo() {
        return realmGet$rawInfo();
    }

    public void setRawInfo(String rawInfo) {
        realmSet$rawInfo(rawInfo);
    }

    public String getRawPassword() {
        return realmGet$rawPassword();
    }

    public void setRawPassword(String rawPassword) {
        realmSet$rawPassword(rawPassword);
    }

    public String getRawUserInfo() {
        return realmGet$rawUserInfo();
    }

    public void setRawUserInfo(String rawUserInfo) {
        realmSet$rawUserInfo(rawUserInfo);
    }

    @Override
    public Boolean realmGet$isAuthenticated() {
        return this.isAuthenticated;
    }

    @Override
    public Boolean realmGet$isMainMember() {
        return this.isMainMember;
    }

    @Override
    public String realmGet$login() {
        return this.login;
    }

    @Override
    public String realmGet$mid() {
        return this.mid;
    }

    @Override
    public String realmGet$objectId() {
        return this.objectId;
    }

    @Override
    public String realmGet$rawAdditionalSyncParams() {
        return this.rawAdditionalSyncParams;
    }

    @Override
    public String realmGet$rawInfo() {
        return this.rawInfo;
    }

    @Override
    public String realmGet$rawPassword() {
        return this.rawPassword;
    }

    @Override
    public String realmGet$rawUserInfo() {
        return this.rawUserInfo;
    }

    @Override
    public void realmSet$isAuthenticated(Boolean value) {
        this.isAuthenticated = value;
    }

    @Override
    public void realmSet$isMainMember(Boolean value) {
        this.isMainMember = value;
    }

    @Override
    public void realmSet$login(String value) {
        this.login = value;
    }

    @Override
    public void realmSet$mid(String value) {
        this.mid = value;
    }

    @Override
    public void realmSet$objectId(String value) {
        this.objectId = value;
    }

    @Override
    public void realmSet$rawAdditionalSyncParams(String value) {
        this.rawAdditionalSyncParams = value;
    }

    @Override
    public void realmSet$rawInfo(String value) {
        this.rawInfo = value;
    }

    @Override
    public void realmSet$rawPassword(String value) {
        this.rawPassword = value;
    }

    @Override
    public void realmSet$rawUserInfo(String value) {
        this.rawUserInfo = value;
    }
}
