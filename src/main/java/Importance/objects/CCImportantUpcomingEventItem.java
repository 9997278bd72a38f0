/*
 * Importance entry for an upcoming calendar event, shown in the theme's orange with a calendar
 * icon. Its backing list holds CCEvent objects and only the first one is used: its title becomes
 * the name, its date is formatted through the utilities manager's thread-date description, and its
 * attendees string is resolved to a contact. Every accessor reaches the event through getEvent, so
 * each expects a non-empty list whose first element is an event.
 */
package Importance.objects;

import Importance.enums.CCImportantItemType;

import java.util.ArrayList;
import java.util.Date;

import managers.CanaryCoreContactManager;
import managers.CanaryCoreThemeManager;
import managers.CanaryCoreUtilitiesManager;

import objects.CCContact;
import objects.CCEvent;
import objects.CCNullSafety;

import resource.DrawableNames;

public class CCImportantUpcomingEventItem extends CCImportantItem {

    public CCImportantUpcomingEventItem(ArrayList items, double priority) {
        super(items, priority);
    }

    public CCImportantUpcomingEventItem(ArrayList items) {
        super(items);
    }


    @Override
    public CCImportantItemType type() {
        return CCImportantItemType.kImportantItemTypeUpcomingEvent;
    }

    public CCEvent getEvent() {
        // Casts the null-safe first element to CCEvent; another type raises ClassCastException.
        return (CCEvent) CCNullSafety.safeFirstObject(this.items);
    }

    public String actionColor() {
        return CanaryCoreThemeManager.kTheme().systemOrangeColor;
    }

    public DrawableNames actionImage() {
        return DrawableNames.b_calendar;
    }

    public String name() {
        return this.getEvent().getTitle();
    }

    public String getTimeToEvent() {
        return "";
    }

    public String getTime() {
        // Wraps the event's date field in a java.util.Date so it can go through the same formatter
        // used for thread dates.
        return CanaryCoreUtilitiesManager.kUtils().threadDateDescription(new Date(this.getEvent().date));
    }

    public CCContact getMainParticipants() {
        // The whole attendees() result is passed as one mailbox, so only a single contact comes
        // back even when it names several people.
        String email = this.getEvent().attendees();
        return CanaryCoreContactManager.kContacts().contactForMailbox(email);
    }

    public DrawableNames imageForMeeting() {
        return null;
    }
}
