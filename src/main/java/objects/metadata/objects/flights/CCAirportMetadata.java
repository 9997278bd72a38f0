/*
 * Holds an airport's JSON and gives it a short label: the trimmed code when present, otherwise the
 * trimmed name. Flight reservations use this label as the destination in their title. The airport
 * itself is hidden from the thread list.
 */
package objects.metadata.objects.flights;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

public class CCAirportMetadata extends CCMetadata
{
	public static final String kMetadataKeyAirportCode = "iataCode";
	public static final String kMetadataKeyAirportName = "name";

	public CCAirportMetadata(JSONObject metadata)
	{
		super(metadata);
	}

	@Override
	public String title()
	{
		String iataCode = CCNullSafety.getJSONString(metadata, kMetadataKeyAirportCode);

		// Blank codes fall through to the name, so " ABC " gives "ABC", while code "" with name
		// "City Airport" gives "City Airport"; when both are blank or missing the title is null.
		if (iataCode != null && iataCode.trim().length() > 0)
		{
			return iataCode.trim();
		}

		String airportName = CCNullSafety.getJSONString(metadata, kMetadataKeyAirportName);

		if (airportName != null && airportName.trim().length() > 0)
		{
			return airportName.trim();
		}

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
