/*
 * Wraps a flight's JSON. On first use it turns the nested airline and airport objects into typed
 * metadata through the metadata manager, and the time strings into Dates through the base class
 * parser, caching each in its own field. The title combines the airline code with the flight
 * number, falling back to the airline name and then the code. Flight reservations read these
 * getters to build their own title; the flight itself is hidden from the thread list and has no
 * action.
 */
package objects.metadata.objects.flights;

import java.util.Date;

import managers.CanaryCoreMetadataManager;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

public class CCFlightMetadata extends CCMetadata
{
	public static final String kMetadataKeyFlightAirline = "airline";
	public static final String kMetadataKeyFlightArrivalAirport = "arrivalAirport";
	public static final String kMetadataKeyFlightArrivalTime = "arrivalTime";
	public static final String kMetadataKeyFlightDepartureAirport = "departureAirport";
	public static final String kMetadataKeyFlightDepartureTime = "departureTime";
	public static final String kMetadataKeyFlightFlightNumber = "flightNumber";
	
	/**
	 * Each cache field below stays null until its getter first runs; a null result is computed
	 * again on every call.
	 */
	private CCAirlineMetadata airline;
	private CCAirportMetadata arrivalAirport;
	private Date arrivalTime;
	private CCAirportMetadata departureAirport;
	private Date departureTime;

	public CCFlightMetadata(JSONObject metadata)
	{
		super(metadata);
	}

	@Override
	public String title()
	{
		// Both airline values come from the airline metadata's raw JSON through getAirline(),
		// which builds that metadata on first use.
		String iataCode = CCNullSafety.getJSONString(getAirline().json(), CCAirlineMetadata.kMetadataKeyAirlineCode);
		String airlineName = CCNullSafety.getJSONString(getAirline().json(), CCAirlineMetadata.kMetadataKeyAirlineName);

		String flightNumber = CCNullSafety.getJSONString(metadata, kMetadataKeyFlightFlightNumber);

		// A code plus a non-empty number gives "AB-123" for code "AB" and number "123"; otherwise
		// the title is the name, then the code, which may be null.
		if (iataCode != null && flightNumber != null && !flightNumber.isEmpty())
		{
			String title = CCNullSafety.getJSONString(getAirline().json(), CCAirlineMetadata.kMetadataKeyAirlineCode) + "-" +
				CCNullSafety.getJSONString(metadata, kMetadataKeyFlightFlightNumber);

			return title;
		}

		if (airlineName != null)
		{
			return airlineName;
		}

		return iataCode;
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
	
	// Getters
	
	public CCAirlineMetadata getAirline()
	{
		if (airline != null)
		{
			return airline;
		}
		
		// The cast needs the manager to return CCAirlineMetadata or null for this object; any
		// other metadata type throws ClassCastException here.
		airline = (CCAirlineMetadata)CanaryCoreMetadataManager.kMetadata().metadataFromDictionary(CCNullSafety.getJSONObject(metadata, kMetadataKeyFlightAirline));
		return airline;
	}
	
	public CCAirportMetadata getArrivalAirport()
	{
		if (arrivalAirport != null)
		{
			return arrivalAirport;
		}
		
		// As with the airline, the manager must map the nested arrival object to airport metadata
		// or null, or the cast throws.
		arrivalAirport = (CCAirportMetadata)CanaryCoreMetadataManager.kMetadata().metadataFromDictionary(CCNullSafety.getJSONObject(metadata, kMetadataKeyFlightArrivalAirport));
		return arrivalAirport;
	}
	
	public Date getArrivalTime()
	{
		if (arrivalTime != null)
		{
			return arrivalTime;
		}
		
		// Parsed once by the base class's dateFromString and then cached; the departure time below
		// follows the same path.
		arrivalTime = dateFromString(CCNullSafety.getJSONString(metadata, kMetadataKeyFlightArrivalTime));
		return arrivalTime;
	}
	
	public CCAirportMetadata getDepartureAirport()
	{
		if (departureAirport != null)
		{
			return departureAirport;
		}
		
		departureAirport = (CCAirportMetadata)CanaryCoreMetadataManager.kMetadata().metadataFromDictionary(CCNullSafety.getJSONObject(metadata, kMetadataKeyFlightDepartureAirport));
		return departureAirport;
	}
	
	public Date getDepartureTime()
	{
		if (departureTime != null)
		{
			return departureTime;
		}
		
		departureTime = dateFromString(CCNullSafety.getJSONString(metadata, kMetadataKeyFlightDepartureTime));
		return departureTime;
	}
}
