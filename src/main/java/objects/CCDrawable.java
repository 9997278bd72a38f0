/*
 * Identifies a drawable by either an integer id or a string id; each constructor sets only one of
 * them.
 */
package objects;

public class CCDrawable {

    public CCDrawable(int drawableId) {
        id = drawableId;
    }

    public CCDrawable(String drawableStringId) {
        stringId = drawableStringId;
    }

    public int id;
    public String stringId;
}
