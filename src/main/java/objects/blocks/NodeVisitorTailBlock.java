/*
 * Block invoked with a jsoup Node and its depth; CCNodeVisitor calls it from tail.
 */
package objects.blocks;

import org.jsoup.nodes.Node;

public interface NodeVisitorTailBlock {

    void traverse(Node node, int depth);
}
