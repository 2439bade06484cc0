/*
 * Runs ffprobe with -show_format and -show_streams on one file and turns its key=value text into a
 * Result. probe collects ffprobe's stderr separately and, when it contains one of the known
 * messages in Errors, returns a Result holding only that message instead of the parsed data.
 * Result.parse walks the output line by line: a [STREAM] line opens a new Stream that takes the
 * codec fields that follow, TAG: keys go into one shared metadata map, and pix_fmt, width, height
 * and duration are kept once for the whole file. hasAudio and hasVideo answer from the stream
 * list, which FFmpegClipper uses to decide which filters to build.
 */
package com.obmevan.media.encode.clipper;

import com.obmevan.cattura_media_commons.properties.MediaTypes;
import com.obmevan.share.utils.Callbacks;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.io.ProcessHelper;
import com.obmevan.share.utils.time.Time;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import lombok.Data;

import java.awt.Dimension;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class FFprobeAnalyzer
{
    private static final Logger LOGGER = Logger.getLogger( FFprobeAnalyzer.class.getName() );

    /**
     * Shared command template; probe builds its per-file command from it with the file's absolute
     * path and attaches its own error-line callback.
     */
    private static final ProcessHelper FFPROBE = new ProcessHelper( "ffprobe" )
                                                        .arg( "-show_format" )
                                                        .arg( "-show_streams" )
                                                        .onErrorLine( new Callback.Option<String>() );
    
    /**
     * Substrings looked for in ffprobe's stderr; a match replaces the parsed result with an error
     * result.
     */
    public static class Errors
    {
        public static final String NO_MOOV_ATOM = "moov atom not found";
        public static final String INVALID_DATA = "Invalid data found when processing input";
        
        private Errors() { }
    }
    
    private final File _file;
    
    public FFprobeAnalyzer( final File file )
    {
        _file = file;
    }

    public Result probe()
    {
        try 
        {
            final StringBuilder error = new StringBuilder();
            // The output is parsed before stderr is inspected, so a parse failure raises even when
            // an error message would have matched.
            final Result result = Result.fromOutput( FFPROBE.clone( _file.getAbsolutePath() )
                                                            .onErrorLine( new Callbacks.AppendTo( error ) )
                                                            .call() );
            // NO_MOOV_ATOM is checked first, so it wins if both messages appear. An error result
            // has no streams, no metadata and a null duration.
            if ( error.toString().contains( Errors.NO_MOOV_ATOM ) )
            {
                return Result.withError( Errors.NO_MOOV_ATOM );
            }
            
            if ( error.toString().contains( Errors.INVALID_DATA ) )
            {
                return Result.withError( Errors.INVALID_DATA );
            }

            return result;
        }
        catch ( final Exception exception )
        {
            // Any failure here, whether from running ffprobe or from parsing numbers in its
            // output, surfaces as this one unchecked exception with the original as its cause.
            throw new RuntimeException( "Failed to call ffprobe", exception );
        }
    }
    
    public static class Result 
    {
        private Time.VO.Duration          _duration;
        /**
         * LinkedHashMap keeps tags in the order ffprobe printed them. Stream and format tags share
         * this map, so a key repeated in a later section overwrites the earlier value.
         */
        private Map<String, String>       _metadata     = Maps.newLinkedHashMap();
        private float                     _fps;
        private Dimension                 _resolution   = new Dimension();
        private int                       _bitrate;
        private MediaTypes.Encoder        _mediaType;
        private String                    _pictureFormat;
        private List<Stream>              _streams      = Lists.newArrayList();
        private String                    _error;
        
        private Result() { }
        
        private Result( final String output )
        {
            parse( output );
        }
        
        public Time.VO.Duration getDuration() { return _duration; }
        
        /**
         * An immutable copy in the same order, so callers cannot alter the parsed tags.
         */
        public Map<String, String> getMetadata() { return ImmutableMap.copyOf( _metadata ); }
        
        /**
         * A fresh Dimension on each call, since Dimension's fields are public and mutable.
         */
        public Dimension getResolution() { return new Dimension( _resolution.width, _resolution.height ); }
        
        public Optional<String> getError() { return Optional.fromNullable( _error ); }
        
        /**
         * True if any stream reported codec_type video; false for an error result, whose stream
         * list is empty.
         */
        public boolean hasVideo()
        {
            for ( final Stream stream : _streams )
            {
                if ( stream.getMediaType() == MediaTypes.Encoder.VIDEO )
                {
                    return true;
                }
            }
            
            return false;
        }
        
        public boolean hasAudio()
        {
            for ( final Stream stream : _streams )
            {
                if ( stream.getMediaType() == MediaTypes.Encoder.AUDIO )
                {
                    return true;
                }
            }
            
            return false;
        }
        
        public static Result fromOutput( final String output )
        {
            return new Result( output );
        }
        
        public static Result withError( final String error )
        {
            final Result result = new Result();
            result._error = error;
            return result;
        }
        
        private void parse( final String output )
        {
            // Lines are split on "\n" only; values are trimmed afterwards, which also drops a
            // trailing "\r".
            final List<String> lines = Arrays.asList( output.split( "\n" ) );
            Stream streamBuilder = null;
            
            for ( final String line : lines )
            {
                // Only this header starts a new Stream. Closing tags and [FORMAT] are skipped
                // below without ending the current stream, and codec keys before the first
                // [STREAM] are ignored because streamBuilder is still null.
                if ( line.trim().equalsIgnoreCase( "[stream]" ) )
                {
                    streamBuilder = new Stream();
                    _streams.add( streamBuilder );
                    continue;
                }
                
                if ( line.startsWith( "[" ) || !line.contains( "=" ) )
                {
                    continue;
                }
                
                // The limit of 2 keeps any further "=" inside the value; for example,
                // "TAG:title=a=b" gives the key "TAG:title" and the value "a=b".
                final String[] pieces = line.split( "=", 2 );
                final String   key    = pieces[ 0 ];
                final String   value  = pieces[ 1 ].trim();
                
                if ( key.startsWith( "TAG:" ) )
                {
                    // "TAG:encoder=x" is stored under the key "encoder".
                    _metadata.put( key.substring( "TAG:".length() ), value );
                    continue;
                }
                
                if ( key.equalsIgnoreCase( "codec_name" ) && streamBuilder != null )
                {
                    streamBuilder.setCodecName( value );
                    continue;
                }
                
                if ( key.equalsIgnoreCase( "codec_long_name" ) && streamBuilder != null )
                {
                    streamBuilder.setCodecLongName( value );
                    continue; 
                }
                
                if ( key.equalsIgnoreCase( "codec_type" ) && streamBuilder != null )
                {
                    // A codec_type other than audio or video, such as subtitle or data, has no media type.
                    streamBuilder.setMediaType( value.equalsIgnoreCase( "audio" ) ? MediaTypes.Encoder.AUDIO
                                              : value.equalsIgnoreCase( "video" ) ? MediaTypes.Encoder.VIDEO : null );
                    continue;
                }
                
                if ( key.equalsIgnoreCase( "codec_tag" ) && streamBuilder != null )
                {
                    streamBuilder.setCodecTag( value );
                    continue;
                }
                
                if ( key.equalsIgnoreCase( "codec_tag_string" ) && streamBuilder != null )
                {
                    streamBuilder.setCodecTagString( value );
                    continue;
                }
                
                // pix_fmt, width, height and duration are not kept per stream. The last value read
                // wins, whichever section it came from, and a value that is "N/A" is skipped.
                if ( value.equals( "N/A" ) )
                {
                    continue;
                }
                
                if ( key.equalsIgnoreCase( "pix_fmt" ) )
                {
                    _pictureFormat = value;
                    continue;
                }
                
                if ( key.equalsIgnoreCase( "width" ) )
                {
                    // A width or height that is not an integer throws NumberFormatException, which
                    // probe wraps.
                    _resolution.width = Integer.parseInt( value );
                    continue;
                }
                
                if ( key.equalsIgnoreCase( "height" ) )
                {
                    _resolution.height = Integer.parseInt( value );
                    continue;
                }
                
                if ( key.equalsIgnoreCase( "duration" ) )
                {
                    final double duration = Double.parseDouble( value );
                    // Seconds are converted to whole milliseconds by truncation: "283.4567"
                    // becomes 283456 ms.
                    _duration = Time.VO.Duration.of( (long ) ( duration * 1000 ), TimeUnit.MILLISECONDS );
                    continue;
                }
            }
        }
        
        @Data
        public class Stream
        {
            private       MediaTypes.Encoder _mediaType;
            private       int    _index;
            private       String _codecName, _codecLongName, _codecTag, _codecTagString;
            private       int    _nbFrames;
            private       String _timeBase;

            Stream()
            {
            }
            
            void setMediaType( MediaTypes.Encoder _mediaType )
            {
                this._mediaType = _mediaType;
            }

            void setIndex( int _index )
            {
                this._index = _index;
            }

            void setCodecName( String _codecName )
            {
                this._codecName = _codecName;
            }

            void setCodecLongName( String _codecLongName )
            {
                this._codecLongName = _codecLongName;
            }

            void setCodecTag( String _codecTag )
            {
                this._codecTag = _codecTag;
            }

            void setCodecTagString( String _codecTagString )
            {
                this._codecTagString = _codecTagString;
            }

            void setNbFrames( int _nbFrames )
            {
                this._nbFrames = _nbFrames;
            }

            void setTimeBase( String _timeBase )
            {
                this._timeBase = _timeBase;
            }

        }
    }
}
