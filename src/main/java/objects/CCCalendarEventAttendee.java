/*
 * Models one event attendee and converts it to and from the map form nested inside
 * CCCalendarEvent's IPC data. The map constructor reads the same six keys that getIpcData writes.
 */
package objects;

import java.util.HashMap;

public class CCCalendarEventAttendee {
    public String id;
    public String email;
    public String name;
    public String status;
    public boolean isOrganizer;
    public boolean isSelf;

    public CCCalendarEventAttendee(String id, String email, String name, String status, boolean isOrganizer, boolean isSelf) {
        this.id = id;
        this.email = email;
        this.name = name;
        this.status = status;
        this.isOrganizer = isOrganizer;
        this.isSelf = isSelf;
    }

    /**
     * isOrganizer and isSelf must be present, because casting a missing value to boolean unboxes
     * null and throws NullPointerException.
     */
    public CCCalendarEventAttendee(HashMap<String, Object> map) {
        this.id = (String) map.get("id");
        this.email = (String) map.get("email");
        this.name = (String) map.get("name");
        this.status = (String) map.get("status");
        this.isOrganizer = (boolean) map.get("isOrganizer");
        this.isSelf = (boolean) map.get("isSelf");
    }

    /**
     * CCCalendarEvent.getIpcData calls this once per attendee to build its attendees list.
     */
    public HashMap<String, Object> getIpcData() {
        HashMap<String, Object> hashMap = new HashMap<>();
        CCNullSafety.putMap(hashMap, "id", this.id);
        CCNullSafety.putMap(hashMap, "email", this.email);
        CCNullSafety.putMap(hashMap, "name", this.name);
        CCNullSafety.putMap(hashMap, "status", this.status);
        CCNullSafety.putMap(hashMap, "isOrganizer", this.isOrganizer);
        CCNullSafety.putMap(hashMap, "isSelf", this.isSelf);
        return hashMap;
    }
}
