/*
 * Finds the tracking link in a shipment page and wraps it with the arrival text in
 * CCAmazonTrackMetadata, or returns null when no such link exists.
 */
package objects.metadata.parsers;

import objects.CCNullSafety;
import objects.metadata.CCMetadata;
import objects.metadata.objects.CCAmazonTrackMetadata;

import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class CCAmazonTrackParser {

    public static CCMetadata metadataFromDocument(Document document) {
        if (document == null) {
            return null;
        }

        String trackUrl = null;
        String arrivalDate = null;

        if (document.root().select("tbody > tr > td > a") != null) {
            for (Element link : document.root().select("tbody > tr > td > a")) {
                if (link.childrenSize() > 0) {
                    // A link qualifies only when its first child is an img and its href contains
                    // "track"; the scan stops at the first match, so later tracking links are
                    // ignored.
                    if (link.child(0).tagName().equals("img") && link.attr("href").contains("track")) {
                        trackUrl = link.attr("href");
                        // The arrival date is read from the p elements inside the link's parent,
                        // the cell that holds the image link.
                        arrivalDate = CCNullSafety.nullSafeDocumentSelect(link.parent().select("p"));
                        break;
                    }
                }
            }
        }

        JSONObject aTrack = null;

        if (trackUrl != null) {
            aTrack = new JSONObject();
            CCNullSafety.putInJSONObject(aTrack, CCAmazonTrackMetadata.kMetadataKeyAmazonTrackUrl, trackUrl);
            // An absent arrival text is stored as an empty string; without a track URL no metadata
            // is made.
            CCNullSafety.putInJSONObject(aTrack, CCAmazonTrackMetadata.kMetadataKeyAmazonArrivalDate, (arrivalDate == null) ? "" : arrivalDate);

            return new CCAmazonTrackMetadata(aTrack);
        } else {
            return null;
        }
    }

}
