// Stand-in for the maker's processing framework, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.processor.data_provider.messages;

import com.obmevan.share.utils.json.parsing.StringMimeType;

/**
 * The body of an "OUTPUT" event: an element's JSON.
 */
public class OutputMessage
{
    private final StringMimeType _content;

    public OutputMessage( final StringMimeType content )
    {
        _content = content;
    }

    public StringMimeType getContent()
    {
        return _content;
    }
}
