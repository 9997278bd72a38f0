/*
 * The two model kinds, read and reply, used to pick a batch provider.
 */
package Importance.enums;

public enum CCImportanceModelType {
    kModelTypeRead,
    kModelTypeReply
}
