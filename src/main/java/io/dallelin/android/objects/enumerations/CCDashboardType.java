/*
 * Five int constants, 0 to 4, in a plain class rather than an enum, so any int is accepted where
 * these are expected.
 */
package io.dallelin.android.objects.enumerations;

public class CCDashboardType {

    public static final int kDashboardTypeAll = 0;

    public static final int kDashboardTypeNewsLetters = 1;

    public static final int kDashboardTypeReadReceipts = 2;

    public static final int kDashboardTypeFavorites = 3;

    public static final int kDashboardTypeContact = 4;

}
