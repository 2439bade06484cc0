/*
 * Checks FFmpegClipper. Clips given in seconds are cut from one input and joined into one output
 * whose length is the sum of the clips, and progress is reported through a callback. Audio-only
 * input and an open end of -1 both work. Bad inputs and an empty clip throw from trimTo itself,
 * not through the future. The clip list stays ordered by start, with at most one clip per start.
 * makeMedia builds the inputs with ffmpeg, and FFprobeAnalyzer checks the results.
 */
package com.obmevan.media.encode.clipper;

import com.obmevan.share.utils.io.ProcessHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class FFmpegClipperTest
{
    @TempDir
    File _dir;

    /**
     * Makes a media file with ffmpeg from lavfi sources such as "testsrc=duration=4".
     */
    static File makeMedia( final File dir, final String name, final String... sources )
    {
        final ProcessHelper ffmpeg = new ProcessHelper( "ffmpeg" ).arg( "-v" ).arg( "error" );
        for ( final String source : sources )
        {
            // Each source becomes its own lavfi input. ffmpeg picks the container, and the codecs
            // with it, from the output name's extension.
            ffmpeg.arg( "-f" ).arg( "lavfi" ).arg( "-i" ).arg( source );
        }
        final File file = new File( dir, name );
        ffmpeg.arg( file.getPath() ).run();
        return file;
    }

    static File makeVideo( final File dir )
    {
        // A 4-second 160x120 video at 25 frames per second, with a 4-second tone.
        return makeMedia( dir, "in.mp4", "testsrc=duration=4:size=160x120:rate=25", "sine=duration=4" );
    }

    @Test
    void trimsClipsIntoOneFileAndReportsProgress() throws Exception
    {
        final File output = new File( _dir, "out.mp4" );
        final AtomicReference<FFmpegClipper.Progress> last = new AtomicReference<>();

        // The clips are added out of order. 2.0 to 3.5 is 1.5 s, and 0.5 to 1.5 is 1.0 s, which
        // together make 2500 ms.
        final File result = new FFmpegClipper( makeVideo( _dir ) ).addClip( 2.0, 3.5 ).addClip( 0.5, 1.5 )
                .trimTo( output, ( progress, options ) -> last.set( progress ) ).get( 60, TimeUnit.SECONDS );

        final FFprobeAnalyzer.Result probed = new FFprobeAnalyzer( result ).probe();
        assertTrue( probed.hasVideo() && probed.hasAudio() );
        assertEquals( 2500, probed.getDuration().toMillis(), 100 );
        // The last progress report is exactly 1.0.
        assertEquals( 1.0, last.get().getProgress() );
    }

    @Test
    void singleClipOfAudioOnlyInput() throws Exception
    {
        final File input = makeMedia( _dir, "in.m4a", "sine=duration=3" );

        // The overload without a callback.
        final File result = new FFmpegClipper( input ).addClip( 1.0, 2.0 ).trimTo( new File( _dir, "out.m4a" ) ).get( 60, TimeUnit.SECONDS );

        final FFprobeAnalyzer.Result probed = new FFprobeAnalyzer( result ).probe();
        assertTrue( probed.hasAudio() );
        assertFalse( probed.hasVideo() );
        assertEquals( 1000, probed.getDuration().toMillis(), 100 );

        // An end of -1 runs to the end of the input, which sets the progress total.
        final AtomicReference<FFmpegClipper.Progress> last = new AtomicReference<>();
        // An end of -1 on a 3-second input starting at 1.0 gives a total of 2.0 s.
        new FFmpegClipper( input ).addClip( 1.0, -1 ).trimTo( new File( _dir, "rest.m4a" ), ( progress, options ) -> last.set( progress ) ).get( 60, TimeUnit.SECONDS );
        assertEquals( 2.0, last.get().getTotalDuration(), 0.1 );
    }

    @Test
    void earlyErrorsThrowOnTheCallersThread() throws Exception
    {
        final File video = makeVideo( _dir );
        final File text = Files.writeString( _dir.toPath().resolve( "notes.mp4" ), "no media here" ).toFile();
        final File output = new File( _dir, "out.mp4" );

        // trimTo is called directly, not through get(), so each of these errors is thrown on the
        // calling thread.
        assertThrows( IllegalArgumentException.class, () -> new FFmpegClipper( new File( _dir, "missing.mp4" ) ).addClip( 0, 1 ).trimTo( output ) );
        // The output is a directory.
        assertThrows( IllegalArgumentException.class, () -> new FFmpegClipper( video ).addClip( 0, 1 ).trimTo( _dir ) );
        // The content is text even though the name ends in ".mp4".
        assertThrows( IllegalArgumentException.class, () -> new FFmpegClipper( text ).addClip( 0, 1 ).trimTo( output ) );
        // A clip whose start equals its end has no length.
        assertThrows( RuntimeException.class, () -> new FFmpegClipper( video ).addClip( 1, 1 ).trimTo( output ) );
    }

    @Test
    void clipsAreKeptInStartOrderOncePerStart()
    {
        // The input is never read, so list operations work without a real file. After sorting by
        // start, (1,5) is dropped because (1,2) already holds start 1, which leaves (1,2), (2,3)
        // and (3,4).
        final FFmpegClipper clipper = new FFmpegClipper( new File( "in.mp4" ) ).addClip( 3, 4 ).addClip( 1, 2 ).addClip( 1, 5 ).addClip( 2, 3 );

        // Removal matches by start alone: (2,9) removes (2,3).
        clipper.removeClip( new FFmpegClipper.Clip( 2, 9 ) );

        final List<FFmpegClipper.Clip> clips = clipper.getClips();
        assertEquals( 2, clips.size() );
        assertEquals( 1, clips.get( 0 ).startSec );
        assertEquals( 2, clips.get( 0 ).endSec );
        assertEquals( 3, clips.get( 1 ).startSec );
    }
}
