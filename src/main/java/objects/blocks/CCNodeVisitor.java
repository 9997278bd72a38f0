/*
 * Adapts a head block and a tail block into a jsoup NodeVisitor, forwarding each visited node and
 * its depth to them.
 */
package objects.blocks;

import org.jsoup.nodes.Node;
import org.jsoup.select.NodeVisitor;

public class CCNodeVisitor implements NodeVisitor {

    private NodeVisitorHeadBlock headBlock;
    private NodeVisitorTailBlock tailBlock;

    public CCNodeVisitor(NodeVisitorHeadBlock head, NodeVisitorTailBlock tail) {
        headBlock = head;
        tailBlock = tail;
    }

    @Override
    public void head(Node node, int depth) {
        // A null block turns this phase into a no-op, so either block may be omitted.
        if (headBlock != null)
            headBlock.traverse(node, depth);
    }

    @Override
    public void tail(Node node, int depth) {
        if (tailBlock != null)
            tailBlock.traverse(node, depth);
    }
}
