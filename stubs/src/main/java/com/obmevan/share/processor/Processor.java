// Stand-in for the maker's processing framework, which can't be had: only the members that the clipper plug-in calls.
package com.obmevan.share.processor;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.List;

/**
 * A processor of the pipeline. The pipeline fills the fields marked with {@link Inject}, calls
 * {@link #onRegister}, and sends each event to the methods marked with {@link Subscribe} for it.
 */
public interface Processor
{
    StringMimeType getOutput( Element.TYPE type );

    void onRegister( File workingDir, Clock systemClock, Collection<Processor> parents );

    STATE getState();

    STATUS getStatus();

    enum TYPE
    {
        ADAPT, WRITE
    }

    /**
     * The lifecycle state, in order, and the progress of the work from 0 to 1.
     */
    final class STATE
    {
        public enum TYPE
        {
            RUNNING, PAUSED, STOPPING, TERMINATED
        }

        private volatile TYPE   _type;
        private volatile double _progress;

        /**
         * Whether the state has reached the level; false before the first state is set.
         */
        public boolean isAtLevel( final TYPE level )
        {
            return _type != null && _type.compareTo( level ) >= 0;
        }

        public TYPE getType() { return _type; }

        public double getProgress() { return _progress; }

        public void setProgress( final double progress ) { _progress = progress; }
    }

    final class STATUS
    {
        public enum TYPE
        {
            SUCCEEDED, FAILED, PARTIALLY_SUCCEEDED
        }

        private volatile TYPE      _type;
        private volatile Exception _exception;

        public TYPE getType() { return _type; }

        public Exception getException() { return _exception; }

        public void setException( final Exception exception ) { _exception = exception; }
    }

    /**
     * Marks the fields that the pipeline fills.
     */
    interface Inject
    {
        @Retention( RetentionPolicy.RUNTIME ) @interface WorkingDirectory { }

        @Retention( RetentionPolicy.RUNTIME ) @interface Logger { }

        @Retention( RetentionPolicy.RUNTIME ) @interface Clock { }

        @Retention( RetentionPolicy.RUNTIME ) @interface Dispatcher { }

        @Retention( RetentionPolicy.RUNTIME ) @interface ExceptionHandler { }

        @Retention( RetentionPolicy.RUNTIME ) @interface ParentProcessors { }

        @Retention( RetentionPolicy.RUNTIME ) @interface ThreadFactory { }

        @Retention( RetentionPolicy.RUNTIME ) @interface Output { }
    }

    /**
     * Marks a method that the pipeline calls for an event, with the event's body type.
     */
    @Retention( RetentionPolicy.RUNTIME )
    @interface Subscribe
    {
        String event();

        Class<?> type() default Object.class;
    }

    interface Factory
    {
        boolean verify( StringMimeType configuration );

        Processor make( StringMimeType configuration, String... args );

        List<Element.TYPE> getInputInterests();

        List<Element.TYPE> getOutputInterests();

        ListenableFuture<StringMimeType> getOptions( StringMimeType... parentOutputs );

        abstract class Default implements Factory
        {
            private final String         _name;
            private final Processor.TYPE _type;

            protected Default( final String name, final Processor.TYPE type )
            {
                _name = name;
                _type = type;
            }
        }

        interface Inject
        {
            @Retention( RetentionPolicy.RUNTIME ) @interface Settings { }
        }

        /**
         * Marks a method that the pipeline offers as a service of the processor.
         */
        @Retention( RetentionPolicy.RUNTIME )
        @interface Service { }

        enum Option
        {
            INVALID;

            /**
             * A processor that has failed from the start, for a configuration that can't be used.
             */
            public Processor make( final StringMimeType configuration )
            {
                final Processor.Default<Object, Object> processor = new Processor.Default<Object, Object>( name(), TYPE.ADAPT )
                {
                    @Override
                    public StringMimeType getOutput( final Element.TYPE type )
                    {
                        return null;
                    }
                };
                processor.setStatus( STATUS.TYPE.FAILED );
                processor.getStatus().setException( new IllegalArgumentException( "Invalid configuration [" + configuration + "]" ) );
                return processor;
            }
        }
    }

    abstract class Default<I, O> implements Processor
    {
        private final String         _name;
        private final TYPE           _type;
        private final STATE          _state  = new STATE();
        private final STATUS         _status = new STATUS();
        private       File           _workingDir;

        protected Default( final String name, final TYPE type )
        {
            _name = name;
            _type = type;
        }

        @Override
        public STATE getState() { return _state; }

        @Override
        public STATUS getStatus() { return _status; }

        protected void setState( final STATE.TYPE type ) { _state._type = type; }

        protected void setStatus( final STATUS.TYPE type ) { _status._type = type; }

        public Optional<File> getWorkingDir() { return Optional.fromNullable( _workingDir ); }

        @Override
        public void onRegister( final File workingDir, final Clock systemClock, final Collection<Processor> parents )
        {
            _workingDir = workingDir;
        }
    }
}
