// Stand-in for the maker's processing framework, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.processor.output;

import com.obmevan.share.processor.data_provider.Element;

/**
 * Handed in by the pipeline: keeps what a processor puts out, by ID.
 */
public interface ProcessorOutput
{
    void register( String id, Element element );
}
