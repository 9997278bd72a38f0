/*
 * Wraps a lodging reservation's JSON for the thread list. The title comes from the nested
 * reservationFor object, which the metadata manager turns into its own metadata and which is
 * cached in hotel. The information line formats the check-in date. The link is read from the url
 * key, and no action runs on the thread.
 */
package objects.metadata.objects;

import java.text.SimpleDateFormat;
import java.util.Date;

import managers.CanaryCoreMetadataManager;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

public class CCLodgingReservationMetadata extends CCMetadata
{
	public static final String kMetadataKeyLodgingReservationBookingTime = "bookingTime";
	public static final String kMetadataKeyLodgingReservationCancelUrl = "cancelUrl";
	public static final String kMetadataKeyLodgingReservationCheckIn = "checkinDate";
	public static final String kMetadataKeyLodgingReservationCheckout = "checkoutDate";
	public static final String kMetadataKeyLodgingReservationConfirmUrl = "confirmReservationUrl";
	public static final String kMetadataKeyLodgingReservationFor = "reservationFor";
	public static final String kMetadataKeyLodgingReservationModifyUrl = "modifyReservationUrl";
	public static final String kMetadataKeyLodgingReservationNumAdults = "numAdults";
	public static final String kMetadataKeyLodgingReservationNumber = "reservationNumber";
	public static final String kMetadataKeyLodgingReservationStatus = "reservationStatus";
	public static final String kMetadataKeyLodgingReservationUnderName = "underName";
	public static final String kMetadataKeyLodgingReservationUrl = "url";
	
	/**
	 * Cached nested metadata, built on the first getHotel call; while the manager returns null it
	 * stays null and the lookup repeats on each call.
	 */
	private CCMetadata hotel;

	public CCLodgingReservationMetadata(JSONObject metadata)
	{
		super(metadata);
	}

	@Override
	public String title()
	{
		// With no nested reservationFor metadata the title is empty text rather than null.
		if (getHotel() == null)
		{
			return "";
		}
		
		return getHotel().title();
	}

	@Override
	public DrawableNames image()
	{
		return DrawableNames.b_hotel;
	}

	@Override
	public String information()
	{
		if (checkInDate() != null)
		{
			// The pattern quotes the literal "on ", so a check-in of 5 March prints as "on
			// 05-Mar", with the month name taken from the default locale.
			SimpleDateFormat dateFormat = new SimpleDateFormat("'on 'dd-MMM");
			return dateFormat.format(checkInDate());
		}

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
		return "View";
	}

	@Override
	public void performActionWithThread(CCThread thread)
	{
		
	}

	@Override
	public String url()
	{
		return CCNullSafety.getJSONString(metadata, kMetadataKeyLodgingReservationUrl);
	}

	@Override
	public boolean wantsToPerformAction()
	{
		return false;
	}
	
	// Helpers
	
	public Date checkInDate()
	{
		// The check-in string is parsed by the base class's dateFromString; information() shows
		// nothing when this returns null.
		String dateString = CCNullSafety.getJSONString(metadata, kMetadataKeyLodgingReservationCheckIn);
		return super.dateFromString(dateString);
	}
	
	// Getters
	
	public CCMetadata getHotel()
	{
		if (hotel != null)
		{
			return hotel;
		}
		
		// Reads reservationFor as a nested JSON object and lets the metadata manager choose its
		// metadata type; title() then shows that object's title.
		JSONObject hotelText = CCNullSafety.getJSONObject(metadata, kMetadataKeyLodgingReservationFor);;

		hotel = CanaryCoreMetadataManager.kMetadata().metadataFromDictionary(hotelText);

		return hotel;
	}
}
