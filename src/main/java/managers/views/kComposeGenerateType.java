/*
 * Two kinds of compose generation: a new message or a reply.
 */
package managers.views;

public enum kComposeGenerateType {
    kGenerateNew,
    kGenerateReply
}
