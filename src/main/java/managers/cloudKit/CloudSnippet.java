/*
 * Contract for snippets giving title, quoted and editable text; its static type lookup and its
 * html and uuid constants are all null.
 */
package managers.cloudKit;

public interface CloudSnippet <T>{
    static CloudSnippetType snippetType() {
        return null;
    }

    String html = null;
    String uuid = null;
    String title();
    String quoted();

    String editable();

}
