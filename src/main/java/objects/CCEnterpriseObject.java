/*
 * Base wrapper around a JSON object that subclasses read through typed accessors, with an
 * identifier taken from the "id" field unless overridden and a primary key that adds the class
 * name.
 */
package objects;

import org.json.JSONObject;

public class CCEnterpriseObject {
    protected JSONObject json;
    public int modseq;

    public CCEnterpriseObject(final JSONObject json) {
        this.json = json;
    }

    public static CCEnterpriseObject fromJson(final JSONObject json) {
        return new CCEnterpriseObject(json);
    }

    // SUPER CLASS METHODS ---------------------------------------------------------------------------------

    // return the object id
    // you should override this method if possible
    public String objectId() {
        return CCNullSafety.getJSONString(this.json, "id");
    }

    public String pk() {
        // Prefixing the runtime class name keeps objects of different subclasses with the same id
        // distinct, as in "objects.CCEnterpriseDevice_7".
        return this.getClass().getName() + "_" + this.objectId();
    }

    // end SUPER CLASS METHODS -----------------------------------------------------------------------------

    public JSONObject toJson() {
        // Returns the wrapped object itself, so changes made to it show in this wrapper.
        return this.json;
    }

    @Override
    public String toString() {
        return "CCEnterpriseObject{" +
                "json=" + json +
                '}';
    }
}
