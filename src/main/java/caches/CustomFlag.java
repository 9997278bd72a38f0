/*
 * Integer flag values: none, rendered, and all set to Integer.MAX_VALUE.
 */
package caches;

public class CustomFlag
{
    public static final int CC_FLAG_NONE = 0;
    public static final int CC_FLAG_RENDERED = 1;
    public static final int CC_FLAG_ALL = Integer.MAX_VALUE;
}
