/*
 * Callback receiving an action name together with a map of probabilities.
 */
package Importance.blocks;

import java.util.HashMap;

public interface ImportanceActionWithProbBlock {

    void call(String action, HashMap probs);
}
