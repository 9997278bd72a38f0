package objects.metadata;

import java.util.Date;
import java.util.Iterator;

import managers.CanaryCoreUtilitiesManager;

import objects.CCNullSafety;
import objects.CCThread;

import org.json.JSONObject;

import resource.DrawableNames;

/**
 * Base class for metadata entries. It wraps one raw JSON object that every subclass reads its
 * fields from.
 */
public abstract class CCMetadata {

    /** Instance Variables "Global" within this object */
    public static String mPrimaryKey = "pk";
    protected JSONObject metadata;


    /** Function called "new:" it should return an instance of an object
     * @param object the raw JSON representation it should mutate into an instance of itself
     */
    public CCMetadata(JSONObject object){
        // The object is kept by reference, not copied, so later merges also change the caller's
        // JSONObject.
        metadata = object;
    }

    /** Function called "perform action:" it should perform the action managed by this metadata object
     * @param thread the message thread this metadata mutates on
     */
    public abstract void performActionWithThread(CCThread thread);

    /** Function called "display in thread list" it should determine whether entry should be displayed on the thread viewer
     * @return 'true' if this metadata should be displayed
     */
    public abstract boolean shouldDisplayInThreadList();

    /** Function called "wants to perform action" it should determine whether entry has an action to perform in the action bar
     * @return 'true' if this metadata wants to perform an action
     */
    public abstract boolean wantsToPerformAction();

    /** Function called "url: " it should return the url portion of the metadata json Object
     * @return a string url. May return null
     */
    public abstract String url();

    /** Function called "title: " it should return the title portion of the metadata json Object
     * @return a string title. May return null
     */
    public abstract String title();

    /** Function called "information: " it should return the information portion of the metadata json Object
     * @return a string information. May return null
     */
    public abstract String information();

    /** Function called "buttonTitle: " it should return the button portion of the metadata json Object
     * @return a string button. May return null
     */
    public abstract String buttonTitle();

    /** Function called "image: " it should return the image portion of the metadata json Object
     * @return a drawable image name. May return null
     */
    public abstract DrawableNames image();

    /** Parses a date string by trying the supported formats in turn
     * @param string the date string to parse
     * @return the parsed date. May return null
     */
    public Date dateFromString(String string){
        // Formats are tried from most to least specific, and the first non-null result wins. The
        // offset-bearing formats come before the plain one. The last two cover the booking-style
        // "(from HH:mm)" text. The result is null if no format matches.
        Date calDate = CanaryCoreUtilitiesManager.kUtils().getFormattedDate("yyyy-MM-dd'T'HH:mm:ssZZZZZ", string);
        if (calDate != null) {
            return calDate;
        }

        calDate = CanaryCoreUtilitiesManager.kUtils().getFormattedDate( "yyyy-MM-dd'T'HH:mm:ssZ", string);
        if (calDate != null) {
            return calDate;
        }

        calDate = CanaryCoreUtilitiesManager.kUtils().getFormattedDate( "yyyy-MM-dd'T'HH:mm:ss", string);
        if (calDate != null) {
            return calDate;
        }

        calDate = CanaryCoreUtilitiesManager.kUtils().getFormattedDate( "EEE, MMM dd, yyyy '(from 'HH:mm')'", string);
        if (calDate != null) {
            return calDate;
        }

        return CanaryCoreUtilitiesManager.kUtils().getFormattedDate( "EEE dd MMM yyyy '(from 'HH:mm')'", string);
    }


    /** Function called "json: " it should return the unmodified JSON representation
     * @return the unmodified JSON representation
     */
    public JSONObject json(){
        // This is the same object held internally, so it reflects every merge made so far.
        return metadata;
    }


    /** Function called "primaryKey: " it should return the primary key
     * @return a string primary key. May return null
     */
    public String primaryKey(){
        return CCNullSafety.getJSONString(metadata, mPrimaryKey);
    }


    /** Function called "mergeWithMetadata: " Merges the current metadata with the one provided
     * @param metadata the metadata to merge with
     */
    public void mergeWithMetadata(CCMetadata metadata){
        // A null argument, or one without JSON, leaves this object unchanged.
        if (metadata == null){return;}
        if (metadata.metadata == null){return;}
        synchronized (this) {
            Iterator<String> iterator = metadata.metadata.keys();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                // Keys from the incoming metadata overwrite keys of the same name here. Keys found
                // only here are kept.
                CCNullSafety.putInJSONObject(this.metadata, key, CCNullSafety.getObjectFromJSON(metadata.metadata, key));
            }
        }
    }

    /** Function called "getObject: " the object stored under the given key
     * @param invocation the key to look up
     * @return the extracted object
     */
    public Object objectForKeyedSubscript (String invocation){
        // A null key returns null without taking the lock.
        if (invocation == null){return null;}
        synchronized (this) {
            return CCNullSafety.getJSONObject(metadata, invocation);
        }
    }
}
