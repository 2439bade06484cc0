// Stand-in for the maker's processing framework, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Elements that belong together.
 */
public class Group extends Element
{
    private final List<Element> _elements;

    private Group( final List<Element> elements )
    {
        _elements = elements;
    }

    public static Group of( final Element... elements )
    {
        return new Group( ImmutableList.copyOf( elements ) );
    }
}
