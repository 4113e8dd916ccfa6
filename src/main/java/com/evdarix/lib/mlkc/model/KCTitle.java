/*
 * Persists a catalog title in Realm, with categories, a catalog flag, a favourite flag, position,
 * periodicity and raw user info. Static helpers query its main KCVersion and build three cover
 * image URLs. All of them rely only on the title's objectId or mid. The public accessors forward
 * to the realmGet$ and realmSet$ methods, so a managed proxy can serve them from the database,
 * while unmanaged instances use the fields.
 */
package com.evdarix.lib.mlkc.model;

import com.evdarix.lib.mlkc.utilities.RealmManager;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.KCTitleRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class KCTitle extends RealmObject implements KCTitleRealmProxyInterface {

    /**
     * A to-many link to categories. It stays null on an unmanaged title until setCategories is
     * called.
     */
    private RealmList<KCCategory> categories;
    private Boolean inCatalog;
    private String info;
    /**
     * A primitive boolean, so it starts false and can never be null, unlike the boxed fields.
     */
    private boolean mIsFavorite;
    private String mid;
    private String name;
    private String periodicity;
    private Integer position;
    private String rawUserInfo;
    private String objectId;

    /**
     * Only objectId, inCatalog and mid get defaults. The other fields remain null.
     */
    public KCTitle() {
        super();
        // Lets a managed proxy set up its state before the fields below are written
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$objectId("");
        this.setInCatalog(false);
        this.setMid("");
    }

    /**
     * Finds a KCVersion whose parentTitle link has this objectId and whose isMainVersion flag is
     * true. No sort is applied, so it returns the first stored match, or null when there is none.
     */
    public static KCVersion getMainVersion(KCTitle title) {
        return RealmManager.getRealm().where(KCVersion.class).equalTo("parentTitle.objectId",
                title.getObjectId()).equalTo("isMainVersion", true).findFirst();
    }

    /**
     * Inserts the mid into a fixed thumbnail path. Java string concatenation turns a null mid into
     * the text "null".
     */
    public static String cover(KCTitle title) {
        return "http://static.cdn.example/thumbnail/title/" + title.getMid() +
                "/front/catalog-cover.jpeg";
    }

    /**
     * Uses the same path as cover, differing only in the thumbnail file name.
     */
    public static String coverThumbnail(KCTitle title) {
        return "http://static.cdn.example/thumbnail/title/" + title.getMid() +
                "/front/catalog-cover-thumbnail.jpeg";
    }

    /**
     * Uses the same path as cover, differing only in the large file name.
     */
    public static String coverLarge(KCTitle title) {
        return "http://static.cdn.example/thumbnail/title/" + title.getMid() +
                "/front/catalog-cover-large.jpeg";
    }

    public String getObjectId() {
        return realmGet$objectId();
    }

    public Boolean getInCatalog() {
        return realmGet$inCatalog();
    }

    public void setInCatalog(Boolean value) {
        realmSet$inCatalog(value);
    }

    public String getInfo() {
        return realmGet$info();
    }

    public void setInfo(String value) {
        realmSet$info(value);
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

    public String getPeriodicity() {
        return realmGet$periodicity();
    }

    public void setPeriodicity(String value) {
        realmSet$periodicity(value);
    }

    public Integer getPosition() {
        return realmGet$position();
    }

    public void setPosition(Integer value) {
        realmSet$position(value);
    }

    public String getRawUserInfo() {
        return realmGet$rawUserInfo();
    }

    public void setRawUserInfo(String value) {
        realmSet$rawUserInfo(value);
    }

    /**
     * Backed by the primitive mIsFavorite field, so a title that was never marked reads false.
     */
    public boolean isFavorite() {
        return realmGet$mIsFavorite();
    }

    public void setIsFavorite(boolean isFav) {
        realmSet$mIsFavorite(isFav);
    }

    public RealmList<KCCategory> getCategories() {
        return realmGet$categories();
    }

    public void setCategories(RealmList<KCCategory> categories) {
        realmSet$categories(categories);
    }

    /**
     * The raw RealmList type matches the proxy interface's signature, while the public getter
     * exposes the typed list.
     */
    @Override
    public RealmList realmGet$categories() {
        return categories;
    }

    @Override
    public Boolean realmGet$inCatalog() {
        return inCatalog;
    }

    @Override
    public String realmGet$info() {
        return info;
    }

    @Override
    public boolean realmGet$mIsFavorite() {
        return mIsFavorite;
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
    public String realmGet$periodicity() {
        return periodicity;
    }

    @Override
    public Integer realmGet$position() {
        return position;
    }

    @Override
    public String realmGet$rawUserInfo() {
        return rawUserInfo;
    }

    @Override
    public String realmGet$objectId() {
        return objectId;
    }

    @Override
    public void realmSet$categories(RealmList categories) {
        this.categories = categories;
    }

    @Override
    public void realmSet$inCatalog(Boolean inCatalog) {
        this.inCatalog = inCatalog;
    }

    @Override
    public void realmSet$info(String info) {
        this.info = info;
    }

    /**
     * Keeps the primitive flag, so passing a Boolean null here would fail at unboxing.
     */
    @Override
    public void realmSet$mIsFavorite(boolean isFav) {
        this.mIsFavorite = isFav;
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
    public void realmSet$periodicity(String periodicity) {
        this.periodicity = periodicity;
    }

    @Override
    public void realmSet$position(Integer position) {
        this.position = position;
    }

    @Override
    public void realmSet$rawUserInfo(String rawUserInfo) {
        this.rawUserInfo = rawUserInfo;
    }

    @Override
    public void realmSet$objectId(String objectId) {
        this.objectId = objectId;
    }
}
