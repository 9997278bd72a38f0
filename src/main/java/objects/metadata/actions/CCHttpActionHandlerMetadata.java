package objects.metadata.actions;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

/**
 * <h1>CCHttpActionHandlerMetadata</h1>
 * The http action handler metadata object, extends Metadata
 */
public class CCHttpActionHandlerMetadata extends CCMetadata {
    
    public CCHttpActionHandlerMetadata(JSONObject json) {
        super(json);
    }

    
    
    /** Function called "url" it should return the http action url
     * @return the http url
     */
    public String url(){
        // Only the "url" key is read. Every display method in this class returns null or false.
        return CCNullSafety.getJSONString(metadata, "url");
    }
    
    
    
    // CCMetadata Implementation ---------------------------------------------------------------------------------------
    
    
    
    public void performActionWithThread(CCThread thread){

    }
    /**
     * A handler is never shown in the thread list. It only supplies the url for the actions that
     * own it.
     */
    public boolean shouldDisplayInThreadList(){ return false;}
    public boolean wantsToPerformAction(){ return false;}
    public String title(){ return null;}
    public String information(){return null;}
    public String buttonTitle(){ return null; }
    public DrawableNames image(){ return null;}



}
