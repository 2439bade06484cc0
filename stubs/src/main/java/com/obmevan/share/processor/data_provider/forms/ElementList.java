// Stand-in for the maker's processing framework, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * A named list of elements, from which the mode says how many may be chosen.
 */
public class ElementList<E> extends Element implements Iterable<E>
{
    public enum MODE
    {
        MULTI
    }

    private final String  _name;
    private final MODE    _mode;
    private final List<E> _elements = Lists.newArrayList();

    public ElementList( final String name, final MODE mode )
    {
        _name = name;
        _mode = mode;
    }

    public void add( final E element )
    {
        _elements.add( element );
    }

    @Override
    public Iterator<E> iterator()
    {
        return _elements.iterator();
    }
}
