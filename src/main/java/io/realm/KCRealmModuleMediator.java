/*
 * Routes the Realm runtime's per-model work (expected schema info, column info, table names,
 * object construction, copy-or-update, inserts and detached copies) to a helper class for each of
 * 18 model classes. Every method repeats the same chain of equality tests on the model class, and
 * a class that matches no branch ends in getMissingProxyClassException. For methods that take an
 * object, a RealmObjectProxy instance is resolved to its superclass first, so a proxy and a plain
 * instance of the same model take the same branch. The class holds no mutable state; newInstance
 * only borrows a context object from BaseRealm for the length of one call.
 */
package io.realm;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueArticle;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCRight;
import com.evdarix.lib.mlkc.model.KCSale;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.KCTicket;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.model.Tag;
import com.evdarix.lib.mlkc.model.carousel.KCCarousel;
import com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide;
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle;
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RealmModule
class KCRealmModuleMediator extends RealmProxyMediator {
    /**
     * Static set of every model class the mediator answers for, built once when the class loads
     * and shared by all callers of getModelClasses.
     */
    private static final Set<Class<? extends RealmModel>> modelClasses;
    static {
        // The initial capacity of 18 equals the number of classes added below; it only sizes the
        // HashSet and does not limit it.
        Set<Class<? extends RealmModel>> set = new HashSet<Class<? extends RealmModel>>(18);
        set.add(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle.class);
        set.add(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection.class);
        set.add(com.evdarix.lib.mlkc.model.KCConsumable.class);
        set.add(com.evdarix.lib.mlkc.model.KCTerm.class);
        set.add(com.evdarix.lib.mlkc.model.KCTicket.class);
        set.add(com.evdarix.lib.mlkc.model.KCIssueArticle.class);
        set.add(com.evdarix.lib.mlkc.model.KCSale.class);
        set.add(com.evdarix.lib.mlkc.model.KCIssue.class);
        set.add(com.evdarix.lib.mlkc.model.KCIssueRelease.class);
        set.add(com.evdarix.lib.mlkc.model.KCProduct.class);
        set.add(com.evdarix.lib.mlkc.model.Tag.class);
        set.add(com.evdarix.lib.mlkc.model.KCVersion.class);
        set.add(com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide.class);
        set.add(com.evdarix.lib.mlkc.model.carousel.KCCarousel.class);
        set.add(com.evdarix.lib.mlkc.model.KCRight.class);
        set.add(com.evdarix.lib.mlkc.model.KCCategory.class);
        set.add(com.evdarix.lib.mlkc.model.KCTitle.class);
        set.add(com.evdarix.lib.mlkc.model.KCMember.class);
        // Wrapping in an unmodifiable view means callers of getModelClasses cannot add or remove
        // classes, so the set stays equal to the 18 classes added above.
        modelClasses = Collections.unmodifiableSet(set);
    }

    /**
     * Builds a fresh map on every call, pairing each model class with the OsObjectSchemaInfo
     * returned by the matching helper's no-argument a(); the keys are the same 18 classes as in
     * modelClasses.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A new HashMap is returned each time, so a caller may change it without touching later
        // results.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(18);
        infoMap.put(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle.class, bl.a());
        infoMap.put(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection.class, bn.a());
        infoMap.put(com.evdarix.lib.mlkc.model.KCConsumable.class, t.a());
        infoMap.put(com.evdarix.lib.mlkc.model.KCTerm.class, aj.a());
        infoMap.put(com.evdarix.lib.mlkc.model.KCTicket.class, al.a());
        infoMap.put(com.evdarix.lib.mlkc.model.KCIssueArticle.class, v.a());
        infoMap.put(com.evdarix.lib.mlkc.model.KCSale.class, ah.a());
        infoMap.put(com.evdarix.lib.mlkc.model.KCIssue.class, x.a());
        infoMap.put(com.evdarix.lib.mlkc.model.KCIssueRelease.class, z.a());
        infoMap.put(com.evdarix.lib.mlkc.model.KCProduct.class, ad.a());
        infoMap.put(com.evdarix.lib.mlkc.model.Tag.class, bw.a());
        infoMap.put(com.evdarix.lib.mlkc.model.KCVersion.class, ap.a());
        infoMap.put(com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide.class, o.a());
        infoMap.put(com.evdarix.lib.mlkc.model.carousel.KCCarousel.class, m.a());
        infoMap.put(com.evdarix.lib.mlkc.model.KCRight.class, af.a());
        infoMap.put(com.evdarix.lib.mlkc.model.KCCategory.class, q.a());
        infoMap.put(com.evdarix.lib.mlkc.model.KCTitle.class, an.a());
        infoMap.put(com.evdarix.lib.mlkc.model.KCMember.class, ab.a());
        return infoMap;
    }

    /**
     * Picks the helper for clazz and hands it schemaInfo, returning whatever ColumnInfo that
     * helper builds; the result depends on both the class and the schema passed in.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // checkClass, inherited from RealmProxyMediator, runs before any branch; the final else
        // still throws for a class that passes it but has no branch here.
        checkClass(clazz);
        ColumnInfo columnInfo;
        if (clazz.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle.class)) {
            columnInfo =  bl.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection.class)) {
            columnInfo =  bn.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCConsumable.class)) {
            columnInfo =  t.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTerm.class)) {
            columnInfo =  aj.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTicket.class)) {
            columnInfo =  al.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssueArticle.class)) {
            columnInfo =  v.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCSale.class)) {
            columnInfo =  ah.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssue.class)) {
            columnInfo =  x.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssueRelease.class)) {
            columnInfo =  z.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCProduct.class)) {
            columnInfo =  ad.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.Tag.class)) {
            columnInfo =  bw.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCVersion.class)) {
            columnInfo =  ap.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide.class)) {
            columnInfo =  o.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.carousel.KCCarousel.class)) {
            columnInfo =  m.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCRight.class)) {
            columnInfo =  af.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCCategory.class)) {
            columnInfo =  q.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTitle.class)) {
            columnInfo =  an.a(schemaInfo);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCMember.class)) {
            columnInfo =  ab.a(schemaInfo);
        } else {
            // Reached only when clazz equals none of the 18 model classes, so a class added to
            // modelClasses without a branch here fails at this point.
            throw getMissingProxyClassException(clazz);
        }
        return columnInfo;
    }

    /**
     * Returns the table name the matching helper's no-argument b() reports for clazz; like
     * createColumnInfo it runs checkClass first and throws for a class with no branch.
     */
    @Override
    public String getTableName(Class<? extends RealmModel> clazz) {
        checkClass(clazz);
        String tableName;
        if (clazz.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle.class)) {
            tableName =  bl.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection.class)) {
            tableName =  bn.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCConsumable.class)) {
            tableName =  t.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTerm.class)) {
            tableName =  aj.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTicket.class)) {
            tableName =  al.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssueArticle.class)) {
            tableName =  v.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCSale.class)) {
            tableName =  ah.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssue.class)) {
            tableName =  x.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssueRelease.class)) {
            tableName =  z.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCProduct.class)) {
            tableName =  ad.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.Tag.class)) {
            tableName =  bw.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCVersion.class)) {
            tableName =  ap.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide.class)) {
            tableName =  o.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.carousel.KCCarousel.class)) {
            tableName =  m.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCRight.class)) {
            tableName =  af.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCCategory.class)) {
            tableName =  q.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTitle.class)) {
            tableName =  an.b();
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCMember.class)) {
            tableName =  ab.b();
        } else {
            // An unmatched class throws rather than returning null, so callers never receive a
            // null table name from this method.
            throw getMissingProxyClassException(clazz);
        }
        return tableName;
    }

    /**
     * Constructs the helper type matching clazz and returns it cast to E; the realm, row, column
     * info, default-value flag and excluded fields reach the object only through the object
     * context, never as constructor arguments.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The context object comes from BaseRealm.objectContext and is filled and cleared within
        // this call, so nothing is stored on the mediator itself.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // set runs before checkClass, so even a rejected class goes through set and then
            // clear; the constructors below are called with no arguments while the context holds
            // these values.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);
            if (clazz.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle.class)) {
                // clazz.cast checks at run time that the constructed object is an instance of
                // clazz and throws ClassCastException if it is not.
                return clazz.cast(new bl());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection.class)) {
                return clazz.cast(new bn());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCConsumable.class)) {
                return clazz.cast(new t());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTerm.class)) {
                return clazz.cast(new aj());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTicket.class)) {
                return clazz.cast(new al());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssueArticle.class)) {
                return clazz.cast(new v());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCSale.class)) {
                return clazz.cast(new ah());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssue.class)) {
                return clazz.cast(new x());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssueRelease.class)) {
                return clazz.cast(new z());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCProduct.class)) {
                return clazz.cast(new ad());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.Tag.class)) {
                return clazz.cast(new bw());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCVersion.class)) {
                return clazz.cast(new ap());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide.class)) {
                return clazz.cast(new o());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.carousel.KCCarousel.class)) {
                return clazz.cast(new m());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCRight.class)) {
                return clazz.cast(new af());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCCategory.class)) {
                return clazz.cast(new q());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTitle.class)) {
                return clazz.cast(new an());
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCMember.class)) {
                return clazz.cast(new ab());
            } else {
                // Throwing here still runs the finally block, so the context is cleared on this
                // path as well.
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clearing in finally resets the context on every exit, whether an object was returned
            // or checkClass, the cast or the fallback threw, so values from this call cannot reach
            // a later construction.
            objectContext.clear();
        }
    }

    /**
     * Returns the same unmodifiable set instance on every call.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return modelClasses;
    }

    /**
     * Hands obj, the update flag and the cache to the matching helper's a(realm, obj, update,
     * cache) and returns its result cast back to E; unlike the schema methods it does not call
     * checkClass, so an unknown class reaches the final throw.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // A RealmObjectProxy is a subclass of its model, so its superclass is the model class,
        // while a plain object's own class is used as is; a plain KCIssue and a proxy whose
        // superclass is KCIssue both resolve to KCIssue.class and take the same branch.
        Class clazz = (obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass();

        if (clazz.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle.class)) {
            // The raw Class is used for the cast, so the (E) cast is unchecked; the helper's
            // result passes clazz.cast only if it is an instance of the resolved model class.
            return (E) clazz.cast(bl.a(realm, (RealmPressReviewArticle) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection.class)) {
            return (E) clazz.cast(bn.a(realm, (RealmPressReviewSection) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCConsumable.class)) {
            return (E) clazz.cast(t.a(realm, (KCConsumable) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTerm.class)) {
            return (E) clazz.cast(aj.a(realm, (KCTerm) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTicket.class)) {
            return (E) clazz.cast(al.a(realm, (KCTicket) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssueArticle.class)) {
            return (E) clazz.cast(v.a(realm, (KCIssueArticle) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCSale.class)) {
            return (E) clazz.cast(ah.a(realm, (KCSale) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssue.class)) {
            return (E) clazz.cast(x.a(realm, (KCIssue) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssueRelease.class)) {
            return (E) clazz.cast(z.a(realm, (KCIssueRelease) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCProduct.class)) {
            return (E) clazz.cast(ad.a(realm, (KCProduct) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.Tag.class)) {
            return (E) clazz.cast(bw.a(realm, (Tag) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCVersion.class)) {
            return (E) clazz.cast(ap.a(realm, (KCVersion) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide.class)) {
            return (E) clazz.cast(o.a(realm, (KCCarouselSlide) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.carousel.KCCarousel.class)) {
            return (E) clazz.cast(m.a(realm, (KCCarousel) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCRight.class)) {
            return (E) clazz.cast(af.a(realm, (KCRight) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCCategory.class)) {
            return (E) clazz.cast(q.a(realm, (KCCategory) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTitle.class)) {
            return (E) clazz.cast(an.a(realm, (KCTitle) obj, update, cache));
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCMember.class)) {
            return (E) clazz.cast(ab.a(realm, (KCMember) obj, update, cache));
        } else {
            // Throws for a class outside the 18 model classes, including a proxy whose superclass
            // is not one of them.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Handles a single object: resolves its model class the same way as copyOrUpdate and passes
     * the object and the caller's cache to the matching helper's a(realm, object, cache); nothing
     * is returned and the cache is handed over unchanged, so any entries the helper adds stay
     * visible to the caller.
     */
    @Override
    public void a(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Proxy instances route through their superclass, so a proxy and a plain instance of one
        // model reach the same helper method.
        Class clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

        if (clazz.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle.class)) {
            bl.a(realm, (RealmPressReviewArticle) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection.class)) {
            bn.a(realm, (RealmPressReviewSection) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCConsumable.class)) {
            t.a(realm, (KCConsumable) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTerm.class)) {
            aj.a(realm, (KCTerm) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTicket.class)) {
            al.a(realm, (KCTicket) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssueArticle.class)) {
            v.a(realm, (KCIssueArticle) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCSale.class)) {
            ah.a(realm, (KCSale) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssue.class)) {
            x.a(realm, (KCIssue) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssueRelease.class)) {
            z.a(realm, (KCIssueRelease) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCProduct.class)) {
            ad.a(realm, (KCProduct) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.Tag.class)) {
            bw.a(realm, (Tag) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCVersion.class)) {
            ap.a(realm, (KCVersion) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide.class)) {
            o.a(realm, (KCCarouselSlide) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.carousel.KCCarousel.class)) {
            m.a(realm, (KCCarousel) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCRight.class)) {
            af.a(realm, (KCRight) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCCategory.class)) {
            q.a(realm, (KCCategory) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTitle.class)) {
            an.a(realm, (KCTitle) object, cache);
        } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCMember.class)) {
            ab.a(realm, (KCMember) object, cache);
        } else {
            // Throws for an object whose resolved class is not one of the model classes; nothing
            // has been handed to any helper at that point.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Handles a whole collection with one cache created here rather than by the caller; the first
     * element picks the helper, and that helper's b method takes the first element while its a
     * method takes the rest through the same iterator.
     */
    @Override
    public void a(Realm realm, Collection<? extends RealmModel> objects) {
        // The iterator is shared between the first-element step and the bulk step below, which is
        // what keeps the first element from being handed over twice.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        // object starts as null and is set only if the collection has at least one element.
        RealmModel object = null;
        // The cache is sized to the number of objects and shared by both helper calls, so entries
        // made for the first element are visible while the rest are handled.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // An empty collection skips everything: no helper is called, no exception is thrown and
        // the new cache is discarded.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            Class clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

            if (clazz.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle.class)) {
                // The first element goes alone to the helper's b(realm, object, cache), and the
                // iterator has already moved past it.
                bl.b(realm, (RealmPressReviewArticle) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection.class)) {
                bn.b(realm, (RealmPressReviewSection) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCConsumable.class)) {
                t.b(realm, (KCConsumable) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTerm.class)) {
                aj.b(realm, (KCTerm) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTicket.class)) {
                al.b(realm, (KCTicket) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssueArticle.class)) {
                v.b(realm, (KCIssueArticle) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCSale.class)) {
                ah.b(realm, (KCSale) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssue.class)) {
                x.b(realm, (KCIssue) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssueRelease.class)) {
                z.b(realm, (KCIssueRelease) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCProduct.class)) {
                ad.b(realm, (KCProduct) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.Tag.class)) {
                bw.b(realm, (Tag) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCVersion.class)) {
                ap.b(realm, (KCVersion) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide.class)) {
                o.b(realm, (KCCarouselSlide) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.carousel.KCCarousel.class)) {
                m.b(realm, (KCCarousel) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCRight.class)) {
                af.b(realm, (KCRight) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCCategory.class)) {
                q.b(realm, (KCCategory) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTitle.class)) {
                an.b(realm, (KCTitle) object, cache);
            } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCMember.class)) {
                ab.b(realm, (KCMember) object, cache);
            } else {
                // A first element of an unknown class throws before any of the remaining elements
                // are touched.
                throw getMissingProxyClassException(clazz);
            }
            // With a single-element collection hasNext is false here, so only the b call above
            // runs; with three elements of one model, b handles the first and a receives the
            // iterator holding the other two.
            if (iterator.hasNext()) {
                // The second chain reuses clazz from the first element, so every remaining element
                // goes to the same helper; the mediator does not check the classes of elements
                // after the first.
                if (clazz.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle.class)) {
                    // The helper receives the iterator itself, not a list, so it consumes the
                    // remaining elements directly from the caller's collection.
                    bl.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection.class)) {
                    bn.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCConsumable.class)) {
                    t.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTerm.class)) {
                    aj.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTicket.class)) {
                    al.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssueArticle.class)) {
                    v.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCSale.class)) {
                    ah.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssue.class)) {
                    x.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCIssueRelease.class)) {
                    z.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCProduct.class)) {
                    ad.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.Tag.class)) {
                    bw.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCVersion.class)) {
                    ap.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide.class)) {
                    o.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.carousel.KCCarousel.class)) {
                    m.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCRight.class)) {
                    af.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCCategory.class)) {
                    q.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCTitle.class)) {
                    an.a(realm, iterator, cache);
                } else if (clazz.equals(com.evdarix.lib.mlkc.model.KCMember.class)) {
                    ab.a(realm, iterator, cache);
                } else {
                    // Unreachable in practice, since an unknown clazz already threw in the first
                    // chain above, but it keeps the second chain complete.
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Passes realmObject, a starting depth of 0, maxDepth and the cache to the matching helper's a
     * method and returns the result cast to E; the cache is shared across the call so the helper
     * can record objects it has already copied.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // The superclass is taken without a RealmObjectProxy check, so routing matches only when
        // realmObject's direct superclass is one of the model classes; otherwise the final else
        // throws with that superclass.
        Class superclass = realmObject.getClass().getSuperclass();

        if (superclass.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle.class)) {
            // Depth always starts at 0 here, so maxDepth is counted from the object passed in
            // rather than from any enclosing call.
            return (E) superclass.cast(bl.a((RealmPressReviewArticle) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection.class)) {
            return (E) superclass.cast(bn.a((RealmPressReviewSection) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.KCConsumable.class)) {
            return (E) superclass.cast(t.a((KCConsumable) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.KCTerm.class)) {
            return (E) superclass.cast(aj.a((KCTerm) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.KCTicket.class)) {
            return (E) superclass.cast(al.a((KCTicket) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.KCIssueArticle.class)) {
            return (E) superclass.cast(v.a((KCIssueArticle) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.KCSale.class)) {
            return (E) superclass.cast(ah.a((KCSale) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.KCIssue.class)) {
            return (E) superclass.cast(x.a((KCIssue) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.KCIssueRelease.class)) {
            return (E) superclass.cast(z.a((KCIssueRelease) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.KCProduct.class)) {
            return (E) superclass.cast(ad.a((KCProduct) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.Tag.class)) {
            return (E) superclass.cast(bw.a((Tag) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.KCVersion.class)) {
            return (E) superclass.cast(ap.a((KCVersion) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide.class)) {
            return (E) superclass.cast(o.a((KCCarouselSlide) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.carousel.KCCarousel.class)) {
            return (E) superclass.cast(m.a((KCCarousel) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.KCRight.class)) {
            return (E) superclass.cast(af.a((KCRight) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.KCCategory.class)) {
            return (E) superclass.cast(q.a((KCCategory) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.KCTitle.class)) {
            return (E) superclass.cast(an.a((KCTitle) realmObject, 0, maxDepth, cache));
        } else if (superclass.equals(com.evdarix.lib.mlkc.model.KCMember.class)) {
            return (E) superclass.cast(ab.a((KCMember) realmObject, 0, maxDepth, cache));
        } else {
            // The exception names the superclass, not the object's own class, because that is the
            // value the branches compared against.
            throw getMissingProxyClassException(superclass);
        }
    }

    /**
     * Returns the constant true for every call; no state of the mediator affects the answer.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
