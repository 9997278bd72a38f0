/*
 * An abstract base for resource lookups in which all three methods throw a RuntimeException, so a
 * subclass must override any it uses; getIdForSTR returns Object, which callers must cast.
 */
package shared.impls;

import java.net.URL;

import objects.CCDrawable;

import resource.DrawableNames;
import resource.LocalStrings;

public abstract class CCResourceManagerImplementation {
    public URL getUrlForResource(String resourceName) {
        throw new RuntimeException("Stub!");
    }

    public CCDrawable getDrawable(DrawableNames drawable) {
        throw new RuntimeException("Stub!!");
    }

    public Object getIdForSTR(LocalStrings string) {
        throw new RuntimeException("Stub!");
    }
}
