package objects.metadata.objects;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

/**
 * <h1>CCAmazonTrackMetadata</h1>
 * The CCAmazonTrackMetadata is an object describing desired keys of an Amazon Track metadata entry
 */
public class CCAmazonTrackMetadata extends CCMetadata {

    /** Instance Variables "Global" within this object */
    public static String kMetadataKeyAmazonTrackUrl = "amazonTrackUrl";
    public static String kMetadataKeyAmazonArrivalDate = "amazonArrivalDate";

    public CCAmazonTrackMetadata(JSONObject json) {
        super(json);
    }




    // CCMetadata Implementation ---------------------------------------------------------------------------------------



    public void performActionWithThread(CCThread thread){
        //We don't do anything
    }
    public boolean shouldDisplayInThreadList(){ return true;}
    public boolean wantsToPerformAction(){ return false;}
    /**
     * Newlines in the arrival text are removed and "Expected: " is prefixed. For example, "A\nB"
     * becomes "Expected: AB".
     */
    public String title(){ return "Expected: " + CCNullSafety.getJSONString(metadata, kMetadataKeyAmazonArrivalDate).replaceAll("\\n", "");}
    /**
     * The fixed "Track" button opens this tracking url.
     */
    public String url(){ return CCNullSafety.getJSONString(metadata, kMetadataKeyAmazonTrackUrl);}
    public String information(){return null;}
    public String buttonTitle(){
        return "Track";
    }
    public DrawableNames image(){ return DrawableNames.b_shopping; }
    
}
