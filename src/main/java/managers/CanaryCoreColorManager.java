/*
 * Holds the public palette for color pickers and forwards hex/HSV conversions to a shared color
 * manager implementation. That implementation is obtained lazily from the factory under
 * "ColorManager" with double-checked locking, so each static conversion call first makes sure it
 * exists.
 */
package managers;

import java.util.ArrayList;

import objects.CCNullSafety;

import shared.CCFactoryManager;
import shared.impls.CCColorManagerImplementation;

public class CanaryCoreColorManager {

    /**
     * Ten colors in picker order, each a "#RRGGBB" string; the list is public, static and
     * non-final, so any caller can change it for every other user.
     */
    public static ArrayList<String> pickerColors = CCNullSafety.newList(
            "#7FDBFF",
            "#007AFF",
            "#2ECC40",
            "#3D9970",
            "#FFDC00",
            "#FF851B",
            "#FF4136",
            "#F012BE",
            "#B10DC9",
            "#85144b");

    /**
     * Both conversions only delegate, so they behave exactly as the factory-supplied
     * implementation does.
     */
    public static float[] HSVFromHex(String hex) { return getColorManager().HSVFromHex(hex); }
    public static String HexFromHSV(float[] rgb) { return getColorManager().HexFromHSV(rgb); }

    private static volatile CCColorManagerImplementation mColorManager;
    public static CCColorManagerImplementation getColorManager()
    {
        if (mColorManager == null)
        {
            synchronized (CCColorManagerImplementation.class)
            {
                if (mColorManager == null)
                {
                    mColorManager = (CCColorManagerImplementation)CCFactoryManager.kFactory().getInstance("ColorManager");
                }
            }
        }
        return mColorManager;
    }
}
