/*
 * Stores an access right as a Realm object whose optional fields describe which issues it covers.
 * These are a title, version or issue mid, an exact issue date or number, and inclusive date and
 * number ranges. applyFiltersOnIssueQuery turns the non-null fields into conditions on a KCIssue
 * query, walking the parentVersion and parentVersion.parentTitle links for the version and title
 * mids. accountMid and termMid are stored but not used by that filter.
 */
package com.evdarix.lib.mlkc.model;

import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.KCRightRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * Public getters and setters call the realmGet$/realmSet$ pairs, which a Realm proxy overrides to
 * reach the database.
 */
public class KCRight extends RealmObject implements KCRightRealmProxyInterface {
    /**
     * Boxed types let each filter field be null, which means that criterion is not applied.
     */
    private String accountMid;
    private Date issueDate;
    private Date issueDateEnd;
    private Date issueDateStart;
    private String issueMid;
    private Integer issueNumber;
    private Integer issueNumberEnd;
    private Integer issueNumberStart;
    private String mid;
    private String objectId;
    private String termMid;
    private String titleMid;
    private String versionMid;

    public KCRight() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Only objectId and mid get defaults. Every filter field starts null, so a new right adds
        // no conditions to an issue query.
        realmSet$objectId("");
        realmSet$mid("");
    }

    /**
     * Each non-null field narrows the same RealmQuery further, and the conditions combine with
     * AND. A right with every filter null returns the query unchanged, so it matches everything
     * the caller's query already selects.
     */
    public static RealmQuery<KCIssue> applyFiltersOnIssueQuery(KCRight right, RealmQuery<KCIssue> query) {
        if (right.getTitleMid() != null) {
            // Field paths are plain strings, so renaming parentVersion, parentTitle, mid, date or
            // number in the issue models must be mirrored here.
            query = query.equalTo("parentVersion.parentTitle.mid", right.getTitleMid());
        }
        if (right.getVersionMid() != null) {
            query = query.equalTo("parentVersion.mid", right.getVersionMid());
        }
        if (right.getIssueMid() != null) {
            query = query.equalTo("mid", right.getIssueMid());
        }
        // An exact issueDate and a start/end range can be set together, and all of them apply, so
        // the exact date must also fall inside the range to match anything.
        if (right.getIssueDate() != null) {
            query = query.equalTo("date", right.getIssueDate());
        }
        // Dates compare as full Date values, time included, and both bounds are inclusive.
        if (right.getIssueDateStart() != null) {
            query = query.greaterThanOrEqualTo("date", right.getIssueDateStart());
        }
        if (right.getIssueDateEnd() != null) {
            query = query.lessThanOrEqualTo("date", right.getIssueDateEnd());
        }
        if (right.getIssueNumber() != null) {
            query = query.equalTo("number", right.getIssueNumber());
        }
        // The bounds are inclusive: issueNumberStart 3 and issueNumberEnd 7 keep issues numbered 3
        // through 7. Setting only one bound leaves the other side open.
        if (right.getIssueNumberStart() != null) {
            query = query.greaterThanOrEqualTo("number", right.getIssueNumberStart().intValue());
        }
        if (right.getIssueNumberEnd() != null) {
            // Returning here gives the same result as falling through, since the query already
            // carries every earlier condition.
            return query.lessThanOrEqualTo("number", right.getIssueNumberEnd().intValue());
        }
        return query;
    }

    /**
     * objectId has no public setter, so it keeps the constructor's empty string unless written
     * through realmSet$objectId.
     */
    public String getObjectId() {
        return realmGet$objectId();
    }

    public String getMid() {
        return realmGet$mid();
    }

    public void setMid(String mid) {
        realmSet$mid(mid);
    }

    public String getTermMid() {
        return realmGet$termMid();
    }

    public void setTermMid(String termMid) {
        realmSet$termMid(termMid);
    }

    public Date getIssueDate() {
        return realmGet$issueDate();
    }

    public void setIssueDate(Date issueDate) {
        realmSet$issueDate(issueDate);
    }

    public Date getIssueDateEnd() {
        return realmGet$issueDateEnd();
    }

    public void setIssueDateEnd(Date issueDateEnd) {
        realmSet$issueDateEnd(issueDateEnd);
    }

    public Date getIssueDateStart() {
        return realmGet$issueDateStart();
    }

    public void setIssueDateStart(Date issueDateStart) {
        realmSet$issueDateStart(issueDateStart);
    }

    public String getIssueMid() {
        return realmGet$issueMid();
    }

    public void setIssueMid(String issueMid) {
        realmSet$issueMid(issueMid);
    }

    public Integer getIssueNumber() {
        return realmGet$issueNumber();
    }

    public void setIssueNumber(Integer issueNumber) {
        realmSet$issueNumber(issueNumber);
    }

    public Integer getIssueNumberStart() {
        return realmGet$issueNumberStart();
    }

    public void setIssueNumberStart(Integer issueNumberStart) {
        realmSet$issueNumberStart(issueNumberStart);
    }

    public Integer getIssueNumberEnd() {
        return realmGet$issueNumberEnd();
    }

    public void setIssueNumberEnd(Integer issueNumberEnd) {
        realmSet$issueNumberEnd(issueNumberEnd);
    }

    public String getTitleMid() {
        return realmGet$titleMid();
    }

    public void setTitleMid(String titleMid) {
        realmSet$titleMid(titleMid);
    }

    public String getVersionMid() {
        return realmGet$versionMid();
    }

    public void setVersionMid(String versionMid) {
        realmSet$versionMid(versionMid);
    }

    public String getAccountMid() {
        return realmGet$accountMid();
    }

    public void setAccountMid(String accountMid) {
        realmSet$accountMid(accountMid);
    }

    @Override
    public String realmGet$accountMid() {
        return this.accountMid;
    }

    @Override
    public Date realmGet$issueDate() {
        return this.issueDate;
    }

    @Override
    public Date realmGet$issueDateEnd() {
        return this.issueDateEnd;
    }

    @Override
    public Date realmGet$issueDateStart() {
        return this.issueDateStart;
    }

    @Override
    public String realmGet$issueMid() {
        return this.issueMid;
    }

    @Override
    public Integer realmGet$issueNumber() {
        return this.issueNumber;
    }

    @Override
    public Integer realmGet$issueNumberEnd() {
        return this.issueNumberEnd;
    }

    @Override
    public Integer realmGet$issueNumberStart() {
        return this.issueNumberStart;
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
    public String realmGet$termMid() {
        return this.termMid;
    }

    @Override
    public String realmGet$titleMid() {
        return this.titleMid;
    }

    @Override
    public String realmGet$versionMid() {
        return this.versionMid;
    }

    @Override
    public void realmSet$accountMid(String value) {
        this.accountMid = value;
    }

    @Override
    public void realmSet$issueDate(Date value) {
        this.issueDate = value;
    }

    @Override
    public void realmSet$issueDateEnd(Date value) {
        this.issueDateEnd = value;
    }

    @Override
    public void realmSet$issueDateStart(Date value) {
        this.issueDateStart = value;
    }

    @Override
    public void realmSet$issueMid(String value) {
        this.issueMid = value;
    }

    @Override
    public void realmSet$issueNumber(Integer value) {
        this.issueNumber = value;
    }

    @Override
    public void realmSet$issueNumberEnd(Integer value) {
        this.issueNumberEnd = value;
    }

    @Override
    public void realmSet$issueNumberStart(Integer value) {
        this.issueNumberStart = value;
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
    public void realmSet$termMid(String value) {
        this.termMid = value;
    }

    @Override
    public void realmSet$titleMid(String value) {
        this.titleMid = value;
    }

    @Override
    public void realmSet$versionMid(String value) {
        this.versionMid = value;
    }
}
