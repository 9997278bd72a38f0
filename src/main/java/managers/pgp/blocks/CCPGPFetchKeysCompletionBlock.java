/*
 * Functional callback delivering a term string, an exception and an ArrayList of CCPGPKeyRing
 * objects.
 */
package managers.pgp.blocks;

import java.util.ArrayList;

import managers.pgp.objects.CCPGPKeyRing;

@FunctionalInterface
public interface CCPGPFetchKeysCompletionBlock {
    void call(String bestTerm, Exception exception, ArrayList<CCPGPKeyRing> pgpKeys);
}
