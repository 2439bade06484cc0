/*
 * Checks FFprobeAnalyzer.probe on files made with ffmpeg. It covers the stream kinds, resolution
 * and duration of a video with audio, and the length of a Matroska file that has audio and
 * subtitles but no video. It also covers the error reported for files that contain plain text.
 */
package com.obmevan.media.encode.clipper;

import com.obmevan.share.utils.io.ProcessHelper;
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
        // The 4-second 160x120 input with a tone, from FFmpegClipperTest.
        final FFprobeAnalyzer.Result result = new FFprobeAnalyzer( FFmpegClipperTest.makeVideo( _dir ) ).probe();

        assertTrue( result.hasVideo() );
        assertTrue( result.hasAudio() );
        assertEquals( 160, result.getResolution().width );
        assertEquals( 120, result.getResolution().height );
        assertEquals( 4000, result.getDuration().toMillis(), 100 );
        // A good file leaves the error absent.
        assertFalse( result.getError().isPresent() );
    }

    @Test
    void matroskaAudioWithSubtitlesHasNoVideo() throws Exception
    {
        // Matroska gives no per-stream duration ("N/A"), and a subtitle stream is no video.
        final File subtitles = Files.writeString( _dir.toPath().resolve( "in.srt" ), "1\n00:00:00,000 --> 00:00:01,000\nHello\n" ).toFile();
        final File mkv = new File( _dir, "in.mkv" );
        // A 3-second tone and an SRT file are muxed into one Matroska file, giving an audio stream
        // and a subtitle stream.
        new ProcessHelper( "ffmpeg" ).arg( "-v" ).arg( "error" ).arg( "-f" ).arg( "lavfi" ).arg( "-i" ).arg( "sine=duration=3" )
                .arg( "-i" ).arg( subtitles.getPath() ).arg( mkv.getPath() ).run();

        final FFprobeAnalyzer.Result result = new FFprobeAnalyzer( mkv ).probe();

        assertTrue( result.hasAudio() );
        assertFalse( result.hasVideo() );
        // The length still comes out at 3 s.
        assertEquals( 3000, result.getDuration().toMillis(), 100 );
    }

    @Test
    void fileThatIsNoMediaGivesAKnownError() throws Exception
    {
        final File text = Files.writeString( _dir.toPath().resolve( "notes.txt" ), "no media here" ).toFile();
        // The same text is saved under two names, so the extension alone decides which error is
        // reported.
        final File mp4 = Files.writeString( _dir.toPath().resolve( "notes.mp4" ), "no media here" ).toFile();

        final FFprobeAnalyzer.Result result = new FFprobeAnalyzer( text ).probe();

        assertEquals( FFprobeAnalyzer.Errors.INVALID_DATA, result.getError().get() );
        // A file with an error shows no streams at all.
        assertFalse( result.hasVideo() || result.hasAudio() );
        // The mp4 demuxer reports both errors; the missing moov atom wins.
        assertEquals( FFprobeAnalyzer.Errors.NO_MOOV_ATOM, new FFprobeAnalyzer( mp4 ).probe().getError().get() );
    }
}
