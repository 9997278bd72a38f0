/*
 * Holds a person's JSON as metadata with no display role of its own. Every override returns null
 * or false, so it never shows in the thread list, has no link and never acts on a thread.
 */
package objects.metadata.objects;

import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

public class CCPersonMetadata extends CCMetadata
{
	public static final String kMetadataKeyPersonName = "name";

	public CCPersonMetadata(JSONObject metadata)
	{
		super(metadata);
	}

	@Override
	public String title()
	{
		return null;
	}

	@Override
	public DrawableNames image()
	{
		return null;
	}

	@Override
	public String information()
	{
		return null;
	}

	@Override
	public boolean shouldDisplayInThreadList()
	{
		return false;
	}

	@Override
	public String buttonTitle()
	{
		return null;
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
