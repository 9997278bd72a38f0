/*
 * Kinds of offline mail operation: none, move, copy, remove.
 */
package managers.offline;

public enum MoveOpType {
    OP_NONE,
    OP_MOVE,
    OP_COPY,
    OP_REMOVE
}
