/*
 * Kinds of important item; each item subclass returns a different one from type().
 */
package Importance.enums;

public enum CCImportantItemType {
    kImportantItemTypeReadThread,
    kImportantItemTypeReplyThread,
    kImportantItemTypeUpcomingEvent,
}
