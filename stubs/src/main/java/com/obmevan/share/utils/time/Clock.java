// Stand-in for the maker's shared utilities, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.utils.time;

public interface Clock
{
    interface Pausable extends Clock
    {
    }
}
