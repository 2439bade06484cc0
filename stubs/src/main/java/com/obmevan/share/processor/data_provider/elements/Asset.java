// Stand-in for the maker's processing framework, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.io.File;

/**
 * A file with an ID, a name and a mime type.
 */
public class Asset extends Element
{
    private String _id, _name;
    String _mimeType, _file;

    public String getID() { return _id; }

    public void setID( final String id ) { _id = id; }

    public String getName() { return _name; }

    public void setName( final String name ) { _name = name; }

    public String getMimeType() { return _mimeType; }

    public File getFile()
    {
        return _file == null ? null : new File( _file );
    }
}
