/*
 * Turns a configuration into a clipping processor and lists the video sources a user can pick.
 * make verifies the configuration and deserializes it into named elements. Each key other than
 * "pluginID" and "type" is taken as a source ID whose TimeRange values are handed to a new
 * MediaClipperProcessor. getOptions builds a multi-select list from parent outputs that are video
 * frames.
 */
package com.obmevan.plugins.video.modification.clipper;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Rectangle;
import com.obmevan.share.processor.data_provider.elements.TimeRange;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

@PluginImplementation
public class MediaClipperPlugin extends Processor.Factory.Default {

	/**
	 * Keys for entries in the injected settings; the private constructor leaves the class as a
	 * holder of constants.
	 */
	public final static class SettingNames {

		private SettingNames() {
		}

		public final static String IS_DEBUG = "is-debug";
		public final static String USE_FAKE_CLIPPER = "use-fake-clipper";

	}

	public final static String NAME = MediaClipperPlugin.class.getName();
	public final static Logger LOGGER = Logger.getLogger(MediaClipperPlugin.NAME);

	private final Element.Serializer _serializer = new Element.Serializer.Default();

	/**
	 * Filled by framework injection; the default instance gives the field a value before that
	 * happens.
	 */
	@Processor.Factory.Inject.Settings
	private Settings _settings = new Settings.Default();

	public MediaClipperPlugin() {
		super(MediaClipperPlugin.NAME, Processor.TYPE.ADAPT);
	}

	@Init
	public boolean init() {
		return true;
	}

	@Override
	public boolean verify(final StringMimeType configuration) {
		// A null configuration yields false; otherwise the configuration's own validity check
		// decides.
		return (configuration == null) ? false : configuration.isValid();
	}

	@Override
	public Processor make(final StringMimeType configuration, final String... args) {
		if (!verify(configuration)) {
			return Processor.Factory.Option.INVALID.make(configuration);
		} else {
			// A verified configuration is expected to parse into a map; Guava's Optional.get
			// throws IllegalStateException when the value is absent.
			Map<String, Element> config = (Map) _serializer.mapFromString(configuration).get();

			final MediaClipperProcessor processor = new MediaClipperProcessor();
			for (Map.Entry<String, Element> entry : config.entrySet()) {
				// For example, {"pluginID": …, "cam1": [rangeA, rangeB, rect]} gives "cam1" the
				// ranges [rangeA, rangeB]; list items that are not TimeRange are dropped.
				if (!Arrays.asList("pluginID", "type").contains(entry.getKey())) {
					List<TimeRange> ranges = Lists.newArrayList();
					if (entry.getValue() instanceof ElementList) {
						ElementList<Element> list = (ElementList<Element>) entry.getValue();
						for (Element e : list) {
							if (e instanceof TimeRange) {
								ranges.add((TimeRange) e);
							}
						}
					} else if (entry.getValue() instanceof TimeRange) {
						ranges.add((TimeRange) entry.getValue());
					} else {
						// A value that is neither a list nor a time range registers nothing for
						// that key.
						continue;
					}
					// A list with no TimeRange still registers the key with an empty collection,
					// and the processor never clips or waits on such a key.
					processor.addRanges(entry.getKey(), ranges);
				}
			}

			return processor;
		}
	}

	@Override
	public List<Element.TYPE> getInputInterests() {
		return ImmutableList.of(Element.TYPE.ASSET);
	}

	@Override
	public List<Element.TYPE> getOutputInterests() {
		return ImmutableList.of(Element.TYPE.ASSET);
	}

	@Override
	public final ListenableFuture<StringMimeType> getOptions(final StringMimeType... parentOutputs) {
		final ElementList videoFrames = new ElementList("Available Sources", ElementList.MODE.MULTI);

		if (Validate.isValid(parentOutputs)) {
			for (StringMimeType parentOutput : parentOutputs) {
				if (parentOutput.isValid()) {
					final Optional<Element> element = Element.Factory.from(parentOutput);
					// Only valid parent outputs that deserialize to a VideoFrame are offered, each
					// grouped with a new Rectangle.
					if ((element.isPresent()) && (element.get() instanceof VideoFrame)) {
						final VideoFrame videoFrame = (VideoFrame) element.get();
						videoFrames.add(Group.of(videoFrame, new Rectangle()));
					}
				}
			}
		}

		// The options are computed synchronously, so the returned future is already complete.
		final SettableFuture<StringMimeType> settable = SettableFuture.create();
		settable.set(
				new StringMimeType.Builder().set("inputs", videoFrames.to("")).as(StringMimeType.FORMAT_TYPE.JSON));

		return settable;
	}

	@Shutdown
	public final void onShutdown() {

	}
}
