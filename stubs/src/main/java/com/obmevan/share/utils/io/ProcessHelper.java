// Stand-in for the maker's shared utilities, which can't be had: only the members that the clipper calls.
package com.obmevan.share.utils.io;

import com.obmevan.share.utils.Callbacks;
import com.obmevan.share.utils.interfaces.Callback;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs an external program and hands each line of its stdout and stderr to a callback. A line ends
 * at "\n", "\r" or "\r\n".
 */
public class ProcessHelper
{
    private static final Logger LOGGER = Logger.getLogger( ProcessHelper.class.getName() );

    private final String             _command;
    private final List<String>       _args          = Lists.newArrayList();
    private       Callback<String>   _inputCallback = Callbacks.noop();
    private       Callback<String>   _errorCallback = Callbacks.noop();
    private       Process            _process;

    public ProcessHelper( final String command )
    {
        _command = command;
    }

    public ProcessHelper arg( final String arg )
    {
        _args.add( arg );
        return this;
    }

    public List<String> args()
    {
        return ImmutableList.copyOf( _args );
    }

    public ProcessHelper onInputLine( final Callback<String> callback )
    {
        _inputCallback = callback;
        return this;
    }

    public ProcessHelper onErrorLine( final Callback<String> callback )
    {
        _errorCallback = callback;
        return this;
    }

    /**
     * A copy with the same arguments and callbacks, and these arguments appended.
     */
    public ProcessHelper clone( final String... moreArgs )
    {
        final ProcessHelper copy = new ProcessHelper( _command ).onInputLine( _inputCallback ).onErrorLine( _errorCallback );
        copy._args.addAll( _args );
        copy._args.addAll( ImmutableList.copyOf( moreArgs ) );
        return copy;
    }

    public Process process()
    {
        return _process;
    }

    public void run()
    {
        call();
    }

    /**
     * Runs the program to its end and returns its whole stdout, whatever the exit code.
     */
    public String call()
    {
        try
        {
            _process = new ProcessBuilder( ImmutableList.<String>builder().add( _command ).addAll( _args ).build() ).start();
            final StringBuilder output = new StringBuilder();
            final Thread inputReader = readLines( _process.getInputStream(), ( line, options ) -> {
                output.append( line ).append( '\n' );
                _inputCallback.on( line );
            } );
            final Thread errorReader = readLines( _process.getErrorStream(), _errorCallback );
            _process.waitFor();
            inputReader.join();
            errorReader.join();
            return output.toString();
        }
        catch ( final IOException | InterruptedException exception )
        {
            throw new WrappedException( exception );
        }
    }

    private static Thread readLines( final InputStream stream, final Callback<String> callback )
    {
        final Thread reader = new Thread( () -> {
            try ( Reader in = new InputStreamReader( stream, StandardCharsets.UTF_8 ) )
            {
                final StringBuilder line = new StringBuilder();
                boolean afterCR = false;
                int c;

                while ( ( c = in.read() ) != -1 )
                {
                    if ( c == '\n' && afterCR )
                    {
                        afterCR = false;
                        continue;
                    }

                    afterCR = c == '\r';

                    if ( afterCR || c == '\n' )
                    {
                        deliver( callback, line.toString() );
                        line.setLength( 0 );
                    }
                    else
                    {
                        line.append( (char) c );
                    }
                }

                if ( line.length() > 0 )
                {
                    deliver( callback, line.toString() );
                }
            }
            catch ( final IOException exception )
            {
                LOGGER.log( Level.FINE, "Stopped reading a process stream", exception );
            }
        } );
        reader.setDaemon( true );
        reader.start();
        return reader;
    }

    private static void deliver( final Callback<String> callback, final String line )
    {
        try
        {
            callback.on( line );
        }
        catch ( final RuntimeException exception )
        {
            LOGGER.log( Level.WARNING, "Callback failed on line [" + line + "]", exception );
        }
    }

    /**
     * Unchecked wrapper of an IOException or InterruptedException.
     */
    public static class WrappedException extends RuntimeException
    {
        public WrappedException( final Exception cause )
        {
            super( cause );
        }
    }
}
