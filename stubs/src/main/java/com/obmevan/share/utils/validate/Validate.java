// Stand-in for the maker's shared utilities, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.utils.validate;

public final class Validate
{
    private Validate() { }

    /**
     * Not null and not empty.
     */
    public static boolean isValid( final Object[] values )
    {
        return values != null && values.length > 0;
    }
}
