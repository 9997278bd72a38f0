/*
 * Callback receiving a jsoup node and a depth while a document is walked.
 */
package webviews;

import org.jsoup.nodes.Node;

@FunctionalInterface
public interface CCHTMLTraverseBlock {
    void call(Node currentNode, int depth);
}
