/*
 * Drives MediaClipperProcessor the way the pipeline would. Static helpers make the processor from
 * the plug-in, register a working directory, and fill its Logger, Dispatcher and Output fields by
 * reflection. The Dispatcher and Output are lambdas that record into one shared list. Other
 * helpers encode a test video with ffmpeg, wrap a file as a MediaAsset output event, and measure
 * durations with FFprobeAnalyzer. The tests cover clipping and handing the result on, failure on a
 * file that is no media, the lifecycle from RUNNING through PAUSED to TERMINATED, and cancelling
 * while ffmpeg runs.
 */
package com.obmevan.plugins.video.modification.clipper;

import com.obmevan.media.encode.clipper.FFprobeAnalyzer;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.messages.OutputMessage;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.io.ProcessHelper;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Applies to each test, so an ffmpeg run that hangs fails that test within 120 s. The longest run
 * is the 30-second 640x480 encode.
 */
@Timeout(120)
class MediaClipperProcessorTest {

	@TempDir
	File _dir;

	/** What the processor sends through the Dispatcher and registers with ProcessorOutput. */
	final List<Object> _sent = new CopyOnWriteArrayList<>();

	/** The processor that the plug-in makes, handed what the pipeline hands it. */
	static MediaClipperProcessor make(final String configuration, final File workingDir, final List<Object> sent)
			throws Exception {
		// The cast assumes a valid configuration. For an invalid one the plug-in returns another
		// kind of processor, as MediaClipperPluginTest shows, and this line throws
		// ClassCastException.
		final MediaClipperProcessor processor = (MediaClipperProcessor) new MediaClipperPlugin()
				.make(new StringMimeType(configuration));
		// No clock and no parents are given. Registration sets the directory that clipped files
		// are written to.
		processor.onRegister(workingDir, null, Collections.<Processor> emptyList());
		inject(processor, Processor.Inject.Logger.class, Logger.getLogger("test"));
		// Only the message is kept and the event name is dropped.
		inject(processor, Processor.Inject.Dispatcher.class, (Dispatcher) (event, message) -> sent.add(message));
		// Only the element is kept. It goes into the same list as dispatched messages, so the list
		// shows the order in which the processor registers and sends.
		inject(processor, Processor.Inject.Output.class, (ProcessorOutput) (id, element) -> sent.add(element));
		return processor;
	}

	private static void inject(final Object target, final Class<? extends Annotation> annotation, final Object value)
			throws IllegalAccessException {
		// getDeclaredFields sees only the processor's own class, not its superclasses. Every field
		// with the annotation gets the same value. If none has it, nothing happens.
		for (final Field field : target.getClass().getDeclaredFields()) {
			if (field.isAnnotationPresent(annotation)) {
				field.setAccessible(true);
				field.set(target, value);
			}
		}
	}

	static File makeVideo(final File dir, final int seconds, final String size) {
		// The name is always "in.mp4", so a second call in the same directory overwrites the first
		// file.
		final File file = new File(dir, "in.mp4");
		// Two lavfi inputs are used: a test pattern and a sine tone of the same length. The video
		// is encoded as mpeg4, and "-v error" limits ffmpeg's output to errors.
		new ProcessHelper("ffmpeg").arg("-v").arg("error").arg("-f").arg("lavfi").arg("-i")
				.arg("testsrc=duration=" + seconds + ":size=" + size).arg("-f").arg("lavfi").arg("-i")
				.arg("sine=duration=" + seconds).arg("-c:v").arg("mpeg4").arg(file.getPath()).run();
		return file;
	}

	static Event<OutputMessage> asset(final String id, final File file) {
		// The mime type is always video/mp4, whatever the file holds. assetThatIsNoMediaFails
		// relies on this to pass a text file as video.
		final MediaAsset asset = new MediaAsset("video/mp4", file);
		asset.setID(id);
		// Each read of the event builds a new message from the asset's JSON. The ID set above is
		// what the processor matches against its source keys.
		return () -> new OutputMessage(asset.to(""));
	}

	static long probedMillis(final File file) {
		return new FFprobeAnalyzer(file).probe().getDuration().toMillis();
	}

	@Test
	void clipsAnAssetIntoTheWorkingDirectoryAndHandsItOn() throws Exception {
		// "cam 1" has two ranges of 1000 ms each, 2000 ms in all. "cam 2" has no ranges. The
		// processor still terminates after only the "cam 1" asset, so an empty source is not
		// waited for.
		final MediaClipperProcessor processor = make("{\"cam 1\":[{\"type\":\"TimeRange\",\"start\":500,\"end\":1500},"
				+ "{\"type\":\"TimeRange\",\"start\":2000,\"end\":3000}],\"cam 2\":[]}", _dir, _sent);
		processor.onStart();

		processor.onOutput(asset("cam 1", makeVideo(_dir, 4, "160x120")));

		// The space in the ID becomes "_" in the file name.
		final File clipped = new File(_dir, "cam_1.mp4");
		assertEquals(2000, probedMillis(clipped), 100);
		// The first recorded item must be the registered asset. The cast would fail if anything
		// had been dispatched before registration.
		final MediaAsset registered = (MediaAsset) _sent.get(0);
		// The registered JSON carries the clipped length of 2000 ms, not the input's 4000 ms.
		assertTrue(registered.to("").toString().contains("\"duration\":2000"));
		assertEquals(clipped, registered.getFile());
		// The last item is the dispatched message, and its content is the same JSON as the
		// registered asset.
		final OutputMessage sent = (OutputMessage) _sent.get(_sent.size() - 1);
		assertEquals(registered.to("").toString(), sent.getContent().toString());
		assertEquals(Processor.STATUS.TYPE.SUCCEEDED, processor.getStatus().getType());
		assertEquals(Processor.STATE.TYPE.TERMINATED, processor.getState().getType());
	}

	@Test
	void assetThatIsNoMediaFails() throws Exception {
		// onStart is never called here, and the failure is still recorded.
		final MediaClipperProcessor processor = make("{\"cam1\":{\"type\":\"TimeRange\",\"start\":0,\"end\":1000}}", _dir, _sent);
		final File text = Files.writeString(_dir.toPath().resolve("notes.txt"), "no media here").toFile();

		processor.onOutput(asset("cam1", text));

		// The failure is kept in the status, with its exception, rather than thrown from onOutput,
		// and the processor terminates.
		assertEquals(Processor.STATUS.TYPE.FAILED, processor.getStatus().getType());
		assertNotNull(processor.getStatus().getException());
		assertEquals(Processor.STATE.TYPE.TERMINATED, processor.getState().getType());
	}

	@Test
	void stopWaitsForEverySourceAndProgressFollowsFfmpeg() throws Exception {
		final MediaClipperProcessor processor = make("{\"cam1\":{\"type\":\"TimeRange\",\"start\":0,\"end\":3000}}", _dir, _sent);
		final File input = makeVideo(_dir, 4, "160x120");

		processor.onStart();
		assertEquals(Processor.STATE.TYPE.RUNNING, processor.getState().getType());
		// Pausing and resuming only move the state back and forth before any asset arrives.
		processor.onPause();
		assertEquals(Processor.STATE.TYPE.PAUSED, processor.getState().getType());
		processor.onResume();
		assertEquals(Processor.STATE.TYPE.RUNNING, processor.getState().getType());

		// onOutput may not have begun when onStop is called. Because onStop waits for the "cam1"
		// source to finish, the async call is done by the time onStop returns.
		final CompletableFuture<Void> output = CompletableFuture.runAsync(() -> processor.onOutput(asset("cam1", input)));
		processor.onStop();

		assertTrue(output.isDone());
		assertEquals(Processor.STATE.TYPE.TERMINATED, processor.getState().getType());
		assertEquals(Processor.STATUS.TYPE.SUCCEEDED, processor.getStatus().getType());
		// Progress ends at exactly 1.0 once the only source has finished.
		assertEquals(1.0, processor.getState().getProgress());
	}

	@Test
	void cancelStopsARunningJob() throws Exception {
		// A 30-second 640x480 input with a full-length range keeps ffmpeg busy long enough to be
		// caught mid-job.
		final MediaClipperProcessor processor = make("{\"cam1\":{\"type\":\"TimeRange\",\"start\":0,\"end\":30000}}", _dir, _sent);
		final File input = makeVideo(_dir, 30, "640x480");
		processor.onStart();

		final CompletableFuture<Void> output = CompletableFuture.runAsync(() -> processor.onOutput(asset("cam1", input)));
		// Any progress above 0 shows that ffmpeg has started reporting.
		while (processor.getState().getProgress() == 0) {
			Thread.sleep(10);
		}
		// onStop blocks while it waits for the source, so it runs on its own thread.
		final CompletableFuture<Void> stop = CompletableFuture.runAsync(processor::onStop);
		// Waiting for STOPPING makes cancel land while stop is waiting, not before it.
		while (processor.getState().getType() != Processor.STATE.TYPE.STOPPING) {
			Thread.sleep(10);
		}
		processor.cancel();
		// Both calls must return within 30 s of the cancel.
		output.get(30, TimeUnit.SECONDS);
		stop.get(30, TimeUnit.SECONDS);

		// The job stops short of 1.0, and the CancellationException is kept as the reason for the
		// failure.
		assertTrue(processor.getState().getProgress() < 1.0);
		assertEquals(Processor.STATUS.TYPE.FAILED, processor.getStatus().getType());
		assertTrue(processor.getStatus().getException() instanceof CancellationException);
		assertEquals(Processor.STATE.TYPE.TERMINATED, processor.getState().getType());
	}
}
