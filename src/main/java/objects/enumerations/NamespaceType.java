/*
 * Enum of namespace kinds: personal, shared or other.
 */
package objects.enumerations;

public enum NamespaceType {

    PERSONAL,
    SHARED,
    OTHER,

}
