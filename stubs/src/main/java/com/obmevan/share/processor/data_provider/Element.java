// Stand-in for the maker's processing framework, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.processor.data_provider;

import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * An element of data that processors hand on. Its JSON form is an object whose "type" names its
 * class, with a key for each field (named without its leading "_"); times are in milliseconds.
 */
public abstract class Element
{
    private static final Gson   GSON     = new GsonBuilder().setFieldNamingStrategy( field -> field.getName().replaceFirst( "^_", "" ) ).create();
    private static final String ELEMENTS = Element.class.getPackageName() + ".elements.";

    private final String _type = getClass().getSimpleName();

    public enum TYPE
    {
        ASSET
    }

    /**
     * This element's JSON. The name is not used by this stand-in.
     */
    public StringMimeType to( final String name )
    {
        return new StringMimeType( GSON.toJson( this ) );
    }

    public interface Serializer
    {
        /**
         * Each top-level key of a JSON object mapped to an element, an ElementList for an array,
         * or else the plain value; absent when the text is no JSON object.
         */
        Optional<Map<String, Object>> mapFromString( StringMimeType text );

        /**
         * Absent when the text is no element of that class.
         */
        <T extends Element> Optional<T> elementFromString( StringMimeType text, Class<T> type );

        class Default implements Serializer
        {
            @Override
            public Optional<Map<String, Object>> mapFromString( final StringMimeType text )
            {
                final JsonElement json = parse( text );

                if ( json == null || !json.isJsonObject() )
                {
                    return Optional.absent();
                }

                final Map<String, Object> map = Maps.newLinkedHashMap();

                for ( final Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet() )
                {
                    map.put( entry.getKey(), fromJson( entry.getKey(), entry.getValue() ) );
                }

                return Optional.of( map );
            }

            @Override
            public <T extends Element> Optional<T> elementFromString( final StringMimeType text, final Class<T> type )
            {
                final JsonElement json = parse( text );
                final Object value = json == null ? null : fromJson( "", json );
                return type.isInstance( value ) ? Optional.of( type.cast( value ) ) : Optional.<T>absent();
            }

            private static JsonElement parse( final StringMimeType text )
            {
                try
                {
                    return JsonParser.parseString( text.toString() );
                }
                catch ( final JsonParseException exception )
                {
                    return null;
                }
            }

            private static Object fromJson( final String name, final JsonElement json )
            {
                if ( json.isJsonArray() )
                {
                    // Only the elements of an array are kept.
                    final ElementList<Element> list = new ElementList<>( name, ElementList.MODE.MULTI );

                    for ( final JsonElement item : json.getAsJsonArray() )
                    {
                        final Object value = fromJson( name, item );

                        if ( value instanceof Element )
                        {
                            list.add( (Element) value );
                        }
                    }

                    return list;
                }

                if ( json.isJsonObject() && json.getAsJsonObject().has( "type" ) )
                {
                    try
                    {
                        return GSON.fromJson( json, Class.forName( ELEMENTS + json.getAsJsonObject().get( "type" ).getAsString() ) );
                    }
                    catch ( final ClassNotFoundException exception )
                    {
                        // No element of that type: the plain value below.
                    }
                }

                return GSON.fromJson( json, Object.class );
            }
        }
    }

    public static final class Factory
    {
        private Factory() { }

        public static Optional<Element> from( final StringMimeType text )
        {
            return new Serializer.Default().elementFromString( text, Element.class );
        }
    }
}
