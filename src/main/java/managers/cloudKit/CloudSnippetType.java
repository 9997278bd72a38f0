/*
 * Two kinds of cloud snippet: a template or a signature.
 */
package managers.cloudKit;

public enum CloudSnippetType {
    CLOUD_TEMPLATE,
    CLOUD_SIGNATURE;
}
