/*
 * Functional callback taking a string and an ArrayList of partial CCPGPKeyRing results.
 */
package managers.pgp.blocks;

import java.util.ArrayList;

import managers.pgp.objects.CCPGPKeyRing;

@FunctionalInterface
public interface CCPGPSearchTaskProgressBlock {
    void call(String returnString, ArrayList<CCPGPKeyRing> partialResults);
}
