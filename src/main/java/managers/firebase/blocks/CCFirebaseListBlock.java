/*
 * Single-method callback that receives one untyped list and returns nothing.
 */
package managers.firebase.blocks;

import java.util.ArrayList;

@FunctionalInterface
public interface CCFirebaseListBlock {
    void call(ArrayList list);
}
