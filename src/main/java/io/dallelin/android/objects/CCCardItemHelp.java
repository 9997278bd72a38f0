/*
 * Holds one flag, whether the user has replied, with equality based on that flag.
 */
package io.dallelin.android.objects;

public class CCCardItemHelp {

    public boolean hasUserReplied;

    //
    // MARK: Constructor
    //
    public CCCardItemHelp(boolean reply) {
        hasUserReplied = reply;
    }

    //
    // MARK: Class
    //
    @Override
    public boolean equals(Object obj) {
        // Two items are equal exactly when their reply flags match.
        if (!(obj instanceof CCCardItemHelp)) {
            return false;
        }

        CCCardItemHelp item = (CCCardItemHelp) obj;
        return item.hasUserReplied == this.hasUserReplied;
    }
}
