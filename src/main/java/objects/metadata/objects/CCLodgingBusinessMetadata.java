/*
 * Wraps a lodging business JSON entry as thread-list metadata. It is always displayed and never
 * performs an action. Its title is the business name and it offers a "View" button linking to the
 * entry's url, with the hotel icon. The nested address is parsed lazily through the metadata
 * manager into a postal-address object and then reused.
 */
package objects.metadata.objects;

import managers.CanaryCoreMetadataManager;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

/**
 * <h1>CCLodgingBusinessMetadata</h1>
 * The CCLodgingBusinessMetadata is an object describing desired keys of a LodgingBusiness metadata entry
 */
public class CCLodgingBusinessMetadata extends CCMetadata {
    /**
     * Keys into the lodging JSON; of these, only name, url and address are read by this class.
     */
    public static final String kMetadataKeyLodgingBusinessImage =  "image";
    public static final String kMetadataKeyLodgingBusinessName = "name";
    public static final String kMetadataKeyLodgingBusinessTelephone = "telephone";
    public static final String kMetadataKeyLodgingBusinessUrl = "url";
    public static final String kMetadataKeyLodgingBusinessAddress = "address";
    private CCPostalAddressMetadata address;

    public CCLodgingBusinessMetadata(JSONObject json) {
        super(json);    
    }


    // CCMetadata Implementation ---------------------------------------------------------------------------------------



    public void performActionWithThread(CCThread thread){
        //We don't do anything
    }
    public boolean shouldDisplayInThreadList(){ return true;}
    public boolean wantsToPerformAction(){ return false;}
    public String title(){ return CCNullSafety.getJSONString(metadata, kMetadataKeyLodgingBusinessName);}
    public String information(){return null;}
    public String buttonTitle(){
        return "View";
    }
    public DrawableNames image(){ return DrawableNames.b_hotel;}
    public String url() {return CCNullSafety.getJSONString(metadata, kMetadataKeyLodgingBusinessUrl);}

    /**
     * Parses the nested address entry on first use and keeps the result. A null result is not
     * stored, so later calls attempt the parse again.
     */
    public CCPostalAddressMetadata getAddress() {

        //Return if not null
        if (address != null){ return address;}

        //Otherwise configure and return
        address = (CCPostalAddressMetadata) CanaryCoreMetadataManager.kMetadata().metadataFromDictionary(CCNullSafety.getJSONObject(metadata, kMetadataKeyLodgingBusinessAddress));
        return address;
    }
}
