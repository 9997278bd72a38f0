/*
 * Turns a hotel booking JSON entry into a thread-list card. The hotel name is the title. The
 * check-in stamp, parsed from one of two text formats, becomes a short "on day-month" subtitle.
 * The button label and link both prefer the manage url over the hotel information url. No fields
 * are cached, so each call reads the JSON again.
 */
package objects.metadata.objects;

import java.text.SimpleDateFormat;
import java.util.Date;

import managers.CanaryCoreUtilitiesManager;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

/**
 * <h1>CCBookingMetadata</h1>
 * The CCBookingMetadata object, extends Metadata
 */
public class CCBookingMetadata extends CCMetadata {

    /** Instance Variables "Global" within this object */
    public static String kMetadataKeyBookingManageUrl = "manageUrl";
    public static String kMetadataKeyBookingCheckInDate = "checkIn";
    public static String kMetadataKeyBookingCheckOutDate = "checkOutDate";
    public static String kMetadataKeyBookingHotelName = "hotelName";
    public static String kMetadataKeyBookingNumNights = "numNights";
    public static String kMetadataKeyBookingHotelInformationUrl = "hotelInfoUrl";
    
    
    public CCBookingMetadata(JSONObject json) {
        super(json);
    }

    /** Function called "metadata checkInDate" it should return the check in time stamp as a Date
     * @return the check in time stamp as a Date
     */
    public Date checkInDate(){

        //Grab the date
        String dateStamp = CCNullSafety.getJSONString(metadata, kMetadataKeyBookingCheckInDate);

        //Verify
        if (dateStamp == null){ return null;}

        //Parse the date
        Date calDate = CanaryCoreUtilitiesManager.kUtils().getFormattedDate( "EEE, MMM dd, yyyy '(from 'HH:mm')'", dateStamp);
        // The style with commas and the month before the day is tried first. If it fails, the same
        // text is retried in the style without commas and with the day before the month. Null from
        // both means the stamp cannot be read.
        if (calDate != null){ return calDate;}
        return CanaryCoreUtilitiesManager.kUtils().getFormattedDate("EEE dd MMM yyyy '(from 'HH:mm')'", dateStamp);
    }


    
    
    // CCMetadata Implementation ---------------------------------------------------------------------------------------

    
    
    public void performActionWithThread(CCThread thread){
        //We don't do anything
    }
    public boolean shouldDisplayInThreadList(){ return true;}
    public boolean wantsToPerformAction(){ return false;}
    public String title(){ return CCNullSafety.getJSONString(metadata, kMetadataKeyBookingHotelName);}
    public String information()
    {
        if (checkInDate() != null){
            // Prints the literal "on " followed by a two-digit day and a short month name from the
            // default locale, with no year or time.
            SimpleDateFormat sdf = new SimpleDateFormat("'on 'dd-MMM");
            sdf.getDateFormatSymbols().setAmPmStrings(new String[] { "am", "pm" });
            return sdf.format(checkInDate());
        }
        return null;
    }
    public String buttonTitle() {
        // A manage link takes priority over a hotel information link. When neither key yields an
        // object, the button has no title.
        if (CCNullSafety.getJSONObject(metadata, kMetadataKeyBookingManageUrl) != null)
        {
            return "Manage";
        }
        else if (CCNullSafety.getJSONObject(metadata, kMetadataKeyBookingHotelInformationUrl) != null)
        {
            return "View";
        }
        else
        {
            return null;
        }
    }
    public DrawableNames image() { return DrawableNames.b_hotel; }
    
    public String url() {

        // Uses the same priority as the button: the manage url first, then the hotel information
        // url, and otherwise null.
        String manage = CCNullSafety.getJSONString(metadata, kMetadataKeyBookingManageUrl);
        if (manage != null){ return manage;}
        String info = CCNullSafety.getJSONString(metadata, kMetadataKeyBookingHotelInformationUrl);
        if (info != null){ return info;}
        return null;
    }
}
