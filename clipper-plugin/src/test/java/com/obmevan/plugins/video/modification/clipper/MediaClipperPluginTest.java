/*
 * Checks the clipper plug-in's factory. A configuration whose keys hold TimeRange values becomes a
 * processor that clips each matching asset into the working directory. A null, empty or truncated
 * configuration gives a processor that has already failed. getOptions builds an "Available
 * Sources" group from the parents' outputs. The processor, the test video and the assets come from
 * the helpers in MediaClipperProcessorTest.
 */
package com.obmevan.plugins.video.modification.clipper;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class MediaClipperPluginTest {

	@TempDir
	File _dir;

	@Test
	void makesAProcessorForEachSourceWithRanges() throws Exception {
		// "cam1" holds one range, 1000 to 2500 ms, which is 1500 ms. "cam2" holds two ranges, 0 to
		// 500 and 1000 to 1500, which is 1000 ms in all. "pluginID", "type", "n" and "s" are plain
		// values.
		final MediaClipperProcessor processor = MediaClipperProcessorTest.make("{\"pluginID\":\"clipper\",\"type\":\"x\","
				+ "\"cam1\":{\"type\":\"TimeRange\",\"start\":1000,\"end\":2500},\"cam2\":[{\"type\":\"TimeRange\","
				+ "\"start\":0,\"end\":500},{\"type\":\"TimeRange\",\"start\":1000,\"end\":1500}],\"n\":5,\"s\":\"text\"}",
				_dir, new CopyOnWriteArrayList<>());
		// The 4-second input covers every range, up to the latest end at 2500 ms.
		final File input = MediaClipperProcessorTest.makeVideo(_dir, 4, "160x120");
		processor.onStart();

		// An asset whose ID matches no key is ignored, so no file is written under its ID.
		processor.onOutput(MediaClipperProcessorTest.asset("other", input));
		assertFalse(new File(_dir, "other.mp4").exists());
		processor.onOutput(MediaClipperProcessorTest.asset("cam1", input));
		processor.onOutput(MediaClipperProcessorTest.asset("cam2", input));

		assertEquals(1500, MediaClipperProcessorTest.probedMillis(new File(_dir, "cam1.mp4")), 100);
		// 500 + 500 ms: the two ranges of "cam2" are joined in one file.
		assertEquals(1000, MediaClipperProcessorTest.probedMillis(new File(_dir, "cam2.mp4")), 100);
		// Terminated once both sources are done: no other key became a source.
		assertEquals(Processor.STATE.TYPE.TERMINATED, processor.getState().getType());
		assertEquals(Processor.STATUS.TYPE.SUCCEEDED, processor.getStatus().getType());
	}

	@Test
	void emptyOrMalformedConfigurationGivesTheInvalidProcessor() {
		// Three cases are checked: no configuration at all, empty text, and JSON cut off
		// mid-object.
		for (final StringMimeType configuration : new StringMimeType[] { null, new StringMimeType(""),
				new StringMimeType("{\"cam1\":") }) {
			final Processor processor = new MediaClipperPlugin().make(configuration);

			// The factory still returns a Processor rather than null, so callers must read its
			// status to see that it failed.
			assertFalse(processor instanceof MediaClipperProcessor);
			assertEquals(Processor.STATUS.TYPE.FAILED, processor.getStatus().getType());
		}
	}

	@Test
	void optionsOfferEachVideoFrameOfTheParents() throws Exception {
		// There are three parent outputs: a VideoFrame element, a MediaAsset with ID "cam1", and
		// text that is not JSON.
		final StringMimeType options = new MediaClipperPlugin().getOptions(new StringMimeType("{\"type\":\"VideoFrame\"}"),
				new StringMimeType("{\"type\":\"MediaAsset\",\"id\":\"cam1\"}"), new StringMimeType("not json")).get();

		final JsonArray sources = JsonParser.parseString(options.toString()).getAsJsonObject().getAsJsonObject("inputs")
				.getAsJsonArray("elements");
		// Only the VideoFrame is offered, followed by a Rectangle, inside a single Group. Neither
		// the MediaAsset nor the text shows up there.
		assertEquals(JsonParser.parseString("[{\"type\":\"Group\",\"elements\":[{\"type\":\"VideoFrame\"},{\"type\":\"Rectangle\"}]}]"),
				sources);
		// The label is matched anywhere in the whole text, so its place in the JSON is left open.
		assertTrue(options.toString().contains("\"name\":\"Available Sources\""));
	}
}
