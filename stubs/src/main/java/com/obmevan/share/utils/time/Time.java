// Stand-in for the maker's shared utilities, which can't be had: only the members that the clipper calls.
package com.obmevan.share.utils.time;

import java.util.concurrent.TimeUnit;

public final class Time
{
    private Time() { }

    /**
     * Sleeps for the duration. An interruption ends the sleep early and leaves the interrupt flag set.
     */
    public static void safeSleep( final VO.Duration duration )
    {
        try
        {
            Thread.sleep( duration.toMillis() );
        }
        catch ( final InterruptedException exception )
        {
            Thread.currentThread().interrupt();
        }
    }

    public static final class VO
    {
        private VO() { }

        public static final class Duration
        {
            private final long _millis;

            private Duration( final long millis )
            {
                _millis = millis;
            }

            public static Duration of( final long amount, final TimeUnit unit )
            {
                return new Duration( unit.toMillis( amount ) );
            }

            public long toMillis()
            {
                return _millis;
            }
        }
    }
}
