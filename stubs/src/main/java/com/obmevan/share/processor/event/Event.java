// Stand-in for the maker's processing framework, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.processor.event;

public interface Event<T>
{
    T getBody();
}
