package objects.metadata.objects;

import java.nio.charset.StandardCharsets;

import managers.preferences.CanaryCorePreferencesManager;

import objects.CCEvent;
import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

/**
 * <h1>CCEventMetadata</h1>
 * The CCEventMetadata represents all of the information required to represent an event
 */
public class CCEventMetadata extends CCMetadata {

    /** Instance Variables "Global" within this object */
    public static String kMetadataKeyEventData = "eventData";
    public static String kMetadataKeyEventUrls = "eventUrls";
    private CCEvent event;

    public CCEventMetadata(JSONObject json) {
        super(json);
    }

    public byte[] eventData(){
        // The stored event string is passed on as UTF-8 bytes.
        return CCNullSafety.getJSONString(metadata, kMetadataKeyEventData).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The event is built once from the raw data and the event URLs, then cached for later calls.
     */
    public CCEvent getEvent() {

        //Return the event if its not null
        if (event != null){ return event;}

        if (eventData() != null) {
            //Build the event from the raw data
            event = new CCEvent(eventData(), null, CCNullSafety.getJSONObject(metadata, kMetadataKeyEventUrls));
        }
        return event;
    }







    // CCMetadata Implementation ---------------------------------------------------------------------------------------




    public void performActionWithThread(CCThread thread){
        //We don't do anything
    }
    public boolean shouldDisplayInThreadList(){ return true;}
    public boolean wantsToPerformAction(){
        // The action is offered only when the target OS check passes.
        return CanaryCorePreferencesManager.isTargetOSAndorid();
    }
    /**
     * The title is the event's date, or "Event" when no event could be built.
     */
    public String title(){
        if (getEvent() != null) {
            return getEvent().date;
        }
        else {
            return "Event";
        }
    }
    public String information(){
        return null;
    }
    public String buttonTitle(){
        return "View";
    }
    public DrawableNames image(){ return DrawableNames.b_calendar;}
    public String url() {return null;}
}
