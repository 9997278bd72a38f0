/*
 * Shows a food order's JSON in the thread list with a restaurant icon, titled by the restaurant
 * key and labelled "View". It supplies no information line, link or action. The key constants are
 * public static but not final, so any code can reassign them and change which JSON keys every
 * instance reads.
 */
package objects.metadata.objects;

import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

public class CCZomatoOrderMetadata extends CCMetadata
{
	public static String kMetadataKeyZomatoOrderDate = "zomatoOrderDate";
	public static String kMetadataKeyZomatoOrderItem = "zomatoOrderItem";
	public static String kMetadataKeyZomatoOrderItems = "zomatoOrderItems";
	public static String kMetadataKeyZomatoOrderNumber = "zomatoOrderNumber";
	public static String kMetadataKeyZomatoRestaurant = "zomatoRestaurant";
	public static String kMetadataKeyZomatoTotal = "zomatoTotal";
	
	public CCZomatoOrderMetadata(JSONObject metadata)
	{
		super(metadata);
	}

	@Override
	public String title()
	{
		// The title is the stored restaurant value as is, with no fallback when the key is absent.
		return CCNullSafety.getJSONString(metadata, kMetadataKeyZomatoRestaurant);

	}

	@Override
	public DrawableNames image()
	{
		return DrawableNames.b_restaurant;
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
		return "View";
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
