/*
 * Value object for one swipe action, with a title, an int type, a color and either a text label or
 * an image.
 */
package objects;

public class CCSwipe
{
    public String text;
    public String title;
    public String color;
    public int type;
    public CCDrawable image;

    /**
     * Factory for a text swipe; the image stays null.
     */
    public static CCSwipe swipeWithText(String title_, int type_, String text_, String color_)
    {
        CCSwipe swipe = new CCSwipe();
        swipe.title = title_;
        swipe.type = type_;
        swipe.text = text_;
        swipe.color = color_;
        return swipe;
    }

    /**
     * Factory for an image swipe; text stays null.
     */
    public static CCSwipe swipeWithTitle(String title_, int type_, CCDrawable image_, String color_)
    {
        CCSwipe swipe = new CCSwipe();

        swipe.title = title_;
        swipe.type = type_;
        /// Image for UI swipes
        swipe.image = image_;
        swipe.color = color_;

        return swipe;
    }
}
