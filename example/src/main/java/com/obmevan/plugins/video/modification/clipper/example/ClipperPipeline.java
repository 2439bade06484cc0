/*
 * Runs the clipper plug-in from the command line. It reads the configuration file, makes a
 * processor, registers the working directory, and injects a logger plus a Dispatcher and Output
 * that print what they get. It then invokes the processor's subscribed methods for "start", for
 * one "OUTPUT" per source argument, and for "stop". Finally it prints the state, status and
 * progress. It exits with 2 for too few arguments, 1 for a configuration that failed, and 0
 * otherwise.
 */
package com.obmevan.plugins.video.modification.clipper.example;

import com.obmevan.plugins.video.modification.clipper.MediaClipperPlugin;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.messages.OutputMessage;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.logging.Logger;

/**
 * Does the pipeline's part, and no more, so that the clipper plug-in runs from the command line:
 * <config.json> <working dir> <source ID>=<media file>...
 */
public class ClipperPipeline {

	public static void main(final String[] args) throws Exception {
		// Only the configuration and the working directory are required, so a run with no sources
		// is allowed.
		if (args.length < 2) {
			System.err.println("Usage: <config.json> <working dir> <source ID>=<media file>...");
			System.exit(2);
		}

		final MediaClipperPlugin plugin = new MediaClipperPlugin();
		// The plug-in is initialised before it makes any processor.
		plugin.init();

		// A configuration that can't be used gives a failed processor rather than an exception. A
		// file that can't be read throws out of main.
		final Processor processor = plugin.make(new StringMimeType(Files.readString(new File(args[0]).toPath())));
		if (processor.getStatus().getType() == Processor.STATUS.TYPE.FAILED) {
			System.err.println("Invalid configuration: " + args[0]);
			System.exit(1);
		}

		final File workingDir = new File(args[1]);
		// The result is ignored, so an existing directory is fine.
		workingDir.mkdirs();
		// Registration comes before injection and before any event, as the pipeline does it.
		processor.onRegister(workingDir, null, Collections.<Processor> emptyList());
		inject(processor, Processor.Inject.Logger.class, Logger.getLogger(MediaClipperPlugin.NAME));
		// Prints the event and, for an OutputMessage, only its content.
		inject(processor, Processor.Inject.Dispatcher.class, (Dispatcher) (event, message) -> System.out.println("Sent "
				+ event + ": " + (message instanceof OutputMessage ? ((OutputMessage) message).getContent() : message)));
		inject(processor, Processor.Inject.Output.class,
				(ProcessorOutput) (id, element) -> System.out.println("Registered " + id + ": " + element.to("")));

		send(processor, "start", null);
		for (int i = 2; i < args.length; i++) {
			// The split is on the first "=" only, so a path may itself contain "=". Each argument
			// needs at least one "=", or the index 1 below is out of bounds.
			final String[] idAndFile = args[i].split("=", 2);
			final File file = new File(idAndFile[1]);
			// Files.probeContentType may return null when it can't tell the type.
			final MediaAsset asset = new MediaAsset(Files.probeContentType(file.toPath()), file);
			asset.setID(idAndFile[0]);
			asset.setName(file.getName());
			// The event name is matched exactly, with case, against each subscription.
			send(processor, "OUTPUT", new OutputMessage(asset.to("")));
		}
		// Stop comes last, so the figures printed below are those after stopping.
		send(processor, "stop", null);

		System.out.println("State: " + processor.getState().getType());
		System.out.println("Status: " + processor.getStatus().getType()
				+ (processor.getStatus().getException() == null ? "" : " (" + processor.getStatus().getException() + ")"));
		System.out.println("Progress: " + processor.getState().getProgress());

		plugin.onShutdown();
		// The clipper's thread pool would keep the program alive for another minute.
		System.exit(0);
	}

	/** Fills the processor's fields that are marked with the annotation, as the pipeline does. */
	private static void inject(final Object target, final Class<? extends Annotation> annotation, final Object value)
			throws IllegalAccessException {
		for (final Field field : target.getClass().getDeclaredFields()) {
			if (field.isAnnotationPresent(annotation)) {
				field.setAccessible(true);
				field.set(target, value);
			}
		}
	}

	/** Calls the processor's methods that subscribe to the event, with the body when they take an event. */
	private static void send(final Processor processor, final String event, final Object body) throws Exception {
		// getMethods returns public methods, inherited ones included, in no fixed order. Two
		// subscribers to one event may therefore run in either order.
		for (final Method method : processor.getClass().getMethods()) {
			final Processor.Subscribe subscribe = method.getAnnotation(Processor.Subscribe.class);
			if (subscribe != null && subscribe.event().equals(event)) {
				// Subscribers with no parameter are called bare. The others get an Event whose
				// body is the given object, which is null for "start" and "stop".
				if (method.getParameterCount() == 0) {
					method.invoke(processor);
				} else {
					method.invoke(processor, (Event<Object>) () -> body);
				}
			}
		}
	}
}
