/*
 * Generic Realm helpers keyed on a String objectId field: lookup, creation with a random UUID key,
 * and deletion. getObjectId reads the id reflectively through a public getObjectId method and
 * caches the Method per class in a static map. deleteObject relies on that id to pick the row to
 * delete, and gives up with a log line when no id can be read.
 */
package com.evdarix.lib.mlkc.utilities.data;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;

import io.realm.Realm;
import io.realm.OrderedRealmCollection;
import io.realm.RealmObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RealmHelper {

    private static final String tag = RealmHelper.class.getSimpleName();

    /**
     * May hold null for a class whose getObjectId lookup failed, so the failed lookup is not
     * repeated. That is why the check below uses containsKey rather than a null test on get.
     */
    private static Map<Class<? extends RealmObject>, Method> methodCache = new HashMap<>();

    private static Map<Class<? extends RealmObject>, Method> getMethodCache() {
        return RealmHelper.methodCache;
    }

    public static <E extends RealmObject> E findByObjectId(Realm realm, Class<E> aClass, String objectId) {
        return realm.where(aClass).equalTo("objectId", objectId).findFirst();
    }

    public static <E extends RealmObject> E createObject(Realm realm, Class<E> aClass) {
        // The two-argument createObject supplies the primary key value, so the class must declare
        // a primary key. Here the key is a fresh random UUID string.
        return realm.createObject(aClass, UUID.randomUUID().toString());
    }

    public static String getObjectId(RealmObject object) {

        String objectId = null;

        Class<? extends RealmObject> objectClass = object.getClass();

        Map<Class<? extends RealmObject>, Method> methodCache = getMethodCache();

        if (!methodCache.containsKey(objectClass)) {

            Method method = null;
            try {
                method =  objectClass.getMethod("getObjectId");
            }
            catch(SecurityException | NoSuchMethodException e) {
                e.printStackTrace();
            }

            methodCache.put(object.getClass(), method);
        }

        Method method = getMethodCache().get(objectClass);

        // A null cached method, or an access or invocation failure, leaves objectId null.
        // deleteObject treats null as not deletable.
        if (method != null) {
            try {
                objectId = (String)method.invoke(object);
            }
            catch(IllegalAccessException e2) {
                e2.printStackTrace();
            }
            catch (InvocationTargetException e3) {
                e3.printStackTrace();
            }
        }

        return objectId;
    }

    public static void deleteObject(KioskCore client, Realm realm, RealmObject object) {

        // Deletes only the first object in the query result whose objectId matches.
        String objectId = RealmHelper.getObjectId(object);

        if (objectId == null) {
            AppLog.verbose(tag, "Unable to delete object id for object of class "+object.getClass());
            return;
        }

        ((OrderedRealmCollection) realm.where(object.getClass()).equalTo("objectId", objectId).findAll()).deleteFromRealm(0);
    }
}
