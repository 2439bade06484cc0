// Stand-in for the maker's processing framework, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.util.concurrent.TimeUnit;

/**
 * From start to end, in milliseconds.
 */
public class TimeRange extends Element
{
    private long _start, _end;

    public Timestamp getStart()
    {
        return new Timestamp( _start, TimeUnit.MILLISECONDS );
    }

    public Timestamp getEnd()
    {
        return new Timestamp( _end, TimeUnit.MILLISECONDS );
    }
}
