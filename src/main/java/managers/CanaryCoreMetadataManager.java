/*
 * Keeps structured metadata extracted from emails, such as reservations, flights and actions, in a
 * key-value store keyed by message id. Metadata objects are built either from JSON dictionaries
 * dispatched on their "@type" field or from HTML documents routed to a parser chosen by sender
 * address. The shared instance opens the store with a serializer pair that turns each stored list
 * into class-name-plus-JSON maps and rebuilds them by reflection. Saves read the existing list
 * under a lock, merge or append, write it back and then bump the message's modseq in the key
 * cache. ICS payloads can also be checked for a usable first calendar component.
 */
package managers;

import caches.CanaryCoreKeyCache;

import com.google.gson.Gson;

import databases.KeyValueDB;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;

import objects.metadata.CCMetadata;
import objects.metadata.actions.CCConfirmActionMetadata;
import objects.metadata.actions.CCSaveActionMetadata;
import objects.metadata.actions.CCViewActionMetadata;
import objects.metadata.objects.CCEmailMessageMetadata;
import objects.metadata.objects.CCLodgingBusinessMetadata;
import objects.metadata.objects.CCLodgingReservationMetadata;
import objects.metadata.objects.CCOrganizationMetadata;
import objects.metadata.objects.CCPostalAddressMetadata;
import objects.metadata.objects.flights.CCAirlineMetadata;
import objects.metadata.objects.flights.CCAirportMetadata;
import objects.metadata.objects.flights.CCFlightMetadata;
import objects.metadata.objects.flights.CCFlightReservationMetadata;
import objects.metadata.parsers.CCAgodaParser;
import objects.metadata.parsers.CCAmazonOrderParser;
import objects.metadata.parsers.CCAmazonTrackParser;
import objects.metadata.parsers.CCBookingParser;
import objects.metadata.parsers.CCZomatoOrderParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

import serializers.LambdaSerializer;

import shared.impls.CCMemoryManagerImplementation;

import static objects.CCNullSafety.getJSONString;
import static objects.CCNullSafety.newList;
import static objects.CCNullSafety.nullOrEmpty;
import static objects.CCNullSafety.nullOrEquals;
import static objects.CCNullSafety.nullSafeEquals;
import static objects.CCNullSafety.nullSafeEqualsIgnoreCase;
import static objects.CCNullSafety.putList;
import static objects.CCNullSafety.putMap;

public class CanaryCoreMetadataManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile CanaryCoreMetadataManager mInstance;

    /**
     * Opened by initialize and set to null only between the close and reopen steps of cleanup,
     * which the null checks in metadataForMid and removeMetadataForMid tolerate.
     */
    public KeyValueDB db;

    /**
     * Opens the store before subscribing freeCache, so memory events arrive only after db exists.
     */
    public CanaryCoreMetadataManager() {
        initialize();
        CCMemoryManagerImplementation.subscribeToMemoryEvent(this::freeCache);
    }

    /**
     * The first check skips locking once the instance exists; the second, under the class lock,
     * stops two threads from both constructing it.
     */
    private static CanaryCoreMetadataManager getInstance()
    {
        if (mInstance == null) {
            synchronized (CanaryCoreMetadataManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreMetadataManager();
                }
            }
        }

        return mInstance;
    }

    public static CanaryCoreMetadataManager kMetadata()
    {
        return CanaryCoreMetadataManager.getInstance();
    }

    /**
     * Erases every stored entry, closes the store, then reopens an empty one under the same name
     * so the manager stays usable afterwards.
     */
    public void cleanup()
    {
        db.wipe();
        db.close();
        db = null;
        initialize();
    }

    /**
     * Reverses serializeMetadataList: each entry holds the metadata class name under "kclass" and
     * its JSON fields as a map under "data".
     */
    public ArrayList<CCMetadata> deserializeMetadataList(byte[] data)
    {
        ArrayList<CCMetadata> val = new ArrayList<>();
        ArrayList<Map<String, Object>> deserialized = (ArrayList<Map<String, Object>>)LambdaSerializer.deserializeNatively(data);
        for (Map<String, Object> entry: deserialized) {
            CCMetadata value = null;
            try {
                // The named class must have a public constructor taking a JSONObject; for example
                // a "kclass" of the flight metadata class name rebuilds a CCFlightMetadata from
                // its "data" map.
                value = (CCMetadata) Class.forName((String) entry.get("kclass")).getConstructor(JSONObject.class).newInstance(new JSONObject((ConcurrentHashMap<String, Object>) entry.get("data")));
            } catch (ClassNotFoundException | JSONException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                // A failed entry leaves value null, and that null is still handed to putList, so
                // one bad entry does not abort the rest of the list.
                e.printStackTrace();
            }

            putList(val, value);
        }
        return val;
    }

    /**
     * Forwards the memory pressure level unchanged to the store's own cache trimming.
     */
    public void freeCache(double level)
    {
        db.freeCache(level);
    }

    public void initialize()
    {
        // Every value in this store is an ArrayList of CCMetadata, which is why getObject results
        // are cast to that type.
        db = KeyValueDB.dbWithName("metadata.ldb", new LambdaSerializer(o -> serializeMetadataList((ArrayList<CCMetadata>)o), bytes -> deserializeMetadataList(bytes)));
    }

    /**
     * Returns null when the id or db is null or nothing is stored; the returned list is the one
     * saves modify in place before writing it back.
     */
    public ArrayList<CCMetadata> metadataForMid(String messageId)
    {
        if (messageId != null && db != null) {
            return (ArrayList<CCMetadata>)db.getObject(messageId);
        }

        return null;
    }

    public CCMetadata metadataFromDictionary(JSONObject object)
    {
        CCMetadata metadata = null;

        String type = getJSONString(object, "@type");
        if (nullSafeEquals(type, "EmailMessage")) {
            metadata = new CCEmailMessageMetadata(object);
        } else if (nullSafeEquals(type, "ViewAction")) {
            metadata = new CCViewActionMetadata(object);
        } else if (nullSafeEquals(type, "Organization")) {
            metadata = new CCOrganizationMetadata(object);
        } else if (nullSafeEquals(type, "ConfirmAction")) {
            metadata = new CCConfirmActionMetadata(object);
        } else if (nullSafeEquals(type, "SaveAction")) {
            metadata = new CCSaveActionMetadata(object);
        } else if (nullSafeEquals(type, "LodgingReservation")) {
            metadata = new CCLodgingReservationMetadata(object);
        } else if (nullSafeEquals(type, "LodgingBusiness")) {
            metadata = new CCLodgingBusinessMetadata(object);
        } else if (nullSafeEquals(type, "PostalAddress")) {
            metadata = new CCPostalAddressMetadata(object);
        } else if (nullSafeEquals(type, "FlightReservation")) {
            metadata = new CCFlightReservationMetadata(object);
        } else if (nullSafeEquals(type, "Flight")) {
            metadata = new CCFlightMetadata(object);
        } else if (nullSafeEquals(type, "Airport")) {
            metadata = new CCAirportMetadata(object);
        } else if (nullSafeEquals(type, "Airline")) {
            metadata = new CCAirlineMetadata(object);
        }

        return metadata;
    }

    /**
     * Returns null for a null or empty sender, and for any sender that matches no parser.
     */
    public CCMetadata metadataFromDocument(Document document, String from)
    {
        if (nullOrEmpty(from))
            return null;

        // The first three senders must match exactly, ignoring case.
        if (nullSafeEqualsIgnoreCase(from, "customer.service@booking.com")) {
            return CCBookingParser.metadataFromDocument(document);
        } else if (nullSafeEqualsIgnoreCase(from, "no-reply@agoda.com")) {
            return CCAgodaParser.metadataFromDocument(document);
        } else if (nullSafeEqualsIgnoreCase(from, "order@zomato.com")) {
            return CCZomatoOrderParser.metadataFromDocument(document);
        } else {
            // Lowercasing makes the prefix checks case-insensitive, so a sender starting with
            // "Auto-Confirm@Amazon" reaches the order parser.
            from = from.toLowerCase();
            if (from.startsWith("auto-confirm@amazon")) {
                return CCAmazonOrderParser.metadataFromDocument(document);
            } else if (from.startsWith("shipment-tracking@amazon")) {
                return CCAmazonTrackParser.metadataFromDocument(document);
            }
        }

        return null;
    }

    /**
     * Accepts a list whose items are ConcurrentHashMaps or JSONObjects, or a single
     * ConcurrentHashMap; any other input yields an empty list.
     */
    public ArrayList<CCMetadata> metadataFromJSON(Object object)
    {
        ArrayList<CCMetadata> val = new ArrayList<>();
        if (object instanceof ArrayList<?>) {
            for (Object obj: (ArrayList<?>)object) {
                if (obj instanceof ConcurrentHashMap<?,?>) {
                    CCMetadata m = metadataFromDictionary(new JSONObject((ConcurrentHashMap<?, ?>) obj));
                    putList(val, m);
                } else if (obj instanceof JSONObject) {
                    CCMetadata m = metadataFromDictionary((JSONObject)obj);
                    putList(val, m);
                }
            }
        } else if (object instanceof ConcurrentHashMap<?,?>) {
            CCMetadata m = metadataFromDictionary(new JSONObject((ConcurrentHashMap<String, Object>)object));
            putList(val, m);
        }

        return val;
    }

    /**
     * Does nothing when the id or store is null.
     */
    public void removeMetadataForMid(String messageId)
    {
        if (messageId != null && db != null) {
            db.delObject(messageId);
        }
    }

    /**
     * Merges each incoming item into the stored item of the same class, or appends it when none
     * exists.
     */
    public void saveAllMetadata(ArrayList<CCMetadata> metadata, String messageId)
    {
        if (metadata == null || messageId == null)
            return;

        // The read, merge and write-back form one step, so concurrent saves on this instance
        // cannot overwrite each other's changes.
        synchronized (this) {
            ArrayList<CCMetadata> converted = metadataForMid(messageId);
            if (converted == null || converted.size() <= 0) {
                // With nothing stored yet, the caller's list itself is written, without merging.
                db.setObject(messageId, metadata);
            } else {
                for (CCMetadata m: metadata) {
                    boolean found = false;
                    for (CCMetadata c : converted) {
                        // For example, stored [flight] plus incoming [flight, airline] merges the
                        // new flight into the stored one and appends the airline, giving [flight,
                        // airline].
                        if (nullOrEquals(c.getClass().getName(), m.getClass().getName())) {
                            c.mergeWithMetadata(m);
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        converted.add(m);
                    }
                }

                db.setObject(messageId, converted);
            }

            // The modseq is bumped on both the first write and merges, so caches keyed on it
            // notice the change.
            CanaryCoreKeyCache.kKeys().incrementModseqForMid(messageId);
        }
    }

    /**
     * Single-item variant of saveAllMetadata that matches stored items by equality instead of by
     * class name.
     */
    public void saveMetadata(CCMetadata metadata, String messageId)
    {
        if (metadata == null || messageId == null)
            return;

        synchronized (this) {
            ArrayList<CCMetadata> converted = metadataForMid(messageId);
            if (converted == null || converted.size() <= 0) {
                // Wraps the item in a new one-element list, since the store holds lists.
                db.setObject(messageId, newList(new CCMetadata[]{metadata}));
            } else {
                boolean found = false;
                for (CCMetadata m : converted) {
                    // Matching relies on CCMetadata's equality, so two items of the same class may
                    // still both be kept.
                    if (nullSafeEquals(m, metadata)) {
                        m.mergeWithMetadata(metadata);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    converted.add(metadata);
                }

                db.setObject(messageId, converted);
            }

            CanaryCoreKeyCache.kKeys().incrementModseqForMid(messageId);
        }
    }

    /**
     * Stores each item as a map of its JSON fields plus its class name, so deserializeMetadataList
     * can find the constructor again.
     */
    public byte[] serializeMetadataList(ArrayList<CCMetadata> metadata)
    {
        ArrayList<Map<String, Object>> val = new ArrayList<>();
        for (CCMetadata m: metadata) {
            Gson g = new Gson();
            // Gson parsing into a map turns JSON numbers into Double values, so numeric fields
            // come back as doubles when rebuilt.
            ConcurrentHashMap<String, Object> data = g.fromJson(m.json().toString(), ConcurrentHashMap.class);

            ConcurrentHashMap<String, Object> entry = new ConcurrentHashMap<>();
            putMap(entry, "data", data);
            putMap(entry, "kclass", m.getClass().getName());
            val.add(entry);
        }

        return LambdaSerializer.serializeNatively(val);
    }

    /**
     * Returns true only when the bytes decode as UTF-8 text, parse as iCalendar, and the first
     * component passes the attendee check.
     */
    public boolean validateEventMetadata(byte[] data)
    {
        String ics = null;
        try {
            // UTF-8 is always supported, so ics stays null only if the decoding call throws.
            ics = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (ics == null)
            return false;

        Calendar cal = null;
        try (StringReader reader = new StringReader(ics)) {
            CalendarBuilder builder = new CalendarBuilder();
            // A parse failure leaves cal null, which returns false below.
            cal = builder.build(reader);
        } catch (ParserException | IOException e) {
            e.printStackTrace();
        }

        if (cal == null)
            return false;

        Component ev = null;
        // Only the first component is examined; a calendar with no components fails.
        if (cal.getComponents().size() > 0)
            ev = (Component)cal.getComponents().get(0);

        if (ev == null)
            return false;

        // getProperty returns the first ATTENDEE only; an ATTENDEE with no parameters such as CN
        // fails, while one carrying CN passes, and a component without any ATTENDEE passes.
        if (ev.getProperty("ATTENDEE") != null && ev.getProperty("ATTENDEE").getParameters().size() == 0) {
            return false;
        }

        return true;
    }
}
