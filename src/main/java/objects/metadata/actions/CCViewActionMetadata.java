package objects.metadata.actions;

import java.util.ArrayList;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

/**
 * <h1>CCViewActionMetadata</h1>
 * The view action metadata object, extends Metadata
 */
public class CCViewActionMetadata extends CCMetadata {
    
    public CCViewActionMetadata(JSONObject json) {
        super(json);    
    }

    
    
    /** Function called "action name" it should return the view action name
     * @return the view action name
     */
    public String name(){
        return CCNullSafety.getJSONString(metadata, "name");
    }

    /** Function called "view url" it should return the target url
     * @return the target url
     */
    public String target(){

        //If missing, return an empty string
        Object target = CCNullSafety.getObjectFromJSON(metadata, "target");
        // A missing target gives an empty string, never null.
        if (target == null){ return "";}

        //If this is an array, extract the first object
        else if (target instanceof  ArrayList){
            // When the target is a list, only its first element is used.
            return (String) CCNullSafety.getArray(((ArrayList) target).toArray(), 0);
        }

        //If this is a string, return it
        else {return (String) target;}
    }







    // CCMetadata Implementation ---------------------------------------------------------------------------------------

    
    
    public void performActionWithThread(CCThread thread){
        //We don't do anything
    }
    public boolean shouldDisplayInThreadList(){ return false;}
    public boolean wantsToPerformAction(){ return false;}
    public String title(){ return name();}
    public String information(){return null;}
    public String buttonTitle(){ return name();}
    public DrawableNames image(){ return null;}

    @Override
    public String url() {
        // An explicit "url" key wins. Otherwise the target is used, which gives "" when absent.
        String url = CCNullSafety.getJSONString(metadata, "url");
        if (url != null){ return url;}
        return target();
    }
}
