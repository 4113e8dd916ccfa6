/*
 * Stores one article of an issue as a Realm object: its title, rubric name, abstract text,
 * position, start page and a link to the owning KCIssue. Fields are plain get and set pairs with
 * no checks, and setIssue only assigns this article's own link field.
 */
package com.evdarix.lib.mlkc.model;

import io.realm.RealmObject;

public class KCIssueArticle extends RealmObject
{
    //region Constantes

    public static final     String              TAG                     = KCIssueArticle.class.getSimpleName();

    // ----------------------------------------------------------
    // Champs
    // ----------------------------------------------------------

    private             String              objectId;

    private             String              abstractText;

    /**
     * Position and start page are nullable Integers returned unchanged, so unboxing an unset value
     * into an int throws NullPointerException.
     */
    private             Integer             position;

    private             Integer             startPage;

    private             String              rubricName;

    private             String              title;

    // ----------------------------------------------------------
    // Relations
    // ----------------------------------------------------------

    private             KCIssue             issue;

    //endregion

    //region Contructeurs

    public KCIssueArticle()
    {
        // objectId starts as an empty string and has no setter in this class; the other text
        // fields and the issue link start null.
        objectId    = "";
    }

    //endregion

    //region Getters et setters

    public String           getObjectId()                               { return this.objectId; }

    public String           getAbstractText()                           { return this.abstractText; }

    public void             setAbstractText(String pAbstractText)       { this.abstractText = pAbstractText; }

    public Integer          getPosition()                               { return this.position; }

    public void             setPosition(Integer pPosition)              { this.position = pPosition; }

    public Integer          getStartPage()                              { return this.startPage; }

    public void             setStartPage(Integer pStartPage)            { this.startPage = pStartPage; }

    public String           getRubricName()                             { return this.rubricName; }

    public void             setRubricName(String pRubricName)           { this.rubricName = pRubricName; }

    public String           getTitle()                                  { return this.title; }

    public void             setTitle(String pTitle)                     { this.title = pTitle; }

    public KCIssue          getIssue()                                  { return this.issue; }

    /**
     * Replacing or clearing the issue only changes this article's own link field.
     */
    public void             setIssue(KCIssue pIssue)                    { this.issue = pIssue; }

    //endregion
}
