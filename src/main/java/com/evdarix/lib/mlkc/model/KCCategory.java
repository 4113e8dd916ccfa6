/*
 * Stores a category as a Realm object that can form a tree: each category keeps a list of titles,
 * an optional list of child categories and a link to its parent. The parent and child links are
 * set by separate setters, so a caller building the tree must update both sides itself, because
 * nothing here keeps them in step. Equality is decided by objectId alone.
 */
package com.evdarix.lib.mlkc.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class KCCategory extends RealmObject
{
    // ----------------------------------------------------------
    // Champs
    // ----------------------------------------------------------

    private             String                  objectId;

    private             String                  mid;

    private             String                  name;

    private             Integer                 position;

    private             RealmList<KCTitle>      titles;

    /**
     * Not created by the constructor, so it stays null until setSubCategories is called; check for
     * null before adding children.
     */
    private             RealmList<KCCategory>   subCategories;

    private             KCCategory              parentCategory;

    //region Contructeurs

    public KCCategory()
    {
        objectId    = "";
        mid         = "";
        // Creating the titles list here means getTitles on a fresh instance returns an empty list
        // rather than null.
        titles      = new RealmList<>();
    }

    //endregion

    //region Getters et setters

    public String                   getObjectId()                                                       { return this.objectId; }

    public String                   getMid()                                                            { return this.mid; }

    public void                     setMid(String pMid)                                             { this.mid = pMid; }

    public String                   getName()                                                           { return this.name; }

    public void                     setName(String pName)                                           { this.name = pName; }

    /**
     * A stored null is reported as 0, so a category whose position was never set sorts the same as
     * one set explicitly to 0.
     */
    public Integer                  getPosition()                                                       { return this.position == null ? 0 : this.position; }

    public void                     setPosition(Integer pPosition)                                  { this.position = pPosition; }

    public RealmList<KCTitle>       getTitles()                                                         { return this.titles; }

    public void                     setTitles(RealmList<KCTitle> pTitles)                           { this.titles = pTitles; }

    public KCCategory               getParentCategory()                                                 { return this.parentCategory; }

    public RealmList<KCCategory>    getSubCategories()                                                  { return this.subCategories; }

    public void                     setSubCategories(RealmList<KCCategory> pSubCategories)          { this.subCategories = pSubCategories; }

    public void                     setParentCategory(KCCategory pCategory)                         { this.parentCategory = pCategory; }

    //endregion

    //region Overrides

    @Override
    public boolean                  equals(Object pOther)
    {
        // A null or non-category argument fails the instanceof test and gives false; two
        // categories whose objectId still holds the constructor default compare equal.
        return pOther instanceof KCCategory &&
                ((KCCategory) pOther).getObjectId().equals(this.objectId);
    }

    //endregion
}
