package objects.metadata.actions;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

/**
 * <h1>CCSaveActionMetadata</h1>
 * The save action metadata object, extends Metadata
 */
public class CCSaveActionMetadata extends CCMetadata {

    /** Instance Variables "Global" within this object */
    private CCHttpActionHandlerMetadata actionHandler;

    public CCSaveActionMetadata(JSONObject json) {
        super(json);
    }



    /** Function called "action name" it should return the save action name
     * @return the save action name
     */
    public String name(){
        return CCNullSafety.getJSONString(metadata, "name");
    }






    // CCMetadata Implementation ---------------------------------------------------------------------------------------



    public void performActionWithThread(CCThread thread){
        //We don't do anything
    }
    public boolean shouldDisplayInThreadList(){ return false;}
    public boolean wantsToPerformAction(){ return false;}
    public String url(){
        // There is no url unless the "handler" entry is an HttpActionHandler.
        if (getActionHandler() == null){ return null;}
        return getActionHandler().url();
    }
    /**
     * The title and the button both show the action's name.
     */
    public String title(){ return name();}
    public String information(){return null;}
    public String buttonTitle(){ return name();}
    public DrawableNames image(){ return null;}


    /**
     * The handler is parsed from "handler" and cached only when its type is "HttpActionHandler".
     * Any other type returns null and is read again on the next call.
     */
    public CCHttpActionHandlerMetadata getActionHandler() {
        //Return the cached handler
        if (actionHandler != null){ return actionHandler;}

        //Grab the action
        final JSONObject action = CCNullSafety.getJSONObject(metadata, "handler");
        String type = CCNullSafety.getJSONString(action, "type");

        //Ensure we have an http action handler
        if (!CCNullSafety.nullSafeEquals(type, "HttpActionHandler")){return actionHandler;}

        //Configure the handler and return
        actionHandler = new CCHttpActionHandlerMetadata(action);
        return actionHandler;
    }

}
