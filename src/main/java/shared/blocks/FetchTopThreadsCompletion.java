/*
 * Callback that receives a list of CCThread objects.
 */
package shared.blocks;

import java.util.List;

import objects.CCThread;

public interface FetchTopThreadsCompletion {
    void call(List<CCThread> response);
}
