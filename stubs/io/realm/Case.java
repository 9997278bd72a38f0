// Stand-in for Realm (io.realm.Case): case sensitivity of a text condition.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
