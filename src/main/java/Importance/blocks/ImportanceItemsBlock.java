/*
 * Callback that receives a raw, untyped list of items through call.
 */
package Importance.blocks;

import java.util.ArrayList;

public interface ImportanceItemsBlock {

    void call(ArrayList items);

}
