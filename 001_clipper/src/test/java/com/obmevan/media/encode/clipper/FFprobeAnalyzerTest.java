package com.obmevan.media.encode.clipper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class FFprobeAnalyzerTest
{
    @TempDir
    File _dir;

    @Test
    void probesStreamsResolutionAndDuration()
    {
        final FFprobeAnalyzer.Result result = new FFprobeAnalyzer( FFmpegClipperTest.makeVideo( _dir ) ).probe();

        assertTrue( result.hasVideo() );
        assertTrue( result.hasAudio() );
        assertEquals( 160, result.getResolution().width );
        assertEquals( 120, result.getResolution().height );
        assertEquals( 4000, result.getDuration().toMillis(), 100 );
        assertFalse( result.getError().isPresent() );
    }

    @Test
    void fileThatIsNoMediaGivesAKnownError() throws Exception
    {
        final File text = Files.writeString( _dir.toPath().resolve( "notes.txt" ), "no media here" ).toFile();
        final File mp4 = Files.writeString( _dir.toPath().resolve( "notes.mp4" ), "no media here" ).toFile();

        final FFprobeAnalyzer.Result result = new FFprobeAnalyzer( text ).probe();

        assertEquals( FFprobeAnalyzer.Errors.INVALID_DATA, result.getError().get() );
        assertFalse( result.hasVideo() || result.hasAudio() );
        // The mp4 demuxer reports both errors; the missing moov atom wins.
        assertEquals( FFprobeAnalyzer.Errors.NO_MOOV_ATOM, new FFprobeAnalyzer( mp4 ).probe().getError().get() );
    }
}
