// Stand-in for the maker's shared utilities, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.utils.json.parsing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * A JSON text.
 */
public class StringMimeType
{
    public enum FORMAT_TYPE
    {
        JSON
    }

    private final String _text;

    public StringMimeType( final String text )
    {
        _text = text;
    }

    /**
     * True when the text parses as JSON; an empty text does not.
     */
    public boolean isValid()
    {
        try
        {
            return !JsonParser.parseString( _text ).isJsonNull();
        }
        catch ( final JsonParseException exception )
        {
            return false;
        }
    }

    @Override
    public String toString()
    {
        return _text;
    }

    /**
     * Builds a JSON object from keys and JSON values.
     */
    public static class Builder
    {
        private final JsonObject _json = new JsonObject();

        public Builder set( final String key, final StringMimeType value )
        {
            _json.add( key, JsonParser.parseString( value.toString() ) );
            return this;
        }

        public StringMimeType as( final FORMAT_TYPE format )
        {
            return new StringMimeType( _json.toString() );
        }
    }
}
