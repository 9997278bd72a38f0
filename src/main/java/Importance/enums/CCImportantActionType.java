/*
 * Action kinds: read, reply, or all of them together as one choice.
 */
package Importance.enums;

public enum CCImportantActionType {
    kActionTypeRead, kActionTypeReply, kActionTypeAll
}
