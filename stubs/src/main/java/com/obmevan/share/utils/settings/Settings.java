// Stand-in for the maker's shared utilities, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.utils.settings;

public interface Settings
{
    class Default implements Settings
    {
    }
}
