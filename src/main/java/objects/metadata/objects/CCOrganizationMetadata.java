/*
 * Exposes an organization's JSON through its name key, which serves as both the title and the
 * button label. It has no image or information line, is hidden from the thread list and performs
 * no action.
 */
package objects.metadata.objects;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

public class CCOrganizationMetadata extends CCMetadata
{
	public CCOrganizationMetadata(JSONObject metadata)
	{
		super(metadata);
	}

	@Override
	public String title()
	{
		return name();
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
		return name();
	}

	@Override
	public void performActionWithThread(CCThread thread)
	{
		
	}

	@Override
	public String url()
	{
		return CCNullSafety.getJSONString(metadata, "url");
	}

	@Override
	public boolean wantsToPerformAction()
	{
		return false;
	}
	
	// Getters
	
	public String name()
	{
		// The name is read raw from the JSON with no trimming or fallback; title() and
		// buttonTitle() both return it unchanged.
		return CCNullSafety.getJSONString(metadata, "name");
	}
}
