/*
 * Plain data holder pairing an action type with uid, mid and key.
 */
package objects;

import managers.blocks.CCPostIndexActionType;

public class CCPostIndexAction {
    public CCPostIndexActionType type;
    public long uid;
    public String mid;
    public String key;
}
