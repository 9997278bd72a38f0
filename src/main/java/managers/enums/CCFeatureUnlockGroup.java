/*
 * Bitmasks naming which access tiers unlock each feature group, each built by OR-ing tier flags.
 * Values: encryption 4|16|32 = 52, V2 8|16|32 = 56, misdirection prevention 16|32 = 48, V3 32.
 */
package managers.enums;

public class CCFeatureUnlockGroup {
    public static final int kEncryptionFeatureUnlockGroup = (CCFeatureAccessType.kFeatureAccessTypePartial | CCFeatureAccessType.kFeatureAccessTypePro | CCFeatureAccessType.kFeatureAccessTypeProPlus);
    public static final int kV2FeatureUnlockGroup = (CCFeatureAccessType.kFeatureAccessTypeGrowth | CCFeatureAccessType.kFeatureAccessTypePro | CCFeatureAccessType.kFeatureAccessTypeProPlus);
    public static final int kMisdirectionPreventionFeatureUnlockGroup = (CCFeatureAccessType.kFeatureAccessTypePro | CCFeatureAccessType.kFeatureAccessTypeProPlus);
    /**
     * V1 folds in V2, giving 4|8|56 = 60; the free group then adds Free for 62, which covers every
     * tier.
     */
    public static final int kV1FeatureUnlockGroup = (CCFeatureAccessType.kFeatureAccessTypePartial | CCFeatureAccessType.kFeatureAccessTypeGrowth | kV2FeatureUnlockGroup);
    public static final int kFreeFeatureUnlockGroup = (CCFeatureAccessType.kFeatureAccessTypeFree | kV1FeatureUnlockGroup);
    public static final int kV3FeatureUnlockGroup = (CCFeatureAccessType.kFeatureAccessTypeProPlus);
}
