/*
 * Callback receiving a raw ArrayList plus two strings, returning nothing.
 */
package classes.blocks;

import java.util.ArrayList;

@FunctionalInterface
public interface CCSearchRefreshCompletionBlock {

    public void call(ArrayList contacts, String normalizedString, String searchString);
}
