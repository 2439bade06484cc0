// Stand-in for the maker's shared utilities, which can't be had: only the members that the clipper calls.
package com.obmevan.share.utils.interfaces;

public interface Callback<T>
{
    void on( T value, Object... options );

    /**
     * A callback slot that is filled by nothing: every value is dropped.
     */
    class Option<T> implements Callback<T>
    {
        @Override
        public void on( final T value, final Object... options )
        {
        }
    }
}
