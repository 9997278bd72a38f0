/*
 * Block invoked with a jsoup Node and its depth; CCNodeVisitor calls it from head.
 */
package objects.blocks;

import org.jsoup.nodes.Node;

public interface NodeVisitorHeadBlock {

    void traverse(Node node, int depth);
}
