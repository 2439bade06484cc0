/*
 * Cuts one or more time ranges out of an input media file and joins them into one output by
 * running ffmpeg with a generated filter graph, like the sample command below. Clips are kept in a
 * set ordered by start time. trimTo probes the input with FFprobeAnalyzer to learn whether audio
 * and video exist, drops empty clips, builds trim and concat filters for each kind present, and
 * maps the last concatenation into the output. The ffmpeg run happens on a background executor,
 * and the returned future yields the output file. Stderr lines are parsed for "time=" to report
 * Progress against the summed clip length.
 */
package com.obmevan.media.encode.clipper;

import com.obmevan.share.utils.Callbacks;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.io.ProcessHelper;
import com.obmevan.share.utils.time.Time;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import lombok.Data;

import java.beans.ConstructorProperties;
import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/* 
 
    ffmpeg -y -i "$INPUT" 
        -filter_complex "[0:v]trim=start=0:end=26.628, setpts=PTS-STARTPTS [v0]; 
                         [0:v]trim=start=30.924289:end=53.757867, setpts=PTS-STARTPTS [v1];
                         [0:v]trim=start=96.128867:end=283, setpts=PTS-STARTPTS [v2];
                         [0:a]atrim=start=0:end=26.628, asetpts=PTS-STARTPTS [a0]; 
                         [0:a]atrim=start=30.924289:end=53.757867, asetpts=PTS-STARTPTS [a1];
                         [0:a]atrim=start=96.128867:end=283, asetpts=PTS-STARTPTS [a2];
                         [v0][v1]concat [s1];
                         [s1][v2]concat [s2];
                         [a0][a1]  concat=v=0:a=1 [ac1];
                         [ac1][a2] concat=v=0:a=1 [ac2]" 
        -strict -2 
        -map [s2] 
        -map [ac2] out.mkv

 */
public final class FFmpegClipper
{
    private static final Logger LOGGER = Logger.getLogger( FFmpegClipper.class.getName() );

    private static final Joiner FILTER_JOINER = Joiner.on( ';' );

    /**
     * Each trimTo call submits one task here; a cached pool starts a thread when none is idle, so
     * concurrent trims run in parallel.
     */
    private final ListeningExecutorService _executor = MoreExecutors.listeningDecorator( Executors.newCachedThreadPool() );

     private final File _input;
     /**
      * Ordered by start time, so filters are always generated in ascending start order whatever
      * order clips were added in. The comparator looks only at startSec, so two clips with the
      * same start count as equal: adding a second one is ignored, and removeClip removes whichever
      * stored clip has that start.
      */
     private final Set<Clip> _clips = Sets.newTreeSet( new Comparator<Clip>() {
        @Override
        public int compare( final Clip first, final Clip second )
        {
            return Double.compare( first.startSec, second.startSec );
        }
    } );

    /**
     * Read when messages are logged and when trimTo picks ffmpeg's -v value in
     * getFFMpegLoggingLevel, so the level it has at trimTo time sets ffmpeg's verbosity.
     */
    private Logger _logger = LOGGER;

    public FFmpegClipper( final File input )
    {
        _input = input;
    }
    
    public FFmpegClipper setLogger( final Logger logger )
    {
        _logger = logger;
        return this;
    }
    
    /**
     * See {@link FFmpegClipper.Clip } for a definition of semantics in start, end parameters
     */
    public FFmpegClipper addClip( final double startSec, final double endSec )
    {
        // If a clip with the same startSec is already present, the set keeps the existing one and
        // this call has no effect.
        _clips.add( new Clip( startSec, endSec ) );
        return this;
    }
    
    public FFmpegClipper removeClip( final Clip clip )
    {
        _clips.remove( clip );
        return this;
    }
    
    public List<Clip> getClips()
    {
        // A snapshot in start order; later adds or removes do not show in it.
        return ImmutableList.copyOf( _clips );
    }
    
    public ListenableFuture<File> trimTo( final File outputFile )
    {
        return trimTo( outputFile, Callbacks.<Progress>noop() );
    }

    /**
     * The checks and filter building run on the caller's thread and throw straight away; only the
     * ffmpeg run itself is deferred into the returned future.
     */
    public ListenableFuture<File> trimTo( final File outputFile, final Callback<Progress> progressCallback )
    {
        if ( !_input.exists() )
        {
            throw new IllegalArgumentException( "Input file does not exist." );
        }
        
        if ( !_input.isFile() )
        {
            throw new IllegalArgumentException( "Input file is not an ordinary file." );
        }
        
        if ( outputFile.exists() && !outputFile.isFile() )
        {
            throw new IllegalArgumentException( "Output file already exists but is not an ordinary file." );
        }
        
        // An error result from the probe has no streams, so it ends in the exception below rather
        // than in an ffmpeg run.
        final FFprobeAnalyzer.Result probeResult = new FFprobeAnalyzer( _input ).probe();
        final boolean hasAudio = probeResult.hasAudio();
        final boolean hasVideo = probeResult.hasVideo();
        
        if ( !hasAudio && !hasVideo )
        {
            throw new IllegalArgumentException( "There isn't video or audio which means it's an invalid file." );
        }
        
        // Test clips validity
        final List<Clip> clips = Lists.newArrayList();
        
        for ( final Clip clip : _clips )
        {
            // Only exact equality is filtered out; a clip whose end is before its start passes
            // through.
            if ( clip.startSec == clip.endSec )
            {
                _logger.log( Level.WARNING, "Excluding clip at [{0}] sec. because it is empty (i.e. start == end)", clip.startSec );
                continue;
            }
            
            clips.add( clip );
        }

        if ( clips.isEmpty() )
        {
            throw new RuntimeException( "There are no clips therefore nothing to do." );
        }
        
        // Computed once and shared by every Progress report. Example: clips [0, 26.6) and [96, -1)
        // on a 283 s input give 26.6 + (283 - 96) = 213.6 s.
        final double totalDuration = getTotalClipTimeSeconds( clips, probeResult.getDuration() );
        final ProcessHelper clipperProcess = new ProcessHelper( "ffmpeg" );
        
        clipperProcess.arg( "-v"  ).arg( getFFMpegLoggingLevel() );
        clipperProcess.arg( "-i"  ).arg( _input.getAbsolutePath() );
        clipperProcess.arg( "-y"  );
        clipperProcess.arg( "-filter_complex" );
        
        final List<String> filters = Lists.newArrayList();
        // Holds the node whose labels name the running concatenation so far: the first clip
        // itself, then a name-only placeholder after each join.
        Clip prevClip = null;
        int i = 0;
        
        for ( final Clip clip : clips )
        {
            if ( hasVideo )
            {
                // Labels follow the clip index, so the first three clips become v0, v1 and v2, and
                // the same indices are used for audio (a0, a1, a2).
                clip.setVName( "v" + i );
                filters.add( clip.toCLIArg( false ) );
            }
            
            if ( hasAudio ) 
            {
                clip.setAName( "a" + i );
                filters.add( clip.toCLIArg( true ) );
            }
            
            // Each new clip is joined to the running result. With three video clips this adds
            // "[v0][v1] concat [v0_v1]" and then "[v0_v1][v2] concat [v0_v1_v2]", so the output
            // label grows with every clip.
            if ( prevClip != null )
            {
                // The placeholder only carries the joined labels forward; its -1 times are never
                // turned into a filter.
                final Clip concatClip = new Clip( -1L, -1L );
                
                if ( hasVideo )
                {
                    final String outNameV     = prevClip.getVName() + "_" + clip.getVName();
                    concatClip.setVName( outNameV );

                    final String concatV = "[" + prevClip.getVName() + "]" + "[" + clip.getVName() + "] " + "concat" + " [" + outNameV + "]";
                    filters.add( concatV );
                }
                
                if ( hasAudio )
                {
                    final String outNameA = prevClip.getAName() + "_" + clip.getAName();
                    concatClip.setAName( outNameA );

                    // ffmpeg's concat defaults to one video and no audio stream per segment, so
                    // audio joins must state v=0:a=1.
                    final String concatA = "[" + prevClip.getAName() + "]" + "[" + clip.getAName() + "] " + "concat=v=0:a=1" + " [" + outNameA + "]";
                    filters.add( concatA );
                }
                
                prevClip = concatClip;
            }
            else
            {
                prevClip = clip;
            }
            
            i++;
        }
        
        // All trim, atrim and concat filters go into one -filter_complex argument, separated by
        // semicolons in the order they were added.
        clipperProcess.arg( FILTER_JOINER.join( filters ) );
        
         // Permit experimental codecs
        if ( hasAudio )
        {
            clipperProcess.arg( "-strict" ).arg( "-2" );
        }
        
        if ( hasVideo )
        {
            // With a single clip, prevClip is that clip, so its own [v0] and [a0] are mapped;
            // otherwise the last placeholder's labels are mapped.
            clipperProcess.arg( "-map" ).arg( "[" + prevClip.getVName() + "]" );
        }
        
        if ( hasAudio )
        {
            clipperProcess.arg( "-map" ).arg( "[" + prevClip.getAName() + "]" );
        }
        
        final Callback<String> inputCallback = new Callback<String>() {
            @Override
            public void on( final String value, final Object... options )
            {
                _logger.log( Level.INFO, "In: {0}", value );
            }
        };
        
        final Callback<String> errCallback = new Callback<String>() {
            // Splits a progress line such as "frame=120 fps=30 time=00:00:04.00" into a
            // key-to-value map on single spaces.
            final Splitter.MapSplitter _splitter = Splitter.on( ' ' ).withKeyValueSeparator( "=" );

            @Override
            public void on( final String value, final Object... options )
            {
                final Map<String, String> parsed = parse( value );
                
                // Before ffmpeg has written any output, time is "N/A" and there is no progress yet.
                if ( parsed.containsKey( "time" ) && !parsed.get( "time" ).equals( "N/A" ) )
                {
                    final double currentDuration = getDurationSecondsFromString( parsed.get( "time" ) );
                    final Progress progress = new Progress( totalDuration, currentDuration, _input, outputFile );
                    // The ratio is current output time against totalDuration; for example, 4.0 s
                    // of 213.6 s is about 0.019.
                    progressCallback.on( progress );
                }                
                
                _logger.log( Level.INFO, "Err: {0}", value );
            }
            
            private Map<String, String> parse( String line )
            {
                try 
                {
                    line = line.trim();
                    
                    // ffmpeg pads values after "=", as in "fps= 30"; collapsing every "= " into
                    // "=" keeps each pair in one space-separated piece.
                    while( line.contains( "= " ) )
                    {
                        line = line.replace( "= ", "=" );
                    }

                    // A line that is not a clean run of key=value pairs (a plain log line, a
                    // doubled space or a repeated key) makes the splitter throw, and the line then
                    // counts as having no fields.
                    return _splitter.split( line );
                }
                catch (IllegalArgumentException exception )
                {
                    return Collections.emptyMap();
                }
            }
            
        };
        
        // The output path goes last, after the -map options that select what is written to it.
        clipperProcess.arg( outputFile.getAbsolutePath() );
        clipperProcess.onInputLine( inputCallback );
        clipperProcess.onErrorLine( errCallback );
        
        // Guarded so the joined command string is only built when FINEST is enabled.
        if ( _logger.isLoggable( Level.FINEST ) )
        {
            _logger.log( Level.FINEST, "> ffmpeg \"{0}\"", Joiner.on( "\" \"" ).join( clipperProcess.args() ) );
        }

        return _executor.submit( new Callable<File>() {
            @Override
            public File call() throws Exception
            {
                try 
                {
                    clipperProcess.run();
                    // The final report uses totalDuration for both values, so listeners see a
                    // ratio of exactly 1. It is sent once run returns, before the exit value is
                    // checked.
                    progressCallback.on( new Progress( totalDuration, totalDuration, _input, outputFile ) );
                }
                catch ( ProcessHelper.WrappedException exception )
                {
                    // An interruption caused by cancelling the future arrives wrapped. The child
                    // process is destroyed so ffmpeg does not keep running. Cancelled or failed to
                    // run, the job ends here with its cause.
                    if ( exception.getCause() instanceof InterruptedException )
                    {
                        clipperProcess.process().destroy();
                        _logger.log( Level.INFO, "Clipper job cancelled" );
                    }
                    throw exception;
                }
                
                // Reached only when run returned normally; a positive exit value makes the future
                // fail with that code.
                if ( clipperProcess.process().exitValue() > 0 )
                {
                    throw new Exception( "ffmpeg clipper process exited with error code [" + clipperProcess.process().exitValue() + "]" );
                }

                return outputFile;
            }
        } );
    }

    /**
     * Walks from the most verbose Java level downward and returns the first ffmpeg -v name the
     * logger accepts. For example, a logger at FINE fails the FINEST test and yields "verbose",
     * and one set to OFF accepts none and yields "quiet".
     */
    private String getFFMpegLoggingLevel()
    {
        if ( _logger.isLoggable( Level.FINEST ) )
        {
            return "debug";
        }
        
        if ( _logger.isLoggable( Level.FINE ) )
        {
            return "verbose";
        }

        if ( _logger.isLoggable( Level.INFO ) )
        {
            return "info";
        }

        if ( _logger.isLoggable( Level.WARNING ) )
        {
            return "warning";
        }

        if ( _logger.isLoggable( Level.SEVERE ) )
        {
            return "error";
        }
                
        return "quiet";
    }
    
    private static double getTotalClipTimeSeconds( final Iterable<Clip> clips, final Time.VO.Duration inputDuration )
    {
        double duration = 0.0;
        
        for ( final Clip clip : clips )
        {
            // A clip with an end of -1 runs to the end of the input.
            duration += clip.endSec == -1 ? inputDuration.toMillis() / 1000.0 - clip.startSec : clip.getDurationSeconds();
        }
        
        return duration;
    }
    
    /**
     * 
     * @param string String in form H:m:s (convertible to double values).
     */
    private static double getDurationSecondsFromString( final String string )
    {
        // Expects hours, minutes and seconds; fewer than three pieces makes get throw
        // IndexOutOfBoundsException, which is not converted below. Example: "00:01:30.50" gives
        // 30.5 + 60 + 0 = 90.5 s.
        final List<String> pieces = Splitter.on( ':' ).splitToList( string );
        
        try 
        {
            double hours    = Double.parseDouble( pieces.get( 0 ) );
            double minutes  = Double.parseDouble( pieces.get( 1 ) );
            double seconds  = Double.parseDouble( pieces.get( 2 ) );
            double duration = seconds;
            
            duration += minutes * 60.0;
            duration += hours   * 3600.0;

            return duration;
        }
        catch ( final NumberFormatException nfe )
        {
            throw new IllegalArgumentException( "Could not parse [" + string + "] into a duration value" );
        }
    }
    
    /**
     * <p> Represents a clip as [start, end) values in seconds.</p>
     * <p> An end of -1 means the clip runs to the end of the input.</p>
     */
    public static final class Clip
    {
        public final double startSec;
        public final double endSec;
        
        /**
         * Filter-graph labels assigned by trimTo. They stay null until set and are overwritten on
         * each trimTo call, because the list it builds holds the same Clip objects as the set.
         */
        String _aName;
        String _vName;

        public Clip( double startSec, double endSec )
        {
            this.startSec = startSec;
            this.endSec = endSec;
        }
        
        String getAName()
        {
            return _aName;
        }
        
        Clip setAName( final String name )
        {
            _aName = name;
            return this;
        }

        String getVName()
        {
            return _vName;
        }

        Clip setVName( final String name )
        {
            _vName = name;
            return this;
        }
        
        /**
         * Builds one trim chain for the audio or video stream of input 0. Example: a video clip
         * [30.5, 53.0) labelled v1 gives "[0:v] trim=start=30.5:end=53.0, setpts=PTS-STARTPTS
         * [v1]"; the audio form uses atrim and asetpts.
         */
        String toCLIArg( final boolean isAudio )
        {
            // A clip starting at 0 gets no timestamp reset, and an open end of -1 writes only the
            // start= option so the trim runs to the end of the stream.
            final boolean isAtStart = startSec == 0;
            final boolean isAtEnd   = startSec != -1L && endSec == -1L;
            final String aPrefix    = isAudio ? "a" : "";
            
            final String trim = aPrefix + "trim=" + "start=" + (startSec) + ":" + (isAtEnd ? "" : "end=" + endSec);
            final String setPTS = isAtStart ? "" : ", " + aPrefix + "setpts=PTS-STARTPTS";
            
            return "[0:"           + ( isAudio ? "a" : "v") + "] " + 
                   trim + setPTS + " [" + 
                   ( isAudio ? _aName : _vName ) + "]";
        }

        /**
         * Plain end minus start; the open end of -1 is resolved in getTotalClipTimeSeconds, not
         * here.
         */
        public double getDurationSeconds()
        {
            return endSec - startSec;
        }
    }
    
    @Data
    public static class Progress
    {
        private final double _totalDuration, _currentDuration;
        private final File   _inFile, _outFile;

        public double getProgress()
        {
            // Fraction of the clipped length written so far, rising toward 1; for example, 4.0 s
            // of 213.6 s gives about 0.019.
            return _currentDuration / _totalDuration;
        }
        
        @ConstructorProperties({"totalDuration", "currentDuration", "inFile", "outFile"})
        public Progress( double totalDuration, double currentDuration, File inFile, File outFile )
        {
            _totalDuration   = totalDuration;
            _currentDuration = currentDuration;
            _inFile          = inFile;
            _outFile         = outFile;
        }
    }
}
