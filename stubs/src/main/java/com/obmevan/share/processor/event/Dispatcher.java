// Stand-in for the maker's processing framework, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.processor.event;

/**
 * Handed in by the pipeline: sends an event to the processors that subscribe to it.
 */
public interface Dispatcher
{
    void send( String event, Object message );
}
