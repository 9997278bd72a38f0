/*
 * Presents a search result stored as JSON. The title and information text come straight from keys
 * of the same names, and the icon is always a folder. It appears in the thread list with an empty
 * button label, no link and no action.
 */
package objects.metadata.objects;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

public class CCSearchMetadata extends CCMetadata
{
	public CCSearchMetadata(JSONObject metadata)
	{
		super(metadata);
	}

	@Override
	public String title()
	{
		return CCNullSafety.getJSONString(metadata, "title");
	}

	@Override
	public DrawableNames image()
	{
		return DrawableNames.folder_fill;
	}

	@Override
	public String information()
	{
		return CCNullSafety.getJSONString(metadata, "information");
	}

	@Override
	public boolean shouldDisplayInThreadList()
	{
		return true;
	}

	@Override
	public String buttonTitle()
	{
		// An empty string, not null, so callers get a button label with no text.
		return "";
	}

	@Override
	public void performActionWithThread(CCThread thread)
	{
		
	}

	@Override
	public String url()
	{
		return null;
	}

	@Override
	public boolean wantsToPerformAction()
	{
		return false;
	}

}
