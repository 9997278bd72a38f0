/*
 * Three int constants, 0 to 2, kept in a plain class.
 */
package io.dallelin.android.objects.enumerations;

public class CCThreadMessageViewType {

    public static final int kThreadClosed = 0;
    public static final int kThreadOpen = 1;
    public static final int kThreadExpanded = 2;
}
