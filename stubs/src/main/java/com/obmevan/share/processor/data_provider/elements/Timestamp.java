// Stand-in for the maker's processing framework, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.utils.time.Time;

import java.util.concurrent.TimeUnit;

public class Timestamp
{
    private final long _millis;

    public Timestamp( final long amount, final TimeUnit unit )
    {
        _millis = unit.toMillis( amount );
    }

    public Time.VO.Duration getTimestamp()
    {
        return Time.VO.Duration.of( _millis, TimeUnit.MILLISECONDS );
    }
}
