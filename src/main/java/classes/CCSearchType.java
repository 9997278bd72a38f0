/*
 * Enumerates the kinds of search: emails, attachments, contacts or a new search.
 */
package classes;

public enum CCSearchType {
    SEARCH_EMAILS,
    SEARCH_ATTACHMENTS,
    SEARCH_CONTACTS,
    NEW_SEARCH
}
