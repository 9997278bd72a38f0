/*
 * Functional callback receiving nine positional values, including a thread id, body, recipient,
 * sender, two untyped lists and two boolean flags.
 */
package managers.blocks;

import java.util.ArrayList;

@FunctionalInterface
public interface SuccessBlockHtml {
  abstract public void call(String str, ArrayList arrayList1, ArrayList arrayList2, boolean success, String threadId, String body, String recipient, boolean messageId, String sender);
}
