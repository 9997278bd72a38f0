/*
 * Extends CCHTMLParserDelegate with a notification that receives a completed CCParsingTask.
 */
package objects.blocks;

import objects.CCParsingTask;

public interface CCParsingDelegate extends CCHTMLParserDelegate {

    void parsingTaskCompleted(CCParsingTask task);
}
