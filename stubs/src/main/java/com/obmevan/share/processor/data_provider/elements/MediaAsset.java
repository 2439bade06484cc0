// Stand-in for the maker's processing framework, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.processor.data_provider.elements;

import java.io.File;

/**
 * An asset of audio or video, with its duration in milliseconds once it is known.
 */
public class MediaAsset extends Asset
{
    private Boolean _video, _audio;
    private String  _mediaType;
    private Long    _duration;

    public MediaAsset() { }

    public MediaAsset( final String mimeType, final File file )
    {
        _mimeType = mimeType;
        _file = file.getPath();
    }

    public Boolean getVideo() { return _video; }

    public void setVideo( final Boolean video ) { _video = video; }

    public Boolean getAudio() { return _audio; }

    public void setAudio( final Boolean audio ) { _audio = audio; }

    public String getMediaType() { return _mediaType; }

    public void setMediaType( final String mediaType ) { _mediaType = mediaType; }

    public void setDuration( final Timestamp duration )
    {
        _duration = duration.getTimestamp().toMillis();
    }
}
