/*
 * Reads a hotel booking confirmation page, given as a jsoup Document, and turns the elements with
 * fixed ids into a CCBookingMetadata, or into null. The one static method selects the
 * manage-booking link and four labelled data fields. It writes them into a single JSONObject under
 * the shared CCBookingMetadata keys. It wraps that object only when at least one of the two URL
 * keys reads back non-null.
 */
package objects.metadata.parsers;

import objects.CCNullSafety;
import objects.metadata.CCMetadata;
import objects.metadata.objects.CCBookingMetadata;

import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class CCAgodaParser {

    public static CCMetadata metadataFromDocument(Document document) {
        if (document == null) {
            return null;
        }

        Elements manageBooking = document.select("#linkManageBooking");
        String manageUrl = null;

        if (manageBooking != null) {
            // Elements.attr gives the href of the first matched element that has one, or an empty
            // string when nothing matches.
            manageUrl = manageBooking.attr("href");
        }

        String hotelName = CCNullSafety.nullSafeDocumentSelect(document.select("#lblHotelNameData"));
        String reservation = CCNullSafety.nullSafeDocumentSelect(document.select("#lblReservationData"));
        String checkIn = CCNullSafety.nullSafeDocumentSelect(document.select("#lblCheckInData"));
        String checkOut = CCNullSafety.nullSafeDocumentSelect(document.select("#lblCheckOutData"));

        JSONObject metadata = new JSONObject();

        // The hotel information URL key is always given null here, and the reservation label's
        // text is stored under the number-of-nights key.
        CCNullSafety.putInJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingHotelInformationUrl, null);
        CCNullSafety.putInJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingHotelName, hotelName);
        CCNullSafety.putInJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingNumNights, reservation);
        CCNullSafety.putInJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingCheckInDate, checkIn);
        CCNullSafety.putInJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingCheckOutDate, checkOut);
        CCNullSafety.putInJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingManageUrl, manageUrl);

        // Null is returned only when both URL keys read back null, so the outcome depends on the
        // manage URL stored above.
        if (CCNullSafety.getJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingManageUrl) == null &&
                CCNullSafety.getJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingHotelInformationUrl) == null) {
            return null;
        }

        return new CCBookingMetadata(metadata);
    }

}
