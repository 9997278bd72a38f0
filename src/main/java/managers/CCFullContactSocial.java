/*
 * Holds one contact link's display title, icon and target url, as built by CCFullContact.
 */
package managers;

import objects.CCDrawable;

public class CCFullContactSocial {
    public String title;
    public CCDrawable image;
    public String url;

    public CCFullContactSocial(String title, CCDrawable image, String url) {
        this.title = title;
        this.image = image;
        this.url = url;
    }
}
