/*
 * Holds a consumable as a Realm object, tied to a term and a sale, with a used flag, an expiry
 * date and eight scope fields stored as JSON text. Static helpers turn each raw scope string into
 * a Map and back through JsonUtils. The getters give an empty map when the text is null, parses to
 * null or fails to parse, and the setters store null or the serialized map. The use helper does
 * not change the object; it builds a ConsumeConsumable operation from the consumable and issue ids
 * and posts it through KioskCore.
 */
package com.evdarix.lib.mlkc.model;

import com.google.gson.JsonSyntaxException;
import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.operations.ConsumeConsumable;
import com.evdarix.lib.mlkc.utilities.data.JsonUtils;

import io.realm.RealmObject;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class KCConsumable extends RealmObject
{
    //region Constantes

    private static final    String TAG = KCConsumable.class.getSimpleName();

    // ----------------------------------------------------------
    // Champs
    // ----------------------------------------------------------

    private             String      objectId;

    private             String      mid;

    /**
     * Nullable with no default, and getPosition returns it as is, so unboxing an unset position
     * into an int throws NullPointerException.
     */
    private             Integer     position;

    /**
     * Boxed, so setUsed(null) is allowed and a caller unboxing getUsed would then get a
     * NullPointerException; the constructor starts it at false.
     */
    private             Boolean     isUsed;

    /**
     * Null until set; no code in this class compares it with the current time.
     */
    private             Date        expiresDate;

    /**
     * Each raw scope field holds JSON text for one map, or null for no scope; read and write them
     * through the static get and set helpers rather than editing the text directly.
     */
    private             String      rawScopeDay;
    private             String      rawScopeIssue;
    private             String      rawScopeMonth;
    private             String      rawScopeNumber;
    private             String      rawScopePeriodicity;
    private             String      rawScopeTitle;
    private             String      rawScopeVersion;
    private             String      rawScopeYear;

    // ----------------------------------------------------------
    // Relations
    // ----------------------------------------------------------

    private             KCTerm      term;

    private             KCSale      sale;

    //endregion

    //region Contructeurs

    public KCConsumable()
    {
        // Identifier fields start as empty strings so getObjectId and getMid do not return null on
        // a new instance; position, expiry, scopes and relations stay null.
        objectId    = "";
        mid         = "";
        isUsed      = false;
    }

    //endregion

    //region Getters et setters

    public String                                   getObjectId()                                   { return this.objectId; }

    public String                                   getMid()                                        { return this.mid; }

    public void                                     setMid(String pMid)                             { this.mid = pMid; }

    public Integer                                  getPosition()                                   { return this.position; }

    public void                                     setPosition(Integer pPosition)                  { this.position = pPosition; }

    public Boolean                                  getUsed()                                       { return this.isUsed; }

    public void                                     setUsed(Boolean pUsed)                          { this.isUsed = pUsed; }

    public Date                                     getExpiresDate()                                { return this.expiresDate; }

    public void                                     setExpiresDate(Date pExpiresDate)               { this.expiresDate = pExpiresDate; }

    public String                                   getRawScopeDay()                                { return this.rawScopeDay; }

    public void                                     setRawScopeDay(String pRawScopeDay)             { this.rawScopeDay = pRawScopeDay; }

    public String                                   getRawScopeIssue()                              { return this.rawScopeIssue; }

    public void                                     setRawScopeIssue(String pRawScopeIssue)         { this.rawScopeIssue = pRawScopeIssue; }

    public String                                   getRawScopeMonth()                              { return this.rawScopeMonth; }

    public void                                     setRawScopeMonth(String pRawScopeMonth)         { this.rawScopeMonth = pRawScopeMonth; }

    public String                                   getRawScopeNumber()                             { return this.rawScopeNumber; }

    public void                                     setRawScopeNumber(String pRawScopeNumber)       { this.rawScopeNumber = pRawScopeNumber; }

    public String                                   getRawScopePeriodicity()                        { return this.rawScopePeriodicity; }

    public void                                     setRawScopePeriodicity(String pRawScopePeriodicity)     { this.rawScopePeriodicity = pRawScopePeriodicity; }

    public String                                   getRawScopeTitle()                             { return this.rawScopeTitle; }

    public void                                     setRawScopeTitle(String pRawScopeTitle)         { this.rawScopeTitle = pRawScopeTitle; }

    public String                                   getRawScopeVersion()                            { return this.rawScopeVersion; }

    public void                                     setRawScopeVersion(String pRawScopeVersion)     { this.rawScopeVersion = pRawScopeVersion; }

    public String                                   getRawScopeYear()                               { return this.rawScopeYear; }

    public void                                     setRawScopeYear(String pRawScopeYear)           { this.rawScopeYear = pRawScopeYear; }

    public KCTerm                                   getTerm()                                       { return this.term; }

    public void                                     setTerm(KCTerm pTerm)                           { this.term = pTerm; }

    public KCSale                                   getSale()                                       { return this.sale; }

    public void                                     setSale(KCSale pSale)                           { this.sale = pSale; }

    //endregion

    //region Actions

    public static void use(final KioskCore pKioskCore, final KCConsumable pConsumable, final KCIssue pIssue)
    {
        // Only builds and posts the operation; isUsed is not touched here. A null consumable or
        // issue fails with NullPointerException at the getObjectId calls, before anything is
        // posted.
        ConsumeConsumable tConsume = new ConsumeConsumable(pKioskCore);
        tConsume.setConsumableId(pConsumable.getObjectId());
        tConsume.setIssueId(pIssue.getObjectId());

        // Hands the filled operation to postToMain on the same KioskCore that created it; use
        // returns void, so no outcome comes back through this call.
        pKioskCore.postToMain(tConsume);
    }

    //endregion

    //region Méthodes utilitaires

    public static Map<String,Object> getScopeDay(final KioskCore pKioskCore, final KCConsumable pConsumable)
    {
        // A null raw field means no day scope and skips parsing entirely.
        if(pConsumable.getRawScopeDay() == null)
        {
            // Collections.emptyMap is immutable, so a caller that tries to put into the returned
            // map throws UnsupportedOperationException; to change a scope, build a new map and
            // pass it to setScopeDay.
            return Collections.emptyMap();
        }

        try
        {
            // parseMap can return null, which the next line maps to an empty map, so callers never
            // receive null.
            final Map<String, Object> tRet = JsonUtils.parseMap(pConsumable.getRawScopeDay());

            return tRet == null ? Collections.<String, Object>emptyMap() : tRet;
        }
        catch(com.google.gson.stream.MalformedJsonException | JsonSyntaxException e)
        {
            // Only malformed JSON and syntax errors are caught; the message is logged and an empty
            // map returned, so a corrupt field looks the same to callers as an absent one. Other
            // exceptions propagate.
            AppLog.error(TAG, e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * The reverse of getScopeDay: a null map clears the field, which getScopeDay then reads back
     * as an empty map. On a managed Realm object this setter, like the others, needs an open write
     * transaction.
     */
    public static void setScopeDay(final KCConsumable pConsumable, final Map<String, Object> pDays)
    {
        if(pDays == null)
        {
            pConsumable.setRawScopeDay(null);
        }
        else
        {
            // Serializes the map with JsonUtils.toJson so it can live in the String field; the map
            // object itself is not kept.
            pConsumable.setRawScopeDay(JsonUtils.toJson(pDays));
        }
    }

    /**
     * Same null, parse-to-null and error handling as getScopeDay, applied to the issue scope text.
     */
    public static Map<String,Object> getScopeIssue(final KioskCore pKioskCore, final KCConsumable pConsumable)
    {
        if(pConsumable.getRawScopeIssue() == null)
        {
            return Collections.emptyMap();
        }

        try
        {
            final Map<String, Object> tRet = JsonUtils.parseMap(pConsumable.getRawScopeIssue());

            return tRet == null ? Collections.<String, Object>emptyMap() : tRet;
        }
        catch(com.google.gson.stream.MalformedJsonException | JsonSyntaxException e)
        {
            AppLog.error(TAG, e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * A null map clears the issue scope; any other map, empty included, is written as JSON text.
     */
    public static void setScopeIssue(final KCConsumable pConsumable, final Map<String, Object> pIssues)
    {
        if(pIssues == null)
        {
            pConsumable.setRawScopeIssue(null);
        }
        else
        {
            pConsumable.setRawScopeIssue(JsonUtils.toJson(pIssues));
        }
    }

    /**
     * Month scope follows the same rules: null text, a null parse result or a caught parse error
     * all give an immutable empty map.
     */
    public static Map<String,Object> getScopeMonth(final KioskCore pKioskCore, final KCConsumable pConsumable)
    {
        if(pConsumable.getRawScopeMonth() == null)
        {
            return Collections.emptyMap();
        }

        try
        {
            final Map<String, Object> tRet = JsonUtils.parseMap(pConsumable.getRawScopeMonth());

            return tRet == null ? Collections.<String, Object>emptyMap() : tRet;
        }
        catch(com.google.gson.stream.MalformedJsonException | JsonSyntaxException e)
        {
            AppLog.error(TAG, e.getMessage());
            return Collections.emptyMap();
        }
    }

    public static void setScopeMonth(final KCConsumable pConsumable, final Map<String, Object> pMonths)
    {
        if(pMonths == null)
        {
            pConsumable.setRawScopeMonth(null);
        }
        else
        {
            pConsumable.setRawScopeMonth(JsonUtils.toJson(pMonths));
        }
    }

    /**
     * Number scope reader; errors are logged under this class's TAG before the empty map is
     * returned.
     */
    public static Map<String,Object> getScopeNumber(final KioskCore pKioskCore, final KCConsumable pConsumable)
    {
        if(pConsumable.getRawScopeNumber() == null)
        {
            return Collections.emptyMap();
        }

        try
        {
            final Map<String, Object> tRet = JsonUtils.parseMap(pConsumable.getRawScopeNumber());

            return tRet == null ? Collections.<String, Object>emptyMap() : tRet;
        }
        catch(com.google.gson.stream.MalformedJsonException | JsonSyntaxException e)
        {
            AppLog.error(TAG, e.getMessage());
            return Collections.emptyMap();
        }
    }

    public static void setScopeNumber(final KCConsumable pConsumable, final Map<String, Object> pNumbers)
    {
        if(pNumbers == null)
        {
            pConsumable.setRawScopeNumber(null);
        }
        else
        {
            pConsumable.setRawScopeNumber(JsonUtils.toJson(pNumbers));
        }
    }

    /**
     * Periodicity scope reader with the same empty-map fallbacks as the other scope getters.
     */
    public static Map<String,Object> getScopePeriodicity(final KioskCore pKioskCore, final KCConsumable pConsumable)
    {
        if(pConsumable.getRawScopePeriodicity() == null)
        {
            return Collections.emptyMap();
        }

        try
        {
            final Map<String, Object> tRet = JsonUtils.parseMap(pConsumable.getRawScopePeriodicity());

            return tRet == null ? Collections.<String, Object>emptyMap() : tRet;
        }
        catch(com.google.gson.stream.MalformedJsonException | JsonSyntaxException e)
        {
            AppLog.error(TAG, e.getMessage());
            return Collections.emptyMap();
        }
    }

    public static void setScopePeriodicity(final KCConsumable pConsumable, final Map<String, Object> pPeriodicities)
    {
        if(pPeriodicities == null)
        {
            pConsumable.setRawScopePeriodicity(null);
        }
        else
        {
            pConsumable.setRawScopePeriodicity(JsonUtils.toJson(pPeriodicities));
        }
    }

    /**
     * Title scope reader; the returned map may be the parsed map or the shared empty map, so treat
     * it as read-only.
     */
    public static Map<String,Object> getScopeTitle(final KioskCore pKioskCore, final KCConsumable pConsumable)
    {
        if(pConsumable.getRawScopeTitle() == null)
        {
            return Collections.emptyMap();
        }

        try
        {
            final Map<String, Object> tRet = JsonUtils.parseMap(pConsumable.getRawScopeTitle());

            return tRet == null ? Collections.<String, Object>emptyMap() : tRet;
        }
        catch(com.google.gson.stream.MalformedJsonException | JsonSyntaxException e)
        {
            AppLog.error(TAG, e.getMessage());
            return Collections.emptyMap();
        }
    }

    public static void setScopeTitle(final KCConsumable pConsumable, final Map<String, Object> pTitles)
    {
        if(pTitles == null)
        {
            pConsumable.setRawScopeTitle(null);
        }
        else
        {
            pConsumable.setRawScopeTitle(JsonUtils.toJson(pTitles));
        }
    }

    /**
     * Unlike the scope getters above, this one takes no KioskCore argument.
     */
    public static Map<String,Object> getScopeVersion(final KCConsumable pConsumable)
    {
        if(pConsumable.getRawScopeVersion() == null)
        {
            return Collections.emptyMap();
        }

        try
        {
            final Map<String, Object> tRet = JsonUtils.parseMap(pConsumable.getRawScopeVersion());

            return tRet == null ? Collections.<String, Object>emptyMap() : tRet;
        }
        catch(com.google.gson.stream.MalformedJsonException | JsonSyntaxException e)
        {
            // Parse errors here return an empty map without logging, so a malformed version scope
            // leaves no trace in the log.
            return Collections.emptyMap();
        }
    }

    public static void setScopeVersion(final KCConsumable pConsumable, final Map<String, Object> pVersions)
    {
        if(pVersions == null)
        {
            pConsumable.setRawScopeVersion(null);
        }
        else
        {
            pConsumable.setRawScopeVersion(JsonUtils.toJson(pVersions));
        }
    }

    /**
     * Year scope reader, shaped like getScopeVersion: no KioskCore argument and silent on parse
     * errors.
     */
    public static Map<String,Object> getScopeYear(final KCConsumable pConsumable)
    {
        if(pConsumable.getRawScopeYear() == null)
        {
            return Collections.emptyMap();
        }

        try
        {
            final Map<String, Object> tRet = JsonUtils.parseMap(pConsumable.getRawScopeYear());

            return tRet == null ? Collections.<String, Object>emptyMap() : tRet;
        }
        catch(com.google.gson.stream.MalformedJsonException | JsonSyntaxException e)
        {
            return Collections.emptyMap();
        }
    }

    /**
     * Clears the year scope on null, otherwise stores the map serialized to JSON; getScopeYear
     * reverses this.
     */
    public static void setScopeYear(final KCConsumable pConsumable, final Map<String, Object> pYears)
    {
        if(pYears == null)
        {
            pConsumable.setRawScopeYear(null);
        }
        else
        {
            pConsumable.setRawScopeYear(JsonUtils.toJson(pYears));
        }
    }

    //endregion
}
