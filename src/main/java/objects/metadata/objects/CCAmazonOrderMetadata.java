/*
 * Wraps an order entry's JSON as thread-list metadata. It is always shown in the thread list and
 * never runs an action. Its title is the expected-date text and it offers a "Manage" button whose
 * link is the manage-url entry, with the shopping icon. The number, total and item keys are
 * declared but not read by this class.
 */
package objects.metadata.objects;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

/**
 * <h1>CCAmazonOrderMetadata</h1>
 * The CCAmazonOrderMetadata is an object describing desired keys of an Amazon Order metadata entry
 */
public class CCAmazonOrderMetadata extends CCMetadata {

    /** Instance Variables "Global" within this object */
    public static String kMetadataKeyAmazonOrderNumbers = "amazonOrderNumbers";
    public static String kMetadataKeyAmazonOrderTotals = "amazonOrderTotals";
    public static String kMetadataKeyAmazonOrderItems = "amazonOrderItems";
    public static String kMetadataKeyAmazonExpectedDate = "amazonExpectedDate";
    public static String kMetadataKeyAmazonManageUrl = "amazonManageUrl";

    public CCAmazonOrderMetadata(JSONObject json) {
        super(json);
    }



    // CCMetadata Implementation ---------------------------------------------------------------------------------------


    public void performActionWithThread(CCThread thread){
        //We don't do anything
    }
    public boolean shouldDisplayInThreadList(){ return true;}
    public boolean wantsToPerformAction(){ return false;}
    /**
     * Removes every newline character so that a multi-line expected-date string fits on a single
     * title line.
     */
    public String title(){ return CCNullSafety.getJSONString(metadata, kMetadataKeyAmazonExpectedDate).replaceAll("\\n", "");}
    public String url(){ return CCNullSafety.getJSONString(metadata, kMetadataKeyAmazonManageUrl);}
    public String information(){return null;}
    public String buttonTitle(){
        return "Manage";
    }
    public DrawableNames image(){ return DrawableNames.b_shopping; }
    
}
