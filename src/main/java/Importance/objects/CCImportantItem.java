/*
 * Base for ranked importance entries: a list of backing objects plus a priority, with each
 * subclass supplying colour, icon, display name and kind. description prints the runtime class
 * followed by the first element, read through a null-safe lookup.
 */
package Importance.objects;

import Importance.enums.CCImportantItemType;

import java.util.ArrayList;

import objects.CCNullSafety;

import resource.DrawableNames;

public abstract class CCImportantItem {

    public ArrayList items;
    public double priority;

    public abstract String actionColor();
    public abstract DrawableNames actionImage();
    public abstract String name();
    public abstract CCImportantItemType type();

    public CCImportantItem(ArrayList items, double priority) {
        this.items = items;
        this.priority = priority;
    }

    /**
     * Leaves priority at its field default of 0.0.
     */
    public CCImportantItem(ArrayList items) {
        this.items = items;
    }


    public String description() {
        return "[" + this.getClass() + ']' + CCNullSafety.safeFirstObject(this.items);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof CCImportantItem)) {
            return false;
        }
        CCImportantItem userItem = (CCImportantItem) object;

        // Lists are compared element by element and priorities must match exactly; the other
        // item's list must not be null or this throws.
        return (userItem.items.equals(this.items) && userItem.priority == this.priority);
    }

}
