/*
 * Access tiers as single-bit flags: Free 2, Partial 4, Growth 8, Pro 16, ProPlus 32; bit value 1
 * is unused, so tiers combine by OR.
 */
package managers.enums;

public class CCFeatureAccessType {
    public static final int kFeatureAccessTypeFree = 1 << 1;
    public static final int kFeatureAccessTypePartial = 1 << 2;
    public static final int kFeatureAccessTypeGrowth = 1 << 3;
    public static final int kFeatureAccessTypePro = 1 << 4;
    public static final int kFeatureAccessTypeProPlus = 1 << 5;
}
