/*
 * Holds one calendar event and converts it to and from a string-keyed map for IPC. The map
 * constructor reads dates as text in the sdf pattern and attendees as Gson tree maps. getIpcData
 * writes dates back in the same pattern, attendees through CCCalendarEventAttendee.getIpcData, and
 * reminders as a flat list. The field constructor takes values that are already typed and seeds
 * updatedCalendarId and updatedSession from calendarId and session. Neither constructor sets
 * originalStart or originalEnd, so callers must assign them before getIpcData if a recurring event
 * should carry them.
 */
package objects;

import com.google.gson.internal.LinkedTreeMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import managers.CanaryCoreUtilitiesManager;

public class CCCalendarEvent {
    /**
     * Pattern for every date string parsed or formatted here: day-month-year, a 12-hour clock (hh)
     * and an AM/PM marker (a). Parse and format must share it so that start and end survive a
     * round trip through the map.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

    /**
     * Only assigned from outside the constructors. getIpcData sends it together with
     * originalStart, and only for a recurring event where both are non-null.
     */
    public Calendar originalEnd;

    public Calendar originalStart;
    public String eventId;

    public String title;

    public String description;

    public String location;

    public String url;

    public List<CCCalendarEventAttendee> attendees;

    public List<String> recurrence;

    public Calendar start;

    public Calendar end;

    public String calendarId;

    public String bgColor;

    public boolean showAsBusy;

    public boolean isAllDay;

    public boolean isCreatorSelf;

    public String session;

    public String calendarTitle;

    public boolean canEditEvent;

    public boolean useDefaultReminders;

    /**
     * Each inner list holds a pair. The map constructor keeps only elements 0 and 1 of each entry,
     * and getIpcData sends both as strings.
     */
    public ArrayList<ArrayList<Object>> reminders;

    /**
     * Starts equal to calendarId in the field constructor but is read separately from the map, so
     * the two can differ.
     */
    public String updatedCalendarId;

    public String updatedSession;

    public String timeZone;

    public boolean isRecurringEvent;

    public String recurringEventId;

    /**
     * The field constructor leaves this false; only the map constructor sets it.
     */
    public boolean isRecurrenceUpdated;

    /**
     * Stores the given references as they are, without copying the lists or calendars.
     * updatedCalendarId and updatedSession start as calendarId and session, isRecurrenceUpdated
     * stays false, and originalStart and originalEnd stay null.
     */
    public CCCalendarEvent(String eventId, String title, String description, String location, String url, List<CCCalendarEventAttendee> attendees, List<String> recurrence, Calendar start, Calendar end, String calendarId, String bgColor, boolean showAsBusy, boolean isAllDay, boolean isCreatorSelf, String session, String calendarTitle,
                           boolean canEditEvent, boolean useDefaultReminders, ArrayList<ArrayList<Object>> reminders, String timeZone, boolean isRecurringEvent, String recurringEventId) {
        this.eventId = eventId;
        this.title = title;
        this.description = description;
        this.location = location;
        this.url = url;
        this.attendees = attendees;
        this.recurrence = recurrence;
        this.start = start;
        this.end = end;
        this.calendarId = calendarId;
        this.bgColor = bgColor;
        this.showAsBusy = showAsBusy;
        this.isAllDay = isAllDay;
        this.isCreatorSelf = isCreatorSelf;
        this.session = session;
        this.calendarTitle = calendarTitle;
        this.canEditEvent = canEditEvent;
        this.useDefaultReminders = useDefaultReminders;
        this.reminders = reminders;
        this.updatedCalendarId = calendarId;
        this.updatedSession = session;
        this.timeZone = timeZone;
        this.isRecurringEvent = isRecurringEvent;
        this.recurringEventId=recurringEventId;

    }

    /**
     * Builds an event from an IPC map. The keys showAsBusy, isAllDay, isCreatorSelf, canEditEvent,
     * isRecurrenceUpdated and isRecurringEvent must be present, because casting a missing value to
     * boolean unboxes null and throws NullPointerException.
     */
    public CCCalendarEvent(HashMap<String, Object> map) {
        this.eventId = (String) map.get("eventId");
        this.title = (String) map.get("title");
        this.description = (String) map.get("description");
        this.location = (String) map.get("location");
        this.url = (String) map.get("url");
        this.attendees = new ArrayList<>();
        // Attendees arrive as Gson LinkedTreeMap objects, and each is copied into a HashMap
        // because the attendee constructor takes a HashMap. An empty list is the fallback passed
        // to getMap.
        ArrayList atts = CCNullSafety.getMap(map, "attendees", (ArrayList) new ArrayList());
        for (Object o : atts) {
            this.attendees.add(new CCCalendarEventAttendee((HashMap<String, Object>) new HashMap((LinkedTreeMap) o)));
        }
        // start begins as the current time. If the text fails to parse, the stack trace is printed
        // and start stays at now, so the whole event does not fail.
        this.start = Calendar.getInstance();
        try {
            this.start.setTime(sdf.parse((String) map.get("start")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Same fallback as start: an unparseable string leaves end at the current time.
        this.end = Calendar.getInstance();
        try {
            this.end.setTime(sdf.parse((String) map.get("end")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        this.calendarId = (String) map.get("calendarId");
        this.bgColor = (String) map.get("bgColor");
        this.showAsBusy = (boolean) map.get("showAsBusy");
        this.recurrence = CCNullSafety.getMap(map, "recurrence", (ArrayList) new ArrayList());
        this.isAllDay = (boolean) map.get("isAllDay");
        this.isCreatorSelf = (boolean) map.get("isCreatorSelf");
        this.calendarTitle = (String) map.get("calendarTitle");
        this.canEditEvent = (boolean) map.get("canEditEvent");
        this.session = (String) map.get("session");
        this.updatedCalendarId = (String) map.get("updatedCalendarId");
        this.updatedSession = (String) map.get("updatedSession");
        this.timeZone = (String) map.get("timeZone");
        this.isRecurrenceUpdated = (boolean) map.get("isRecurrenceUpdated");
        this.isRecurringEvent = (boolean) map.get("isRecurringEvent");
        this.recurringEventId = (String) map.get("recurringEventId");


        // The fallback passed to getMap is true.
        this.useDefaultReminders = CCNullSafety.getMap(map, "useDefaultReminder", Boolean.valueOf(true)).booleanValue();
        this.reminders = new ArrayList<>();
        ArrayList<ArrayList<Object>> reminders = CCNullSafety.getMap(map, "reminders", new ArrayList<>());
        // Rebuilds each reminder from its first two elements. Extra elements are dropped, and an
        // entry with fewer than two throws IndexOutOfBoundsException.
        for (int i = 0; i < reminders.size(); i++) {
            ArrayList<Object> alertReminder = new ArrayList<>();
            alertReminder.add(reminders.get(i).get(0));
            alertReminder.add(reminders.get(i).get(1));
            this.reminders.add(alertReminder);
        }


    }

    /**
     * Formats end with the sdf pattern; getIpcData sends this string as end.
     */
    public String getEndDate() {
        return sdf.format(end.getTime());
    }

    /**
     * Serialises the event into the IPC map layout. start and end go out as sdf-pattern strings,
     * the same form the map constructor parses back.
     */
    public HashMap getIpcData() {
        HashMap result = new HashMap();
        CCNullSafety.putMap(result, "eventId", this.eventId);
        CCNullSafety.putMap(result, "title", this.title);
        CCNullSafety.putMap(result, "description", this.description);
        CCNullSafety.putMap(result, "location", this.location);
        CCNullSafety.putMap(result, "url", this.url);
        ArrayList<HashMap<String, Object>> attendees = new ArrayList<>();
        for (CCCalendarEventAttendee attendee : this.attendees) {
            attendees.add(attendee.getIpcData());
        }
        // The original times are added only for a recurring event with both set; otherwise the
        // keys are left out entirely.
        if(isRecurringEvent && originalStart !=null && originalEnd!=null) {
            CCNullSafety.putMap(result, "originalStart", sdf.format(originalStart.getTime()));
            CCNullSafety.putMap(result, "originalEnd", sdf.format(originalEnd.getTime()));
        }

        CCNullSafety.putMap(result, "attendees", attendees);
        CCNullSafety.putMap(result, "recurrence", this.recurrence);
        CCNullSafety.putMap(result, "start", getStartDate());
        CCNullSafety.putMap(result, "end", getEndDate());
        CCNullSafety.putMap(result, "calendarId", this.calendarId);
        CCNullSafety.putMap(result, "bgColor", this.bgColor);
        CCNullSafety.putMap(result, "showAsBusy", this.showAsBusy);
        CCNullSafety.putMap(result, "isAllDay", this.isAllDay);
        CCNullSafety.putMap(result, "isCreatorSelf", this.isCreatorSelf);
        CCNullSafety.putMap(result, "calendarTitle", this.calendarTitle);
        CCNullSafety.putMap(result, "canEditEvent", this.canEditEvent);
        CCNullSafety.putMap(result, "session", this.session);
        CCNullSafety.putMap(result, "updatedCalendarId", this.updatedCalendarId);
        CCNullSafety.putMap(result, "updatedSession", this.updatedSession);
        CCNullSafety.putMap(result, "timeZone", this.timeZone);
        CCNullSafety.putMap(result, "isRecurringEvent", this.isRecurringEvent);
        CCNullSafety.putMap(result, "recurringEventId", this.recurringEventId);
        CCNullSafety.putMap(result, "useDefaultReminders", this.useDefaultReminders);
        // Reminders are sent as a flat list of alternating values
        ArrayList<String> reminders = new ArrayList<>();
        for (ArrayList<Object> reminder : this.reminders) {
            reminders.add(reminder.get(0).toString());
            reminders.add(reminder.get(1).toString());

        }
        CCNullSafety.putMap(result, "reminders", reminders);

        return result;
    }

    public String getStartDate() {
        return sdf.format(start.getTime());
    }

    /**
     * Builds display text for the start. All-day events show the date only; other events show the
     * date plus the time pattern from kUtils().timeFormat(). The local formatter shadows the
     * field, so the sdf pattern is not used here.
     */
    public String getStartDescription() {
        SimpleDateFormat sdf;
        if (isAllDay) {
            sdf = new SimpleDateFormat("EEE, dd MMM yyyy");
        } else {
            try {
                sdf = new SimpleDateFormat("EEE, dd MMM yyyy, " + CanaryCoreUtilitiesManager.kUtils().timeFormat());
            } catch (IllegalArgumentException ex) {
                sdf = new SimpleDateFormat("EEE, dd MMM yyyy, hh:mm a");
            }
        }
        return sdf.format(start.getTime());

    }

}
