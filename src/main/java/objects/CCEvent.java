/*
 * Parses the iCalendar bytes of a message into an ical4j Calendar and derives display fields from
 * its first event: a date range, a participants line, a title and a numeric reply status. The
 * constructor stores the raw bytes, message id and urls. It then looks up the header for the
 * message id and takes its session as the lowercased username, which eventAttendee matches
 * attendees against. Only after that does it call refresh, which fills date, participants, status
 * and title. refresh may be called again later to recompute these fields from the same calendar.
 */
package objects;

import caches.CanaryCoreHeaderCache;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import managers.CanaryCoreUtilitiesManager;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.CalendarComponent;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.Status;

import org.json.JSONObject;

public class CCEvent {
    /**
     * Stays null when the bytes fail to parse; refresh then leaves every derived field at its
     * previous value.
     */
    public Calendar cal;
    public byte[] data;
    public String mid;
    public String username;
    public String date;
    String title;
    String participants;
    /**
     * Set by refresh: -1 for a REPLY, 0 when the user is not invited or the STATUS is
     * unrecognised, 1 confirmed, 2 tentative, 3 cancelled. It stays at the default 0 when the
     * calendar has no METHOD.
     */
    public int status;
    public JSONObject urls;

    public CCEvent(byte[] data, String mid, JSONObject urls) {
        // Bytes are decoded as UTF-8. Parse and IO errors are only printed, so construction
        // continues with cal null.
        try (StringReader calendarReader = new StringReader(new String(data, StandardCharsets.UTF_8))) {
            this.cal = new CalendarBuilder().build(calendarReader);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserException e) {
            e.printStackTrace();
        }

        this.data = data;
        this.mid = mid;
        this.urls = urls;

        // With no header for this mid, username stays null. eventAttendee then matches nobody, so
        // a non-REPLY invitation is reported as not invited.
        CCHeader h = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);

        if (h != null) {
            this.username = h.session.toLowerCase();
        }

        this.refresh();
    }

    public String addressFromMailtoString(String a) {
        if (a == null) {
            return null;
        }

        int indexOfColon = a.indexOf(":");

        if (indexOfColon != -1) {
            if (indexOfColon+1 < a.length()) {
                String extractedAddress = a.substring(indexOfColon + 1);
                return extractedAddress.toLowerCase();
            }
        }

        return null;
    }

    /**
     * Joins the CN parameter of every ATTENDEE on the first component, skipping attendees without
     * a CN. Each name is followed by ", ", so "Ann" and "Bob" give "Ann, Bob, ", and no named
     * attendees give "". Returns null when the calendar has no component.
     */
    public String attendees() {
        ArrayList<String> attendees = new ArrayList<>();

        if (this.eventComponent() == null) {
            return null;
        }

        PropertyList attendeeList = this.eventComponent().getProperties("ATTENDEE");

        for (Object p : attendeeList) {
            if (p != null) {
                Property a = (Property) p;
                Parameter commonNameValue = a.getParameter(Parameter.CN);
                if (commonNameValue != null) {
                    attendees.add(commonNameValue.getValue());
                }
            }
        }

        String concatenatedList = "";

        for (Object s : attendees) {
            concatenatedList += s;
            concatenatedList += ", ";
        }

        return concatenatedList;
    }

    public Object event() {
        this.refresh();
        return null;
    }

    /**
     * Returns the first ATTENDEE whose lowercased CN equals username or whose mailto address does.
     * For each attendee the CN is checked before the address. Returns null when there is no
     * component or no match.
     */
    public Object eventAttendee() {
        if (this.eventComponent() == null) {
            return null;
        }

        PropertyList attendeeList = this.eventComponent().getProperties("ATTENDEE");

        for (Object p : attendeeList) {
            if (p != null) {
                Attendee a = (Attendee) p;
                Parameter commonNameValue = a.getParameter(Parameter.CN);
                if (commonNameValue != null) {
                    String n = commonNameValue.getValue().toLowerCase();
                    if (n != null && n.equals(this.username)) {
                        return p;
                    }
                }

                String name = this.addressFromMailtoString(a.getValue());
                if (name != null && name.equals(this.username)) {
                    return p;
                }

            }
        }

        return null;
    }

    /**
     * Takes the first component of any type, whereas refresh picks the first VEVENT; null when the
     * calendar is empty.
     */
    public CalendarComponent eventComponent() {
        if (this.cal.getComponents().size() > 0)
            return (CalendarComponent) this.cal.getComponents().get(0);

        return null;
    }

    public String getTitle() {
        return title;
    }

    public void refresh() {
        if (this.cal != null) {
            // Only the first VEVENT is read; any further events are ignored.
            List events = this.cal.getComponents("VEVENT");
            if (events != null && events.size() > 0) {
                VEvent currentEvent = (VEvent) events.get(0);
                if (currentEvent != null) {
                    DtStart start = (DtStart) currentEvent.getProperties().getProperty("DTSTART");
                    DtEnd end = (DtEnd) currentEvent.getProperties().getProperty("DTEND");
                    // Both DTSTART and DTEND are needed for a range description; if either is
                    // missing, date is cleared.
                    if (start != null && end != null)
                        this.date = CanaryCoreUtilitiesManager.kUtils().rangeDescriptionFromStart(start.getDate(), end.getDate());
                    else {
                        this.date = null;
                    }

                    // The attendee list is the default participants text; the REPLY branch and the
                    // not-invited branch below may overwrite it.
                    this.participants = this.attendees();

                    Method method = this.cal.getMethod();

                    if (method != null) {
                        // For a reply, status becomes -1. If the calendar STATUS carries a CN,
                        // participants is replaced with that name plus accepted, declined or
                        // tentatively accepted. Any other STATUS keeps the attendee list.
                        if (method.getValue().equals("REPLY")) {
                            this.status = -1;

                            Property status = (Property) this.cal.getProperties().getProperty("STATUS");
                            if (status != null) {
                                Parameter commonNameValue = status.getParameter(Parameter.CN);
                                if (commonNameValue != null) {
                                    String statusOwnerName = commonNameValue.getValue();

                                    if (status.equals(Status.VEVENT_CONFIRMED)) {
                                        this.participants = statusOwnerName + " accepted the invitation";
                                    } else if (status.equals(Status.VEVENT_CANCELLED)) {
                                        this.participants = statusOwnerName + " declined the invitation";
                                    } else if (status.equals(Status.VEVENT_TENTATIVE)) {
                                        this.participants = statusOwnerName + " tentatively accepted the invitation";
                                    }
                                }
                            }
                        } else if (this.eventAttendee() == null) {
                            // The method is something other than REPLY and the current user is not
                            // among the attendees.
                            this.participants = "You have not been invited to this event";
                            this.status = 0;
                        } else {
                            // The user is an attendee, so the calendar STATUS maps to 1 confirmed,
                            // 2 tentative, 3 cancelled or 0 otherwise. With no STATUS, the
                            // previous value is kept.
                            Property status = (Property) this.cal.getProperties().getProperty("STATUS");
                            if (status != null) {
                                this.status = 0;
                                if (status.equals(Status.VEVENT_CONFIRMED))
                                    this.status = 1;
                                else if (status.equals(Status.VEVENT_TENTATIVE))
                                    this.status = 2;
                                else if (status.equals(Status.VEVENT_CANCELLED))
                                    this.status = 3;
                            }
                        }
                    }

                    // A missing SUMMARY leaves the previous title in place.
                    if (currentEvent.getSummary() != null)
                        this.title = currentEvent.getSummary().getValue();
                }
            }
        }
    }
}
