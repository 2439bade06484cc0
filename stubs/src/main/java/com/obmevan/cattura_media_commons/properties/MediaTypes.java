// Stand-in for the maker's media commons, which can't be had: only the members that the clipper calls.
package com.obmevan.cattura_media_commons.properties;

public final class MediaTypes
{
    private MediaTypes() { }

    public enum Encoder
    {
        AUDIO, VIDEO
    }
}
