/*
 * Holds a footer text and its name, both public and set by the constructor.
 */
package io.dallelin.android.objects;

public class CCFooter {
    public String footer;
    public String name;

    public CCFooter(String footer, String name) {
        this.footer = footer;
        this.name = name;
    }
}
