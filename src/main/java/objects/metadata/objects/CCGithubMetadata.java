package objects.metadata.objects;

import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

/**
 * <h1>CCGithubMetadata</h1>
 * The CCGithubMetadata is an object describing desired keys of a github dictionary entry
 */
public class CCGithubMetadata extends CCMetadata {
    
    public CCGithubMetadata(JSONObject json) {
        super(json);
    }


    // CCMetadata Implementation ---------------------------------------------------------------------------------------


    public void performActionWithThread(CCThread thread){
        //We don't do anything
    }
    /**
     * The title and button are fixed. url() and image() always return null.
     */
    public boolean shouldDisplayInThreadList(){ return true;}
    public boolean wantsToPerformAction(){ return false;}
    public String title(){
        return "Event";
    }
    public String information(){return null;}
    public String buttonTitle(){
        return "Open";
    }
    public DrawableNames image(){ return null;}
    public String url() {return null;}

}
