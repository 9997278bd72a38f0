/*
 * Reads a food-order receipt laid out in nested tables into CCZomatoOrderMetadata. Each value is
 * located by its depth of table nesting and its position: date, order number, restaurant, item
 * lines and total. The metadata is built only when the date is found; otherwise null is returned.
 */
package objects.metadata.parsers;

import java.util.ArrayList;

import objects.CCNullSafety;
import objects.metadata.CCMetadata;
import objects.metadata.objects.CCZomatoOrderMetadata;

import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CCZomatoOrderParser {

    public static CCMetadata metadataFromDocument(Document document) {
        if (document == null) {
            return null;
        }

        String orderDate = null;

        // The date is the trimmed text of the first div that is the second child of a cell inside
        // a nested table; the selector is run again for the check and for the read.
        if ((document.select("tr tr td > div:nth-child(2)") != null) && (document.select("tr tr td > div:nth-child(2)").size() > 0)) {
            orderDate =  document.select("tr tr td > div:nth-child(2)").get(0).text().trim();
        }

        String orderNumber = null;

        // The order number is taken from the second cell at four levels of nesting, so it depends
        // on that cell order; fewer than two cells leave it null.
        if ((document.select("tr tr tr tr td") != null) && (document.select("tr tr tr tr td").size() > 1)) {
           orderNumber = document.select("tr tr tr tr td").get(1).text().trim();
        }

        String restaurant = null;

        // The restaurant is the first div inside any such deeply nested cell.
        if ((document.select("tr tr tr tr td div") != null) && (document.select("tr tr tr tr td div").size() > 0)) {
            restaurant = document.select("tr tr tr tr td div").get(0).text().trim();
        }

        Elements orderNamesPrices = document.select("tr tr tr tr td.bill-text span");
        ArrayList<JSONObject> orderNamesPricesAry = new ArrayList<>();

        if (orderNamesPrices != null) {
            for (Element priceTd : orderNamesPrices){
                JSONObject anOrderItem = new JSONObject();

                // Each span in a bill-text cell adds the whole text of its parent, so a cell with
                // two spans produces two identical entries.
                CCNullSafety.putInJSONObject(anOrderItem, CCZomatoOrderMetadata.kMetadataKeyZomatoOrderItem, priceTd.parent().text());

                CCNullSafety.putList(orderNamesPricesAry, anOrderItem);
            }
        }

        String total = null;

        if (document.select("tr tr tr tr td.receipt-text.ta-right") != null) {
            // Elements.text joins every matching right-aligned receipt cell with spaces, so
            // several amounts end up in one string; with no match the string is empty.
            total = document.select("tr tr tr tr td.receipt-text.ta-right").text().trim();
        }

        if (orderDate != null) {
            JSONObject metadata = new JSONObject();

            CCNullSafety.putInJSONObject(metadata, CCZomatoOrderMetadata.kMetadataKeyZomatoOrderDate, orderDate);
            // Only the restaurant falls back to an empty string; the order number and total are
            // passed as they are and may be null.
            CCNullSafety.putInJSONObject(metadata, CCZomatoOrderMetadata.kMetadataKeyZomatoRestaurant, (restaurant == null) ? "" : restaurant);
            CCNullSafety.putInJSONObject(metadata, CCZomatoOrderMetadata.kMetadataKeyZomatoOrderItems, orderNamesPricesAry);
            CCNullSafety.putInJSONObject(metadata, CCZomatoOrderMetadata.kMetadataKeyZomatoOrderNumber, orderNumber);
            CCNullSafety.putInJSONObject(metadata, CCZomatoOrderMetadata.kMetadataKeyZomatoTotal, total);

            return new CCZomatoOrderMetadata(metadata);
        }

        return null;
    }

}
