/*
 * Receives serialized assets through "OUTPUT" events and clips each asset whose ID has configured
 * time ranges, using FFmpegClipper. Ranges must be added through addRanges before assets arrive;
 * the plugin factory does this in make. For each matching asset, onOutput registers an output
 * MediaAsset and blocks on the clip job. It then re-registers the asset with its new duration and
 * dispatches it as a new "OUTPUT" event. Completed source IDs and collected exceptions decide the
 * final status once every ID with ranges is done. Progress callbacks from the clipper are averaged
 * across all registered IDs and stored on the state.
 */
package com.obmevan.plugins.video.modification.clipper;

import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.obmevan.media.encode.clipper.FFmpegClipper;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.TimeRange;
import com.obmevan.share.processor.data_provider.elements.Timestamp;
import com.obmevan.share.processor.data_provider.messages.OutputMessage;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.Time;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.io.FileNameUtil;

/**
 * Clips each incoming asset whose ID has configured ranges into one file in the working directory.
 * It terminates once one job per source ID registered with ranges has completed.
 */
public class MediaClipperProcessor extends Processor.Default<Asset, Asset> {

	@Inject.WorkingDirectory
	private File _workingDir;

	@Inject.Logger
	private Logger _logger;

	@Inject.Clock
	private Clock.Pausable _clock;

	@Inject.Dispatcher
	private Dispatcher _dispatcher;

	@Inject.ExceptionHandler
	private Thread.UncaughtExceptionHandler _handler;

	@Inject.ParentProcessors
	private List<Processor> _parents;

	@Inject.ThreadFactory
	private ThreadFactory _threadFactory;

	@Inject.Output
	private ProcessorOutput _processorOutput;

	/**
	 * Source ID to ranges in insertion order; repeated addRanges calls for one ID append, so
	 * duplicate ranges are clipped twice.
	 */
	private Map<String, Collection<TimeRange>> _ranges = Maps.newLinkedHashMap();
	private final Element.Serializer _serializer = new Element.Serializer.Default();

	/**
	 * Every started job is kept and never removed, so cancel also reaches finished futures, where
	 * Future.cancel has no effect.
	 */
	private Set<ListenableFuture<File>> _clipJobs = Sets.newConcurrentHashSet();
	/**
	 * Counts jobs, not IDs; an ID delivered twice is counted twice here but once in
	 * _completedSourceIds.
	 */
	private AtomicInteger _numberOfCompletedJobs = new AtomicInteger(0);
	private Set<String> _completedSourceIds = Sets.newConcurrentHashSet();

	private List<Exception> _exceptions = Lists.newArrayList();

	/**
	 * One entry per registered ID, including IDs with empty ranges, starting at 0.0. For example,
	 * with two IDs where one has reported 1.0 and the other nothing, the total is 0.5.
	 */
	private Map<String, Double> _jobProgress = Maps.newConcurrentMap();

	public MediaClipperProcessor() {
		super(MediaClipperPlugin.NAME, Processor.TYPE.WRITE);
	}

	public MediaClipperProcessor addRange(final String sourceId, final TimeRange range) {
		return addRanges(sourceId, Arrays.asList(range));
	}

	/**
	 * The progress entry is created only on first registration, so later calls keep the progress
	 * already reported for that ID.
	 */
	public MediaClipperProcessor addRanges(final String sourceId, final Collection<TimeRange> ranges) {
		if (!_ranges.containsKey(sourceId)) {
			_ranges.put(sourceId, Lists.newArrayList());
			_jobProgress.put(sourceId, 0.0);
		}

		_ranges.get(sourceId).addAll(ranges);

		return this;
	}

	/**
	 * Cancelling makes the blocked job.get in clip throw CancellationException, which onOutput
	 * turns into a FAILED, TERMINATED processor.
	 */
	@Processor.Factory.Service
	public void cancel() {
		for (ListenableFuture<File> job : _clipJobs) {
			job.cancel(true);
		}
	}

	@Override
	public String toString() {
		return MediaClipperProcessor.class.getSimpleName() + "@" + System.identityHashCode(this);
	}

	@Override
	public final StringMimeType getOutput(final Element.TYPE type) {
		// The requested type is ignored; an empty MediaAsset is always returned.
		return new MediaAsset().to("");
	}

	@Subscribe(event = "OUTPUT", type = OutputMessage.class)
	public final void onOutput(final Event<OutputMessage> event) {
		if (getState().isAtLevel(Processor.STATE.TYPE.TERMINATED)) {
			// Don't take any more output once terminated
			return;
		}

		final OutputMessage data = event.getBody();
		final StringMimeType output = data.getContent();
		// Content that does not deserialize to an Asset is silently ignored.
		final Asset asset = _serializer.elementFromString(output, Asset.class).orNull();

		if (asset == null) {
			return;
		} else if (asset.getID() == null) {
			_logger.log(Level.INFO, "Recieved asset with file {0} but no ID!", asset.getFile());
			return;
		} else {
			_logger.log(Level.INFO, "Recieved asset with ID {0} and file {1}", new Object[] { asset.getID(),
					asset.getFile() });
		}

		final Collection<TimeRange> ranges = _ranges.get(asset.getID());
		if (ranges == null || ranges.isEmpty()) {
			// No ranges specified for clipping for this asset, so don't clip it!
			_logger.log(Level.INFO, "No clipping configuration specified for file {0} (ID {1}) so not clipping it.",
					new Object[] { asset.getFile(), asset.getID() });
			return;
		}

		// The output file name is the sanitized ID plus the input's extension, so two assets with
		// the same ID write to the same file.
		final File outFile = new File(getWorkingDir().get(), StringUtilities.createSafeID(asset.getID()) + "."
				+ FileNameUtil.getExtension(asset.getFile().getName()));
		_logger.log(Level.INFO, "Will attempt to clip media file {0} (ID {1}) to output file {2}", new Object[] {
				asset.getFile(), asset.getID(), outFile });

		List<String> rangeStrings = Lists.newArrayList();
		long newDurationMillis = 0;
		for (TimeRange range : ranges) {
			// For example, a range from 1000 ms to 4500 ms adds 3500 ms; the sum across ranges
			// becomes the clipped duration.
			final long duration = range.getEnd().getTimestamp().toMillis() - range.getStart().getTimestamp().toMillis();
			newDurationMillis += duration;
			final String rangeString = "(" + "start=" + range.getStart().getTimestamp().toMillis() + " [ms] "
					+ " end=" + range.getEnd().getTimestamp().toMillis() + " [ms]" + ")";
			rangeStrings.add(rangeString);
		}
		_logger.log(
				Level.INFO,
				"Will attempt to clip media file {0} (ID {1}) to output file {2} including ranges {3} ({4} ms total)",
				new Object[] { asset.getFile(), asset.getID(), outFile, rangeStrings, newDurationMillis });

		try {
			final MediaAsset outAsset = new MediaAsset(asset.getMimeType(), outFile);
			outAsset.setID(asset.getID());
			outAsset.setName(asset.getName());

			if (asset instanceof MediaAsset) {
				final MediaAsset inAsset = (MediaAsset) asset;
				outAsset.setVideo(inAsset.getVideo());
				outAsset.setAudio(inAsset.getAudio());
				outAsset.setMediaType(inAsset.getMediaType());
			}

			// Registered before clipping so the output is known while the job runs; it is
			// registered again after success with the duration set.
			_processorOutput.register(asset.getID(), outAsset);

			// This call blocks the event handler until the clip job finishes.
			if (clip(asset.getFile(), outFile, asset.getID(), ranges)) {
				_logger.log(Level.INFO, "Media file {0} (ID {1}) successfully clipped to output file {2}", new Object[] {
						asset.getFile(), asset.getID(), outFile });

				outAsset.setDuration(new Timestamp(newDurationMillis, TimeUnit.MILLISECONDS));
				_processorOutput.register(asset.getID(), outAsset);

				// A job and its source ID are counted on both success and failure, so
				// hasFinishedAllClips is reached either way.
				_numberOfCompletedJobs.incrementAndGet();

				_dispatcher.send("OUTPUT", new OutputMessage(outAsset.to("")));
			} else {
				_numberOfCompletedJobs.incrementAndGet();
				final RuntimeException exception = new RuntimeException("Failed to clip " + asset.getFile());
				_exceptions.add(exception);
				_logger.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
			}
		} catch (CancellationException cancellation) {
			setStatus(Processor.STATUS.TYPE.FAILED);
			getStatus().setException(cancellation);
			setState(Processor.STATE.TYPE.TERMINATED);
			return;
		}
		_completedSourceIds.add(asset.getID());

		if (hasFinishedAllClips()) {
			// For example, with three jobs finished: no exceptions gives SUCCEEDED, three gives
			// FAILED, and one gives PARTIALLY_SUCCEEDED. The two failing outcomes report the first
			// exception.
			if (_exceptions.isEmpty()) {
				setStatus(Processor.STATUS.TYPE.SUCCEEDED);
			} else if (_exceptions.size() == _numberOfCompletedJobs.get()) {
				setStatus(Processor.STATUS.TYPE.FAILED);
				getStatus().setException(_exceptions.get(0));
			} else {
				setStatus(Processor.STATUS.TYPE.PARTIALLY_SUCCEEDED);
				getStatus().setException(_exceptions.get(0));
			}
			setState(Processor.STATE.TYPE.TERMINATED);
		}
	}

	@Override
	public void onRegister(final File workingDir, final Clock systemClock, final Collection<Processor> parents) {
		super.onRegister(workingDir, systemClock, parents);
	}

	@Subscribe(event = "start")
	public final void onStart() {
		// Only the state changes; onStart, onPause and onResume do not affect a clip already
		// blocking in onOutput.
		setState(Processor.STATE.TYPE.RUNNING);
	}

	@Subscribe(event = "pause")
	public final void onPause() {
		// TODO: Handle pausing
		setState(Processor.STATE.TYPE.PAUSED);
	}

	@Subscribe(event = "resume")
	public final void onResume() {
		// TODO: Handle resuming
		setState(Processor.STATE.TYPE.RUNNING);
	}

	@Subscribe(event = "stop")
	public final void onStop() {
		if (getState().isAtLevel(Processor.STATE.TYPE.TERMINATED)) {
			return;
		}

		setState(Processor.STATE.TYPE.STOPPING);

		// Blocks the stop handler, polling once a second, until every registered source has been
		// counted as completed or a cancelled job has terminated the processor.
		while (true) {
			if (hasFinishedAllClips() || getState().isAtLevel(Processor.STATE.TYPE.TERMINATED)) {
				// TODO: Handled paused clipping, set status
				break;
			} else {
				// Don't busy-loop
				Time.safeSleep(Time.VO.Duration.of(1, TimeUnit.SECONDS));
			}
		}

		// Reached also when a cancellation already terminated the processor; the status set
		// earlier is left unchanged.
		setState(Processor.STATE.TYPE.TERMINATED);
	}

	private boolean clip(final File input, final File output, final String sourceId, final Collection<TimeRange> ranges)
			throws CancellationException {
		final FFmpegClipper clipper = new FFmpegClipper(input).setLogger(_logger);

		for (TimeRange range : ranges) {
			// Milliseconds are converted to seconds for the clipper, so 1500 ms becomes 1.5.
			clipper.addClip(range.getStart().getTimestamp().toMillis() / 1000.0d, range.getEnd().getTimestamp()
					.toMillis() / 1000.0d);
		}

		try {
			// TODO: Ensure that clips are kind of in order? Probably not necessary, but may help for watching progress
			final ListenableFuture<File> job = clipper.trimTo(output, new Callback<FFmpegClipper.Progress>() {
				@Override
				public void on(final FFmpegClipper.Progress progress, final Object... options) {
					updateProgress(sourceId, progress.getProgress());
				}
			});
			_clipJobs.add(job);
			// job.get blocks until the clip finishes; the result counts as success only if the
			// produced file exists.
			return job.get().exists();
		} catch (CancellationException cancellation) {
			// Rethrown so onOutput can terminate. Every other exception, including interruption or
			// an execution failure, is logged and reported as a failed clip.
			throw cancellation;
		} catch (Exception exception) {
			_logger.log(Level.WARNING, "Failed to clip media file [" + input + "]", exception);
			return false;
		}
	}

	private boolean hasFinishedAllClips() {
		// Every source ID registered with ranges has completed a job; one with an empty range list
		// has nothing to clip, and an ID that arrives twice counts once.
		return _completedSourceIds.containsAll(Maps.filterValues(_ranges, ranges -> !ranges.isEmpty()).keySet());
	}

	private void updateProgress(final String sourceId, final double progress) {
		// May run on the clipper's callback thread, hence the concurrent map.
		_jobProgress.put(sourceId, progress);
		getState().setProgress(getTotalProgress());
	}

	private double getTotalProgress() {
		double totalProgress = 0.0;
		for (Double progressEntry : _jobProgress.values()) {
			totalProgress += progressEntry;
		}
		// The size is at least one here, because updateProgress has just put an entry.
		return totalProgress / _jobProgress.size();
	}
}
