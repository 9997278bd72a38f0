/*
 * Describes one thread action: a title, a normal image, an on-state image and an int type.
 */
package objects;

import java.util.Objects;

import resource.DrawableNames;

public class CCThreadAction {
    public String title;
    public DrawableNames image;
    public DrawableNames onImage;
    public int type;


    /**
     * Null images leave their fields unset; the other arguments are stored as given.
     */
    public static CCThreadAction withTitle(String title, DrawableNames image, DrawableNames onImage, int type) {
        CCThreadAction action = new CCThreadAction();
        action.title = title;
        if (image != null) {
            action.image = image;
        }
        if (onImage != null) {
            action.onImage = onImage;
        }
        action.type = type;

        return action;
    }


    /**
     * Equality and hash use the type only, so two actions with different titles but the same type
     * are equal, and a HashSet keeps only one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CCThreadAction that = (CCThreadAction) o;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type);
    }
}
