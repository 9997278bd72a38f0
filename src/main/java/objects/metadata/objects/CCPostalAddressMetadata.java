/*
 * Builds a one-line address title by joining the street, locality, postal code and country keys.
 * Every other override returns null or false, so it is hidden from the thread list and only
 * supplies a title to whatever reads it.
 */
package objects.metadata.objects;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

public class CCPostalAddressMetadata extends CCMetadata
{
	public static final String kMetadataKeyAddressCountry = "addressCountry";
	public static final String kMetadataKeyAddressLocality = "addressLocality";
	public static final String kMetadataKeyAddressPostalCode = "postalCode";
	public static final String kMetadataKeyAddressRegion = "addressRegion";
	public static final String kMetadataKeyAddressStreet = "streetAddress";
	
	public CCPostalAddressMetadata(JSONObject metadata)
	{
		super(metadata);
	}

	@Override
	public String title()
	{
		// Example trace: street "1 Main St", locality "Springfield", postal code "12345" and
		// country "US" give "1 Main St, Springfield12345,US". A null from the helper is appended
		// as the text null.
		return CCNullSafety.getJSONString(metadata, kMetadataKeyAddressStreet) + ", " +
			CCNullSafety.getJSONString(metadata, kMetadataKeyAddressLocality) +
			CCNullSafety.getJSONString(metadata, kMetadataKeyAddressPostalCode) + "," +
			CCNullSafety.getJSONString(metadata, kMetadataKeyAddressCountry);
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
