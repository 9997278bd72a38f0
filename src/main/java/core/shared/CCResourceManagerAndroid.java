/*
 * Resolves drawables, string resource IDs, bundled file URLs and dp sizes against the application
 * context's resources. A DrawableNames key is looked up by its toString form as a "drawable"
 * identifier in the app package. The numeric ID that comes back feeds the static Drawable loaders.
 */
package core.shared;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.common.io.Resources;

import core.managers.CanaryCoreContextManager;

import java.net.URL;

import managers.CanaryCoreThemeManager;

import objects.CCDrawable;

import resource.DrawableNames;
import resource.LocalStrings;

import shared.impls.CCResourceManagerImplementation;

public class CCResourceManagerAndroid extends CCResourceManagerImplementation {
    @Override
    public CCDrawable getDrawable(DrawableNames key) {
        // getIdentifier returns 0 when no drawable has this name, so the CCDrawable then carries
        // ID 0.
        int id = getDrawableIDFromKey(key);
        return new CCDrawable(id);
    }

    public static Drawable getDrawableForID(int id) {
        return ContextCompat.getDrawable(CanaryCoreContextManager.kApplicationContext(), id);
    }

    public static Drawable getDrawableForIDWithTheme(Context context, int id) {
        Drawable drawable = ContextCompat.getDrawable(CanaryCoreContextManager.kApplicationContext(), id);

        // The drawable is always loaded from the application context. The passed context is used
        // only for theming.
        CanaryCoreThemeManager.kTheme().applyThemeForDrawable(context, drawable);

        return drawable;
    }

    public static Drawable getDrawableForSwipe(int id) {
        Drawable dr = ContextCompat.getDrawable(CanaryCoreContextManager.kApplicationContext(), id);
        Drawable wrap = DrawableCompat.wrap(dr);
        DrawableCompat.setTint(wrap, Color.WHITE);
        return dr;
    }

    public static Drawable getDrawableFromKey(DrawableNames key){
        if(key == null) {
            return null;
        }
        int id = getDrawableIDFromKey(key);
        return getDrawableForID(id);
    }

    public static int getDrawableIDFromKey(DrawableNames key){
        return CanaryCoreContextManager.kApplicationContext().getResources()
                .getIdentifier(key.toString(), "drawable", CanaryCoreContextManager.kApplicationContext().getPackageName());
    }

    @Override
    public URL getUrlForResource (String resource) {
        try {
            return Resources.getResource(resource);
        } catch (IllegalArgumentException exception){
            CCAlertDialogManagerAndroid.showCorruptedAppDialog();
            return null;
        }
    }

    @Override
    public Object getIdForSTR(LocalStrings str) {
        // The ID is returned boxed as an Integer, and is 0 when no string resource matches.
        // String.valueOf turns a null key into the name "null" instead of throwing.
        return CanaryCoreContextManager.kApplicationContext().getResources()
                .getIdentifier(String.valueOf(str), "string", CanaryCoreContextManager.kApplicationContext().getPackageName());
    }


    public static int marginInPx(int countMarginInDp) {
        // Example: 8 dp on a display with density 2.0 gives 16 px. Any fractional result is
        // truncated by the cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                countMarginInDp, CanaryCoreContextManager.kApplicationContext().getResources().getDisplayMetrics());
    }
}
