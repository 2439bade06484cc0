// Stand-in for the maker's shared utilities, which can't be had: only the members that the clipper calls.
package com.obmevan.share.utils;

import com.obmevan.share.utils.interfaces.Callback;

public final class Callbacks
{
    private Callbacks() { }

    public static <T> Callback<T> noop()
    {
        return new Callback.Option<T>();
    }

    /**
     * Appends each line that it is given, with a line break, to a StringBuilder.
     */
    public static class AppendTo implements Callback<String>
    {
        private final StringBuilder _builder;

        public AppendTo( final StringBuilder builder )
        {
            _builder = builder;
        }

        @Override
        public void on( final String value, final Object... options )
        {
            _builder.append( value ).append( '\n' );
        }
    }
}
