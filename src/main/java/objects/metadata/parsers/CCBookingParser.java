/*
 * Parses a hotel booking confirmation page into CCBookingMetadata. The hotel link gives the name
 * and the information URL. The summary table's rows give the nights and the check-in and check-out
 * dates. A button link whose href contains "conf_email" gives the manage URL. cleanString
 * normalizes each value, getTextForRow reads a row's second cell, and the result is null when both
 * URLs read back null.
 */
package objects.metadata.parsers;

import objects.CCNullSafety;
import objects.metadata.CCMetadata;
import objects.metadata.objects.CCBookingMetadata;

import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CCBookingParser {

    /**
     * Trims, then turns each pair of newlines into one and every remaining newline into a space:
     * "a\n\nb\n" becomes "a\nb" and then "a b", while three newlines in a row leave two spaces;
     * null stays null.
     */
    public static String cleanString(String input) {
        if (input == null) {
            return null;
        }

        return input.trim().replace("\n\n", "\n").replace("\n", " ");
    }

    /**
     * Returns the cleaned text of the row's second cell; a row with fewer than two cells gives
     * null.
     */
    public static String getTextForRow(Element tr) {
        if (tr == null) {
            return null;
        }

        if (tr.childrenSize() > 1) {
           return cleanString(tr.child(1).text());
        } else {
            return null;
        }
    }

    public static CCMetadata metadataFromDocument(Document document) {
        if (document == null) {
            return null;
        }

        // The "Hotel information" title is tried first, and the shorter "Hotel info" title only
        // when that finds nothing.
        Elements hotelHref = document.select("[title='Hotel information']");

        if (hotelHref == null || hotelHref.isEmpty()) {
            hotelHref = document.root().select("[title='Hotel info']");
        }

        String hotelName = null;
        String hotelInformationUrl = null;

        if (hotelHref != null && !hotelHref.isEmpty()) {
            // Elements.attr takes the href of the first matched link, while Elements.text joins
            // the text of all matched links with spaces.
            hotelInformationUrl = cleanString(hotelHref.attr("href"));
            hotelName = cleanString(hotelHref.text());
        }

        Elements booking = document.root().select("[class='mg_conf_booking_summary'] > tbody");

        String numNights = null;
        String checkInDate = null;
        String checkOutDate = null;

        if (booking != null && booking.size() > 0) {
            Element bookingElement = booking.get(0);

            // With more than two rows, the first row's second cell becomes the default nights
            // value; a row labelled "your reservation" in the loop below replaces it.
            if (bookingElement.childrenSize() > 2) {
                numNights = getTextForRow(bookingElement.child(0));
            }

            for (int i = 0; i < bookingElement.childrenSize(); ++i) {
                Element child = bookingElement.child(i);

                if (child.childrenSize() > 1) {
                    // Labels are lower-cased before matching, so "Check-In" still matches
                    // "check-in"; rows with unknown labels are skipped.
                    String title = cleanString(child.child(0).text().toLowerCase());
                    String data = cleanString(child.child(1).text());

                    if (title.equals("check-in")) {
                        checkInDate = data;
                    } else if (title.equals("check-out")) {
                        checkOutDate = data;
                    } else if (title.equals("your reservation")) {
                        numNights = data;
                    }
                }
            }
        }

        Elements bookingHrefs = document.root().select(".button-link");
        String manageUrl = null;

        if (bookingHrefs != null) {
            // There is no break, so when several button links point to conf_email, the last one
            // wins.
            for (Element a : bookingHrefs) {
                String href = a.attr("href");

                if (href.contains("conf_email")) {
                    manageUrl = href;
                }
            }
        }

        manageUrl = cleanString(manageUrl);

        JSONObject metadata = new JSONObject();

        CCNullSafety.putInJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingHotelInformationUrl, hotelInformationUrl);
        CCNullSafety.putInJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingHotelName, hotelName);
        CCNullSafety.putInJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingNumNights, numNights);
        CCNullSafety.putInJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingCheckInDate, checkInDate);
        CCNullSafety.putInJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingCheckOutDate, checkOutDate);
        CCNullSafety.putInJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingManageUrl, manageUrl);

        if (CCNullSafety.getJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingManageUrl) == null &&
                CCNullSafety.getJSONObject(metadata, CCBookingMetadata.kMetadataKeyBookingHotelInformationUrl) == null) {
            return null;
        }

        return new CCBookingMetadata(metadata);
    }

}
