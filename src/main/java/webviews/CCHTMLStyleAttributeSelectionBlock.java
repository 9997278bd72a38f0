/*
 * Predicate on a name/value pair that returns true when the pair should be ignored.
 */
package webviews;

@FunctionalInterface
interface CCHTMLStyleAttributeSelectionBlock {
    boolean ignore(String name, String value);
}
