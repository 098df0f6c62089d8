/*
 * The start: a short example that plays the Godot engine's part, which can't run here. It joins the
 * plugin as a game does (an activity, a GodotHost over it, Godot, then the plugin from Godot's
 * registry, which creates it from the manifest's meta-data) and calls its methods by name, as the
 * engine does for a GDScript call.
 *
 * Stand-ins: Android is Robolectric, and the device's encoders are Robolectric's MediaCodec, which
 * copies each input buffer to an output buffer, and MediaMuxer, which writes each sample's bytes into
 * the file. So the file holds the NV12 frames and the PCM as they were fed, not H.264 and AAC. The
 * encoders registered below have buffers that hold one NV12 frame, so any frame size runs.
 *
 * Settings (system properties): output, frames (raw RGBA files of width x height x 4 bytes, comma
 * separated, sent in that order), width, height, fps, and optionally audio (a raw 16-bit PCM file),
 * mixRate and stereo.
 */
package com.talreza.videoencoder;

import android.app.Activity;
import android.media.MediaFormat;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class RecordingExample {

	// Starts Godot's Java side over an activity and returns the plugin its registry created.
	static GodotPlugin loadPlugin() {
		// setup() takes the activity through create, start and resume, as Godot expects a running
		// activity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Godot godot = new Godot(activity);
		godot.onCreate(new GodotHost() {
			@Override
			public Activity getActivity() {
				return activity;
			}

			@Override
			public Godot getGodot() {
				return godot;
			}
		});
		return GodotPluginRegistry.getPluginRegistry().getPlugin("AndroidVideoEncoder");
	}

	// Calls a method the plugin exposes to Godot, by its name.
	static Object call(GodotPlugin plugin, String name, Object... args) throws Exception {
		// The first public method with a matching name and the annotation is invoked, so overloads
		// are not told apart; int and boolean arguments are boxed here and unboxed by invoke.
		for (Method method : plugin.getClass().getMethods()) {
			if (method.getName().equals(name) && method.isAnnotationPresent(UsedByGodot.class))
				return method.invoke(plugin, args);
		}
		// Thrown when no annotated method has that name, so a typo fails the run instead of being
		// skipped.
		throw new NoSuchMethodException(name);
	}

	@Test
	public void record() throws Exception {
		String output = System.getProperty("output");
		// Integer.getInteger returns null when the property is unset, so unboxing makes width and
		// height required.
		int width = Integer.getInteger("width");
		int height = Integer.getInteger("height");
		int fps = Integer.getInteger("fps", 30);
		String audio = System.getProperty("audio", "");
		// With no audio property the plugin gets null PCM and records video only.
		byte[] pcm = audio.isEmpty() ? null : Files.readAllBytes(Paths.get(audio));
		int mixRate = Integer.getInteger("mixRate", 44100);
		boolean stereo = Boolean.parseBoolean(System.getProperty("stereo", "true"));

		// An NV12 frame has one luma byte per pixel plus half as many chroma bytes; a 4x2 frame,
		// for example, is 8 + 4 = 12 bytes.
		int frameSize = width * height * 3 / 2;
		// Input and output buffers both hold frameSize bytes, so each frame passes through as a
		// single sample.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
				new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
		// Audio goes through in 4096-byte buffers, so longer PCM is split over several samples.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
				new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));

		GodotPlugin plugin = loadPlugin();
		System.out.println("plugin: " + plugin.getPluginName() + " " + plugin.getPluginMethods());
		Object started = call(plugin, "start_recording", output, width, height, fps, pcm, mixRate, stereo);
		System.out.println("start_recording: " + started);
		// A game records only after start_recording said true.
		if (!Boolean.TRUE.equals(started))
			return;
		int sent = 0;
		// An unset frames property splits to one empty string, which is skipped, giving zero
		// frames.
		for (String frame : System.getProperty("frames", "").split(",")) {
			if (frame.isEmpty())
				continue;
			call(plugin, "encode_frame", (Object) Files.readAllBytes(Paths.get(frame)));
			sent++;
		}
		System.out.println("frames sent: " + sent + (pcm == null ? "" : ", PCM bytes: " + pcm.length));
		System.out.println("stop_recording: " + call(plugin, "stop_recording"));
		// File.length() reports 0 when the output was never created.
		System.out.println("output: " + output + ", " + new File(output).length() + " bytes");
	}
}
