/*
 * Plain int constants numbering the five adjustment operations from 1 to 5, so zero matches none
 * of them.
 */
package managers.enums;

public class CCCopilotAdjustOperationType {
    public static final int kCopilotAdjustOperationRedraft = 1;
    public static final int kCopilotAdjustOperationTone = 2;
    public static final int kCopilotAdjustOperationLength = 3;
    public static final int kCopilotAdjustOperationTranslate = 4;
    public static final int kCopilotAdjustOperationProofread = 5;
}
