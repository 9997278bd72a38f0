// Stand-in for Realm (io.realm.internal.RealmObjectProxy): the interface of Realm's generated proxies.
// The in-memory stand-in keeps plain model objects, so no class implements it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
