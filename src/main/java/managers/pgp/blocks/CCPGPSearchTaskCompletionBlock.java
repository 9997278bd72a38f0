/*
 * Functional callback delivering an exception and an ArrayList of CCPGPKeyRing search results.
 */
package managers.pgp.blocks;

import java.util.ArrayList;

import managers.pgp.objects.CCPGPKeyRing;

@FunctionalInterface
public interface CCPGPSearchTaskCompletionBlock {
    void call(Exception exception, ArrayList<CCPGPKeyRing> searchResults);
}
