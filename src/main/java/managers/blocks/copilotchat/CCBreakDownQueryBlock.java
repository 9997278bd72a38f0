/*
 * Single-method callback receiving a string together with an untyped list.
 */
package managers.blocks.copilotchat;

import java.util.ArrayList;

@FunctionalInterface
public interface CCBreakDownQueryBlock {
    void call(String string, ArrayList arrayList);
}
