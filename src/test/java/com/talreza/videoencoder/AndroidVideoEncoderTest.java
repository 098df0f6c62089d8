/*
 * Checks the video-encoder plugin end to end through Godot's plugin registry, feeding small RGBA
 * frames and PCM, then comparing the output file byte for byte with the NV12 and PCM the encoders
 * were given. Each test gets a fresh plugin from loadPlugin, calls start_recording, then
 * encode_frame for each frame, then stop_recording, and reads the file back. The expected bytes
 * are built with frame() and bytes(), and the NV12 constants fix the colour conversion and chroma
 * subsampling the plugin must produce.
 */
package com.talreza.videoencoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

// Robolectric's MediaCodec copies each input buffer (512 bytes by default) to an output buffer and
// its MediaMuxer writes each sample's bytes into the file, so the file holds what was fed, in order.
@RunWith(RobolectricTestRunner.class)
public class AndroidVideoEncoderTest {
	/**
	 * A 4x2 frame is 8 pixels, which is 32 RGBA bytes in, 8 luma bytes out, and two 2x2 chroma
	 * blocks of one U,V pair each.
	 */
	private static final int WIDTH = 4, HEIGHT = 2;
	/**
	 * Each colour is one RGBA pixel, four bytes with alpha fully opaque; frame() copies exactly
	 * four bytes of it.
	 */
	private static final byte[] WHITE = {(byte) 255, (byte) 255, (byte) 255, (byte) 255};
	private static final byte[] BLACK = {0, 0, 0, (byte) 255};
	private static final byte[] RED = {(byte) 255, 0, 0, (byte) 255};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AndroidVideoEncoder encoder;

	@Before
	public void loadPlugin() {
		// The registry is a static singleton: each test gets a plugin of its own.
		ReflectionHelpers.setStaticField(GodotPluginRegistry.class, "instance", null);
		// Resetting the field first makes the registry start over, so it creates a new plugin
		// instead of handing back the previous test's plugin.
		encoder = (AndroidVideoEncoder) RecordingExample.loadPlugin();
	}

	// An RGBA frame whose top-left pixel is corner and whose others are rest.
	private static byte[] frame(byte[] corner, byte[] rest) {
		// The result is WIDTH * HEIGHT * 4 bytes, row by row, so the corner is the first four
		// bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(corner, 0, 4);
		for (int i = 1; i < WIDTH * HEIGHT; i++)
			out.write(rest, 0, 4);
		return out.toByteArray();
	}

	// The NV12 of frame(RED, WHITE): each 2x2 block takes its chroma from its top-left pixel.
	private static final int[] RED_CORNER_NV12 = {82, 235, 235, 235, 235, 235, 235, 235, 90, 240, 128, 128};
	/**
	 * The 12 bytes are 8 luma values followed by 4 interleaved chroma bytes, matching a 4x2 frame.
	 */
	private static final int[] BLACK_NV12 = {16, 16, 16, 16, 16, 16, 16, 16, 128, 128, 128, 128};

	private static byte[] bytes(int[]... parts) {
		// write(int) keeps only the low eight bits, so values from 128 to 255 such as 235 become
		// negative Java bytes as the file holds them.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int[] part : parts)
			for (int b : part)
				out.write(b);
		return out.toByteArray();
	}

	@Test
	public void godotFindsThePluginByItsManifest() {
		GodotPlugin plugin = GodotPluginRegistry.getPluginRegistry().getPlugin("AndroidVideoEncoder");
		assertTrue(plugin instanceof AndroidVideoEncoder);
		// The list order is checked as well as its contents.
		assertEquals(Arrays.asList("start_recording", "encode_frame", "stop_recording"), plugin.getPluginMethods());
		// Each listed name must match a public method carrying @UsedByGodot, or Godot could not
		// call it.
		for (String name : plugin.getPluginMethods())
			assertTrue(name, Arrays.stream(AndroidVideoEncoder.class.getMethods())
					.anyMatch(m -> m.getName().equals(name) && m.isAnnotationPresent(UsedByGodot.class)));
	}

	@Test
	public void recordsFramesAsNv12InOrder() throws Exception {
		File output = new File(folder.getRoot(), "video.mp4");
		// An empty PCM array asks for no audio track, so the file should hold only the two video
		// frames.
		assertTrue(encoder.start_recording(output.getPath(), WIDTH, HEIGHT, 30, new byte[0], 44100, true));
		encoder.encode_frame(frame(RED, WHITE));
		encoder.encode_frame(frame(BLACK, BLACK));
		encoder.stop_recording();
		// The corner pixel sets the chroma of the first 2x2 block only, so the frames differ both
		// in luma and in one chroma pair.
		assertArrayEquals(bytes(RED_CORNER_NV12, BLACK_NV12), Files.readAllBytes(output.toPath()));
	}

	@Test
	public void feedsAudioUpToEachFrameAndTheRestAtStop() throws Exception {
		// 8 kHz mono: a 512-byte buffer is 32 ms, a frame at 10 fps is 100 ms.
		byte[] pcm = new byte[3000];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) (i * 7);
		File output = new File(folder.getRoot(), "audio.mp4");
		// At 8000 Hz mono 16-bit audio is 16000 bytes a second, so the 3000 bytes last 187.5 ms.
		assertTrue(encoder.start_recording(output.getPath(), WIDTH, HEIGHT, 10, pcm, 8000, false));
		encoder.encode_frame(frame(RED, WHITE));
		encoder.encode_frame(frame(BLACK, BLACK));
		encoder.stop_recording();

		// The first audio buffer comes out before the video track is added: it is kept and written
		// once the muxer starts.
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(pcm, 0, 512);
		expected.write(bytes(RED_CORNER_NV12));
		// The first two PCM slices end at byte 2048, which is 1024 samples or 128 ms, the first
		// buffer boundary past the second frame's 100 ms timestamp.
		expected.write(pcm, 512, 1536);
		expected.write(bytes(BLACK_NV12));
		// 3000 - 2048 = 952 bytes are left over and are fed only by stop_recording.
		expected.write(pcm, 2048, 952);
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(output.toPath()));
	}

	@Test
	public void writesNothingBeforeAStartOrWithoutAFile() {
		// encode_frame before any start must neither throw nor create a file.
		encoder.encode_frame(frame(BLACK, BLACK));
		File output = new File(folder.getRoot(), "missing/video.mp4");
		// The parent directory does not exist, so the output cannot be opened and start_recording
		// must return false.
		assertFalse(encoder.start_recording(output.getPath(), WIDTH, HEIGHT, 30, null, 44100, true));
		// The failed start leaves no recording for the calls that follow it.
		encoder.encode_frame(frame(BLACK, BLACK));
		encoder.stop_recording();
		assertFalse(output.exists());
		// An empty temporary folder shows that neither the missing directory nor any stray file
		// was created.
		assertEquals(0, folder.getRoot().list().length);
	}
}
