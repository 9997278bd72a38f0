/*
 * Extracts an order confirmation from a page into CCAmazonOrderMetadata. In turn it reads the
 * first link in the critical-info table with the date text beside it, every order-number link, one
 * name, photo and price entry per priced item row, and the cost-breakdown totals. Each list holds
 * JSONObjects built with the CCAmazonOrderItemMetadata keys. Everything is gathered first, but a
 * result object is made only when a manage link was found; otherwise null is returned.
 */
package objects.metadata.parsers;

import java.util.ArrayList;

import objects.CCNullSafety;
import objects.metadata.CCMetadata;
import objects.metadata.objects.CCAmazonOrderItemMetadata;
import objects.metadata.objects.CCAmazonOrderMetadata;

import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CCAmazonOrderParser {

    public static CCMetadata metadataFromDocument(Document document) {
        if (document == null) {
            return null;
        }

        Elements criticalInfo = document.select("#criticalInfo > tbody > tr > td > a");

        String manageUrl = null;
        String expectedDate = null;

        if (criticalInfo != null) {
            for (Element link : criticalInfo) {
                // Element.attr returns an empty string rather than null for a missing attribute,
                // so the loop stops after the first link and keeps its href and date.
                manageUrl = link.attr("href");

                // The expected date is the text of the first child of the link's parent cell,
                // which may be the link itself when it comes first.
                expectedDate = link.parent().child(0).text();

                if (manageUrl != null) {
                    break;
                }
            }
        }

        // Each anchor inside a cell of the order-details block yields one object holding only its
        // text as the order number; duplicates are kept.
        Elements orderNumbers = document.select("#orderDetails td > a");
        ArrayList<JSONObject>orderNumbersAry = new ArrayList<>();

        if (orderNumbers != null) {
            for (Element link : orderNumbers) {
                JSONObject aOrder = new JSONObject();

                CCNullSafety.putInJSONObject(aOrder, CCAmazonOrderItemMetadata.kMetadataKeyAmazonOrderNumber, link.text());

                CCNullSafety.putList(orderNumbersAry, aOrder);
            }
        }

        Elements orderNamesPrices = document.select("#itemDetails td.price");
        ArrayList<JSONObject>orderNamesPricesAry = new ArrayList<>();

        if (orderNamesPrices != null) {
            for (Element priceTd : orderNamesPrices) {
                // The price cell anchors the row, so name, photo and price are all read from this
                // same row and the three fields of each entry belong together.
                Element parentTr = priceTd.parent();

                String itemName = CCNullSafety.nullSafeDocumentSelect(parentTr.select("td.name > a"));

                if (itemName != null) {
                    itemName = itemName.trim();
                }

                String itemPhoto = null;

                // The photo is the src of the first image in the row's photo cell that has one,
                // trimmed; it is an empty string when the row has no image.
                if (parentTr.select("td.photo img") != null && parentTr.select("td.photo img").attr("src") != null) {
                    itemPhoto = parentTr.select("td.photo img").attr("src").trim();
                }

                String itemPrice = CCNullSafety.nullSafeDocumentSelect(parentTr.select("td.price"));

                if (itemPrice != null) {
                    itemPrice = itemPrice.trim();
                }

                JSONObject anOrderItem = new JSONObject();

                CCNullSafety.putInJSONObject(anOrderItem, CCAmazonOrderItemMetadata.kMetadataKeyAmazonItemName, itemName);
                CCNullSafety.putInJSONObject(anOrderItem, CCAmazonOrderItemMetadata.kMetadataKeyAmazonItemPhoto, itemPhoto);
                CCNullSafety.putInJSONObject(anOrderItem, CCAmazonOrderItemMetadata.kMetadataKeyAmazonItemPrice, itemPrice);

                CCNullSafety.putList(orderNamesPricesAry, anOrderItem);
            }
        }

        // nth-of-type(2) keeps only cells with class total that are also the second td among their
        // siblings; each is stored under the item-price key.
        Elements orderTotals = document.select("#costBreakdown td.total:nth-of-type(2)");
        ArrayList<JSONObject>ordertotalsAry = new ArrayList<>();

        if (orderTotals != null) {
            for (Element totalTd : orderTotals) {
                JSONObject anOrderItem = new JSONObject();

                CCNullSafety.putInJSONObject(anOrderItem, CCAmazonOrderItemMetadata.kMetadataKeyAmazonItemPrice, totalTd.text());

                CCNullSafety.putList(ordertotalsAry, anOrderItem);
            }
        }

        JSONObject metadata = null;

        // The three lists are stored as ArrayLists of JSONObjects, and a missing date is stored as
        // an empty string.
        if (manageUrl != null) {
            metadata = new JSONObject();
            CCNullSafety.putInJSONObject(metadata, CCAmazonOrderMetadata.kMetadataKeyAmazonManageUrl, manageUrl);
            CCNullSafety.putInJSONObject(metadata, CCAmazonOrderMetadata.kMetadataKeyAmazonExpectedDate, (expectedDate == null) ? "" : expectedDate);
            CCNullSafety.putInJSONObject(metadata, CCAmazonOrderMetadata.kMetadataKeyAmazonOrderItems, orderNamesPricesAry);
            CCNullSafety.putInJSONObject(metadata, CCAmazonOrderMetadata.kMetadataKeyAmazonOrderNumbers, orderNumbersAry);
            CCNullSafety.putInJSONObject(metadata, CCAmazonOrderMetadata.kMetadataKeyAmazonOrderTotals, ordertotalsAry);

            return new CCAmazonOrderMetadata(metadata);
        }

        return null;
    }

}
