/*
 * Four feature colors, each with a fixed integer code from 0 to 3 that can be read through the
 * public field i or through getI.
 */
package core.managers;

@SuppressWarnings( {"WeakerAccess", "unused"} )
public enum CCFeatureColor
{
    FEATURE_COLOR_BLUE(0),
    FEATURE_COLOR_GREEN(1),
    FEATURE_COLOR_PINK(2),
    FEATURE_COLOR_ORANGE(3);

    public int i;

    CCFeatureColor(int i){
        this.i = i;
    }
    public int getI(){
        return this.i;
    }
}
