/*
 * Pairs a contact with an integer type for dashboard use.
 */
package io.dallelin.android.objects;

import objects.CCContact;

public class CCDashboardContact {
    public int type;
    public CCContact contact;

    //
    // MARK: Constructor
    //

    public CCDashboardContact(CCContact contact, int type) {
        this.type = type;
        this.contact = contact;
    }
}
