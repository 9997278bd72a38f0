package shared.impls;

/**
 * Converts between "#RRGGBB" colours and HSV triples with the platform's colour model.
 */
public abstract class CCColorManagerImplementation {
    public abstract float[] HSVFromHex(String hex);

    public abstract String HexFromHSV(float[] hsv);
}
