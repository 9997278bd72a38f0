package objects.metadata.objects;

/**
 * <h1>CCAmazonOrderItemMetadata</h1>
 * The CCAmazonOrderItemMetadata is an object describing desired keys of an Amazon Order Item metadata entry
 */
public class CCAmazonOrderItemMetadata {

    /** Instance Variables "Global" within this object */
    public static String kMetadataKeyAmazonOrderNumber = "amazonOrderNumber";
    /**
     * This class holds only key names. It wraps no JSON and is not a CCMetadata.
     */
    public static String kMetadataKeyAmazonItemName = "amazonItemName";
    public static String kMetadataKeyAmazonItemPrice = "amazonItemPrice";
    public static String kMetadataKeyAmazonItemPhoto = "amazonItemPhoto";

}
