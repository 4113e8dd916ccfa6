/*
 * Declares a Realm module through @RealmModule with default arguments and no members.
 */
package com.evdarix.lib.mlkc.model.module;

import io.realm.annotations.RealmModule;

@RealmModule
public class KCRealmModule
{

}
