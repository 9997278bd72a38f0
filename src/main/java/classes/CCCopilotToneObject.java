/*
 * Holds one or two titled options, each with an icon resource id and a tag, or a single option
 * that uses DrawableNames.
 */
package classes;

import resource.DrawableNames;

public class CCCopilotToneObject {
    public String title;
    public String title1;
    public int res;
    public int res1;
    public int tag;
    public int tag1;

    public DrawableNames drawableNames;

    public CCCopilotToneObject(String title,int iconTrue,int tag){
        this.title = title;
        this.res = iconTrue;
        this.tag = tag;
    }

    /**
     * iconTrue goes to res and iconFalse to res1, pairing them with title/tag and title1/tag1.
     */
    public CCCopilotToneObject(String title,int iconTrue,int tag, String title1,int iconFalse,int tag1){
        this.title = title;
        this.title1 = title1;
        this.tag = tag;
        this.tag1 = tag1;
        this.res = iconTrue;
        this.res1 = iconFalse;
    }

    /**
     * res and res1 stay 0 here; the icon comes from drawableNames instead.
     */
    public CCCopilotToneObject(String title, DrawableNames drawable, int tag){
        this.title = title;
        this.drawableNames = drawable;
        this.tag = tag;
    }
}
