/*
 * Value object holding a text field's hint and name.
 */
package io.dallelin.android.objects;

import androidx.annotation.Nullable;

public class CCTextField
{
    public String hint = "";
    public String name = "";

    public CCTextField(String hint, String name)
    {
        this.hint = hint;
        this.name = name;
    }

    @Override
    public boolean equals(@Nullable Object obj)
    {
        if (obj instanceof CCTextField)
        {
            CCTextField testField = (CCTextField) obj;
            // Only the hint is compared; two fields with the same hint and different names are
            // equal.
            return testField.hint.equals(this.hint);
        }
        return false;
    }

}
