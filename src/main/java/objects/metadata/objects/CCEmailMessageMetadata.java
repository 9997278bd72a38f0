package objects.metadata.objects;

import managers.CanaryCoreMetadataManager;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;
import objects.metadata.actions.CCViewActionMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

/**
 * <h1>CCEmailMessageMetadata</h1>
 * The CCEmailMessageMetadata is an object describing desired keys of an email metadata entry
 */
public class CCEmailMessageMetadata extends CCMetadata {
    

    /** Instance Variables "Global" within this object */
    public static String kMetadataKeyMessageAction = "potentialAction";
    public static String kMetadataKeyMessageDescription = "description";
    private CCOrganizationMetadata organization;
    private CCViewActionMetadata viewAction;
    
    public CCEmailMessageMetadata(JSONObject json) {
        super(json);
    }



    /**
     * Reads "potentialAction" first and falls back to "action". Only a view action is cached;
     * anything else returns null and is parsed again on the next call.
     */
    public CCViewActionMetadata getViewAction() {

        //Return if not null
        if (viewAction != null){ return viewAction;}

        //Grab the action
        JSONObject action = CCNullSafety.getJSONObject(metadata, "potentialAction");
        if (action == null){
            action = CCNullSafety.getJSONObject(metadata, "action");
        }

        //Generate the object
        CCMetadata object = CanaryCoreMetadataManager.kMetadata().metadataFromDictionary(action);

        //Verify
        if (object instanceof CCViewActionMetadata){
            //Cache the view action and return
            viewAction = (CCViewActionMetadata) object;
            return viewAction;
        }

        return null;
    }

    /** Function called "assets publisherMetadata" it should return the publisher metadata
     * @return the parsed publisher metadata
     */
    public CCOrganizationMetadata getOrganization() {

        //Parse the publisher if not cached
        if (organization == null){
            JSONObject publisher = CCNullSafety.getJSONObject(metadata, "publisher");
            // The parsed publisher is cached. A null result is parsed again on the next call.
            organization = (CCOrganizationMetadata)CanaryCoreMetadataManager.kMetadata().metadataFromDictionary(publisher);
        }

        //Return
        return organization;
    }





    // CCMetadata Implementation ---------------------------------------------------------------------------------------



    public void performActionWithThread(CCThread thread){
        //We don't do anything
    }
    /**
     * Shown only when the view action has a non-empty name. buttonTitle gives "" when there is no
     * action, so both checks are needed.
     */
    public boolean shouldDisplayInThreadList(){ return buttonTitle() != null && buttonTitle().length() > 0;}
    public boolean wantsToPerformAction(){ return false;}
    public String url(){
        if (getViewAction() == null){ return null;}
        return getViewAction().url();
    }
    public String title(){ return CCNullSafety.getJSONString(metadata, kMetadataKeyMessageDescription);}
    public String information(){ return null;}
    public String buttonTitle(){
        // Returns an empty string rather than null when there is no view action.
        if (getViewAction() == null){ return "";}
        return getViewAction().name();
    }
    public DrawableNames image() {return DrawableNames.b_link;}
}
