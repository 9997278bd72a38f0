/*
 * Holds a notification action string, its kind and a numeric type; equals compares only the type,
 * while hashCode is built from the two strings.
 */
package objects;

public class CCNotificationAction {

    public String action;
    public String actionType;
    public int type;

    public CCNotificationAction(String _action,String _actionType,int _type)
    {
        action = _action;
        actionType = _actionType;
        type = _type;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CCNotificationAction that = (CCNotificationAction) o;
        // Two actions with the same type are equal even when their strings differ.
        if (this.type == that.type)
            return true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        return this.action.hashCode()+actionType.hashCode();
    }
}
