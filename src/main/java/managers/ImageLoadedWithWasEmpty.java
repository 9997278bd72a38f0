/*
 * Checked exception carrying no message or cause; its type alone conveys the condition.
 */
package managers;

public class ImageLoadedWithWasEmpty extends Exception{
    public ImageLoadedWithWasEmpty(){
        super();
    }
}
