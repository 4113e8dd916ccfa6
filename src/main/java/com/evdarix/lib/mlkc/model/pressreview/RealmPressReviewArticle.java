/*
 * Realm-stored press review article: text, author and image references, visibility dates, an
 * active flag, a type code, links to an issue, an article and a page, and an owning section. A new
 * instance gets a random UUID string as its mid, empty strings for every text and id property, and
 * TARGET_PAGE_UNSET as its page. Its dates and section stay null, active stays false and type
 * stays 0, which equals TYPE_UNSET. Apart from the type and page constants and a source-only
 * marker annotation, the class adds no logic to this state.
 */
package com.evdarix.lib.mlkc.model.pressreview;

import io.realm.RealmObject;
import io.realm.RealmPressReviewArticleRealmProxyInterface;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.UUID;

public class RealmPressReviewArticle extends RealmObject implements RealmPressReviewArticleRealmProxyInterface {

    /**
     * Single shared instance of the nested Companion class, whose private constructor leaves
     * creation to this enclosing class.
     */
    public static final Companion Companion = new Companion();

    /**
     * Type codes for the type property: 1 marks an article and 2 a page. TYPE_UNSET is 0, the
     * value a new instance keeps because the constructor never sets type.
     */
    public static final int TYPE_ARTICLE = 1;

    public static final int TYPE_PAGE = 2;

    public static final int TYPE_UNSET = 0;

    /**
     * Sentinel page value -1 meaning no target page; the constructor stores it in every new
     * instance.
     */
    public static final int TARGET_PAGE_UNSET = -1;

    /**
     * Starts as a random UUID string, so two new instances get different ids unless setMid
     * overwrites one.
     */
    private String mid;

    private String title;

    private String content;

    private String author;

    private String backgroundImage;

    private String logoImage;

    /**
     * hideBefore and hideAfter start null, and nothing here checks that one precedes the other.
     */
    private Date hideBefore;

    private Date hideAfter;

    /**
     * Defaults to false, so a new article is inactive until setActive(true) is called.
     */
    private boolean active;

    private Date date;

    /**
     * Meant to hold one of the TYPE_ codes, although setType accepts any int.
     */
    private int type;

    /**
     * issueMid and articleMid start as empty strings rather than null.
     */
    private String issueMid;

    private String articleMid;

    private int page;

    /**
     * Link to the owning section; null until setSection is called.
     */
    private RealmPressReviewSection section;

    /**
     * Writes defaults through the realmSet$ methods: a fresh UUID for mid and empty strings for
     * every String property. Getters therefore return an empty string rather than null for those
     * until they are changed. The Date properties, section, active and type are left at Java
     * defaults.
     */
    public RealmPressReviewArticle() {
        realmSet$mid(UUID.randomUUID().toString());
        realmSet$title("");
        realmSet$content("");
        realmSet$author("");
        realmSet$backgroundImage("");
        realmSet$logoImage("");
        realmSet$issueMid("");
        realmSet$articleMid("");
        // Page starts at TARGET_PAGE_UNSET, which is -1, not 0.
        realmSet$page(TARGET_PAGE_UNSET);
    }

    /**
     * The public getters and setters read and write through realmGet$ and realmSet$, like the constructor.
     */
    public final String getMid() {
        return realmGet$mid();
    }

    public final void setMid(String str) {
        realmSet$mid(str);
    }

    public final String getTitle() {
        return realmGet$title();
    }

    public final void setTitle(String str) {
        realmSet$title(str);
    }

    public final String getContent() {
        return realmGet$content();
    }

    public final void setContent(String str) {
        realmSet$content(str);
    }

    public final String getAuthor() {
        return realmGet$author();
    }

    public final void setAuthor(String str) {
        realmSet$author(str);
    }

    public final String getBackgroundImage() {
        return realmGet$backgroundImage();
    }

    public final void setBackgroundImage(String str) {
        realmSet$backgroundImage(str);
    }

    public final String getLogoImage() {
        return realmGet$logoImage();
    }

    public final void setLogoImage(String str) {
        realmSet$logoImage(str);
    }

    public final Date getHideBefore() {
        return realmGet$hideBefore();
    }

    public final void setHideBefore(Date date) {
        realmSet$hideBefore(date);
    }

    public final Date getHideAfter() {
        return realmGet$hideAfter();
    }

    public final void setHideAfter(Date date) {
        realmSet$hideAfter(date);
    }

    public final boolean getActive() {
        return realmGet$active();
    }

    public final void setActive(boolean z) {
        realmSet$active(z);
    }

    public final Date getDate() {
        return realmGet$date();
    }

    public final void setDate(Date date) {
        realmSet$date(date);
    }

    /**
     * Returns the raw int; values outside the TYPE_ codes are not rejected anywhere in this class.
     */
    public final int getType() {
        return realmGet$type();
    }

    public final void setType(int i) {
        realmSet$type(i);
    }

    public final String getIssueMid() {
        return realmGet$issueMid();
    }

    public final void setIssueMid(String str) {
        realmSet$issueMid(str);
    }

    public final String getArticleMid() {
        return realmGet$articleMid();
    }

    public final void setArticleMid(String str) {
        realmSet$articleMid(str);
    }

    public final int getPage() {
        return realmGet$page();
    }

    public final void setPage(int i) {
        realmSet$page(i);
    }

    public final RealmPressReviewSection getSection() {
        return realmGet$section();
    }

    public final void setSection(RealmPressReviewSection realmPressReviewSection) {
        realmSet$section(realmPressReviewSection);
    }

    /**
     * Marker annotation with no members and SOURCE retention, so the compiler discards it and it
     * has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PressReviewType {
    }

    /**
     * Proxy-interface accessors: each realmGet$ returns its field and each realmSet$ assigns it
     * directly, with no checks or conversions.
     */
    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public String realmGet$mid() {
        return this.mid;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public void realmSet$mid(String str) {
        this.mid = str;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public String realmGet$title() {
        return this.title;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public void realmSet$title(String str) {
        this.title = str;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public String realmGet$content() {
        return this.content;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public void realmSet$content(String str) {
        this.content = str;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public String realmGet$author() {
        return this.author;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public void realmSet$author(String str) {
        this.author = str;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public String realmGet$backgroundImage() {
        return this.backgroundImage;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public void realmSet$backgroundImage(String str) {
        this.backgroundImage = str;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public String realmGet$logoImage() {
        return this.logoImage;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public void realmSet$logoImage(String str) {
        this.logoImage = str;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public Date realmGet$hideBefore() {
        return this.hideBefore;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public void realmSet$hideBefore(Date date) {
        this.hideBefore = date;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public Date realmGet$hideAfter() {
        return this.hideAfter;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public void realmSet$hideAfter(Date date) {
        this.hideAfter = date;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public boolean realmGet$active() {
        return this.active;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public void realmSet$active(boolean z) {
        this.active = z;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public Date realmGet$date() {
        return this.date;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public void realmSet$date(Date date) {
        this.date = date;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public int realmGet$type() {
        return this.type;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public void realmSet$type(int i) {
        this.type = i;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public String realmGet$issueMid() {
        return this.issueMid;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public void realmSet$issueMid(String str) {
        this.issueMid = str;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public String realmGet$articleMid() {
        return this.articleMid;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public void realmSet$articleMid(String str) {
        this.articleMid = str;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public int realmGet$page() {
        return this.page;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public void realmSet$page(int i) {
        this.page = i;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public RealmPressReviewSection realmGet$section() {
        return this.section;
    }

    @Override // io.realm.RealmPressReviewArticleRealmProxyInterface
    public void realmSet$section(RealmPressReviewSection realmPressReviewSection) {
        this.section = realmPressReviewSection;
    }

    /**
     * Empty nested class with only a private constructor; the static Companion field holds its
     * instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
