/*
 * Holds an airline's JSON, which flight metadata reads through the code and name keys. On its own
 * it supplies only the flight icon; every other override returns null or false, so it never
 * appears in the thread list.
 */
package objects.metadata.objects.flights;

import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

public class CCAirlineMetadata extends CCMetadata
{
	public static final String kMetadataKeyAirlineCode = "iataCode";
	public static final String kMetadataKeyAirlineName = "name";

	public CCAirlineMetadata(JSONObject metadata)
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
		return DrawableNames.b_flight;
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
