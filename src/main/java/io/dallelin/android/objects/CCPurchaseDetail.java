/*
 * Value object for a purchase option's name, footer text and whether it is a lifetime purchase.
 */
package io.dallelin.android.objects;

import androidx.annotation.Nullable;

public class CCPurchaseDetail {
    public String name = "";
    public String footer = "";
    public boolean isLifetime = false;

    public CCPurchaseDetail(String footer, String name, boolean isLifetime) {
        this.footer = footer;
        this.name = name;
        this.isLifetime = isLifetime;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof CCPurchaseDetail) {
            CCPurchaseDetail testDetail = (CCPurchaseDetail) obj;
            // footer and name on this object must be non-null, since their equals is called
            // directly.
            return this.footer.equals(testDetail.footer) && this.name.equals(testDetail.name) && this.isLifetime == testDetail.isLifetime;
        }
        return false;
    }

}
