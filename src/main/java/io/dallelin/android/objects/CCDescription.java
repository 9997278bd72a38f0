package io.dallelin.android.objects;

/**
 * Holder for one description string, given through the constructor.
 */
public class CCDescription {

    public String description;

    //
    // applicative methods, thru the class constructor
    //
    public CCDescription(String description) {
        this.description = description;
    }
}
