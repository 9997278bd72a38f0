/*
 * Callback that receives an Exception and an untyped list of messages.
 */
package managers.mailcorefolderoperations.blocks;

import java.util.ArrayList;

public interface CCIMAPMessageDataBlock {
    void call(Exception error, ArrayList messages);
}
