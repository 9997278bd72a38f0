/*
 * Describes one feature by display data, an unlock group and the event names that unlock it.
 * Completion is judged against events already recorded by the events manager. isCompleted needs
 * every trigger recorded, is false for a null list and true for an empty one. didCompleteWithEvent
 * first requires the given event to be a trigger and then checks that every trigger is recorded.
 */
package objects;

import java.util.ArrayList;

import managers.CCFeatureType;
import managers.CanaryCoreEventsManager;

public class CCFeature {
    public Object title;
    public int color;
    public Object subtitle;
    public CCDrawable image;
    public CCFeatureType type;
    public int unlockGroup;
    public boolean isNew;
    public boolean isMac;
    public ArrayList<String> triggerEvents;

    public CCFeature() {

    }

    public CCFeature(Object title, Object subtitle, CCDrawable image, CCFeatureType type, int unlockGroup, boolean isNew, boolean isMac, ArrayList<String> triggerEvents) {
        this.title = title;
        this.subtitle = subtitle;
        this.image = image;
        this.type = type;
        this.unlockGroup = unlockGroup;
        this.isNew = isNew;
        this.isMac = isMac;
        this.triggerEvents = triggerEvents;
    }

    public boolean didCompleteWithEvent(String s) {
        // Unlike isCompleted, this needs triggerEvents to be non-null. For example, with triggers
        // "a" and "b" and only "a" recorded, passing "a" returns false.
        if (!this.triggerEvents.contains(s)) return false;

        boolean completedAllUnlocks = true;

        for (String t : this.triggerEvents) {
            completedAllUnlocks &= CanaryCoreEventsManager.kEvents().hasRecordedEvent(t);
        }

        return completedAllUnlocks;
    }

    public boolean isCompleted() {
        if (this.triggerEvents == null) return false;

        for (String e : this.triggerEvents) {
            if (!CanaryCoreEventsManager.kEvents().hasRecordedEvent(e)) {
                return false;
            }
        }

        return true;
    }
}
