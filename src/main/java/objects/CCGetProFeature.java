/*
 * Plain holder of a title, image and color string for a pro feature entry.
 */
package objects;

public class CCGetProFeature {
    public String title;
    public String color;
    public CCDrawable image;

    public CCGetProFeature(String title, CCDrawable image, String color) {
        this.title = title;
        this.image = image;
        this.color = color;
    }
}
