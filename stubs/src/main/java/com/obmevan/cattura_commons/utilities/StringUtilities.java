// Stand-in for the maker's commons, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.cattura_commons.utilities;

public final class StringUtilities
{
    private StringUtilities() { }

    /**
     * The ID made safe as a file name: every character but letters, digits, ".", "_" and "-" becomes "_".
     */
    public static String createSafeID( final String id )
    {
        return id.replaceAll( "[^A-Za-z0-9._-]", "_" );
    }
}
