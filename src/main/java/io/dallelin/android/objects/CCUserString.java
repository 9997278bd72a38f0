/*
 * Holds a single user string in a mutable public field.
 */
package io.dallelin.android.objects;

public class CCUserString
{
    public String user = "";

    public CCUserString(String user)
    {
        this.user = user;
    }

}
