/*
 * Converts between android Color objects, HSV arrays and "#rrggbb" strings for the shared color
 * manager. The two overrides chain the static helpers to go from hex to HSV and back.
 */
package core.shared;

import android.graphics.Color;

import shared.impls.CCColorManagerImplementation;

public class CCColorManagerAndroid extends CCColorManagerImplementation {

    public static String BLUE_COLOR = "#0074F9";

    /**
     * Fills a three-element array of hue, saturation and value through Color.RGBToHSV.
     */
    public static float[] HSVFromColor(Color color) {
        float[] hsv = new float[3];
        Color.RGBToHSV((int) color.red(), (int) color.green(), (int) color.blue(), hsv);
        return hsv;
    }

    public static Color colorFromHSV(float[] hsv) {
        // HSVToColor gives a fully opaque color.
        return Color.valueOf(Color.HSVToColor(hsv));
    }

    public static String hexString(Color color) {
        // Masking with 0xFFFFFF drops alpha. Opaque blue 0xFF0000FF gives "ff", which is padded to
        // "0000ff" and returned lowercase as "#0000ff".
        String colorString = Integer.toHexString(color.toArgb() & 0xFFFFFF);

        while(colorString.length() < 6) {
            colorString = "0" + colorString;
        }

        colorString = "#" + colorString;
        return colorString;
    }

    public static Color hexToColor(String hex) {
        // Color.parseColor accepts "#rrggbb" and "#aarrggbb" and throws IllegalArgumentException
        // for strings it cannot parse.
        return Color.valueOf(Color.parseColor(hex));
    }

    @Override
    public float[] HSVFromHex(String hex) {
        // The string is read by Integer.parseInt as a base-10 packed color int, so a leading "#"
        // makes it throw NumberFormatException.
        return HSVFromColor(Color.valueOf(Integer.parseInt(hex)));
    }

    @Override
    public String HexFromHSV(float[] hsv) {
        return CCColorManagerAndroid.hexString(CCColorManagerAndroid.colorFromHSV(hsv));
    }

    public Color darkerColor(Color color) {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.rgb(color.red(), color.green(), color.blue()), hsv);
        // Lowers the value by 0.3 with hue and saturation unchanged, so 0.8 becomes 0.5. The
        // result is opaque because alpha is fixed at 255.
        hsv[2] -= 0.3;
        return Color.valueOf(Color.HSVToColor(255, hsv));
    }
}
