/*
 * Presents a flight reservation in the thread list with a "Check In" button whose link is the
 * checkinUrl key. The nested reservationFor object becomes flight metadata on first use and is
 * cached. The title chains the flight's title, its arrival airport's title and its arrival date.
 */
package objects.metadata.objects.flights;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import managers.CanaryCoreMetadataManager;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

public class CCFlightReservationMetadata extends CCMetadata
{
	public static final String kMetadataKeyFlightReservationCheckInUrl = "checkinUrl";
	public static final String kMetadataKeyFlightReservationFor = "reservationFor";
	public static final String kMetadataKeyFlightReservationNumber = "reservationNumber";
	public static final String kMetadataKeyFlightReservationStatus = "reservationStatus";
	public static final String kMetadataKeyFlightReservationUnderName = "underName";

	/**
	 * Cached flight, null until getFlight first runs.
	 */
	private CCFlightMetadata flight;

	public CCFlightReservationMetadata(JSONObject metadata)
	{
		super(metadata);
	}

	@Override
	public String title()
	{
		CCFlightMetadata info = getFlight();

		// Without a flight or an arrival time the title is empty text, so the formatter below
		// never receives a null date.
		if (info == null || getFlight().getArrivalTime() == null)
		{
			return "";
		}

		Date arrivalDate = getFlight().getArrivalTime();
		String arrivalDateString = null;

		// Example: flight title "AB-123", arrival airport code "XYZ" and arrival on 7 March give
		// "AB-123 to XYZ on 07-Mar", with the month abbreviated in the default locale.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MMM", Locale.getDefault());

		arrivalDateString = dateFormatter.format(arrivalDate);

		return getFlight().title() +  " to " + getFlight().getArrivalAirport().title() + " on " + (arrivalDateString != null ? arrivalDateString : "");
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
		return true;
	}

	@Override
	public String buttonTitle()
	{
		return "Check In";
	}

	@Override
	public void performActionWithThread(CCThread thread)
	{
		
	}

	@Override
	public String url()
	{
		return CCNullSafety.getJSONString(metadata, kMetadataKeyFlightReservationCheckInUrl);
	}

	@Override
	public boolean wantsToPerformAction()
	{
		return false;
	}
	
	// Getters
	
	public CCFlightMetadata getFlight()
	{
		if (flight != null)
		{
			return flight;
		}
		
		// The cast needs the manager to map the nested reservationFor object to flight metadata or
		// null; any other type throws ClassCastException.
		flight = (CCFlightMetadata)CanaryCoreMetadataManager.kMetadata().metadataFromDictionary(CCNullSafety.getJSONObject(metadata, kMetadataKeyFlightReservationFor));
		
		return flight;
	}
}
