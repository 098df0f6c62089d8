/*
 * Records RGBA frames and an optional block of PCM audio into an MP4 file for Godot, using
 * Android's AVC and AAC encoders and a MediaMuxer. start_recording configures the encoders and the
 * muxer and resets the shared state. encode_frame is called once per frame: it first feeds audio
 * up to that frame's timestamp, then converts the frame to NV12 and queues it. stop_recording
 * feeds the rest of the audio, sends end-of-stream to each encoder, drains them and releases
 * everything. Both encoders' output goes through writeSample, which holds copies until every
 * expected track is added and the muxer has started.
 */
package com.talreza.videoencoder;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public class AndroidVideoEncoder extends GodotPlugin {
	private static final String TAG = "AndroidVideoEncoder";

	private int mWidth, mHeight, mFps;
	private MediaCodec videoEncoder, audioEncoder;
	private MediaCodec.BufferInfo videoBufferInfo, audioBufferInfo;
	private MediaMuxer muxer;
	/**
	 * Stays -1 until the encoder reports its output format and the track is added; checkStartMuxer
	 * reads the sign to tell whether the track is ready.
	 */
	private int videoTrackIndex = -1;
	private int audioTrackIndex = -1;
	private boolean muxerStarted = false;
	/**
	 * True only when start_recording got non-empty PCM data; the muxer then waits for an audio
	 * track as well as the video one.
	 */
	private boolean expectsAudio = false;
	/**
	 * Counts queued frames, and the video timestamp is derived from it rather than from wall time.
	 */
	private long videoFrameIndex = 0;
	// Samples that came out before the muxer started, written once it starts.
	private final List<PendingSample> pendingSamples = new ArrayList<>();

	// Audio state
	private byte[] pcmData = null;
	/**
	 * Byte position of the next PCM byte to hand to the audio encoder.
	 */
	private int pcmOffset = 0;
	private int audioSampleRate = 44100;
	private boolean isStereo = true;
	/**
	 * Timestamp in microseconds of the next audio chunk, advanced by the number of samples in each
	 * chunk.
	 */
	private long audioPtsUs = 0;

	public AndroidVideoEncoder(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "AndroidVideoEncoder";
	}

	@Override
	public List<String> getPluginMethods() {
		return Arrays.asList("start_recording", "encode_frame", "stop_recording");
	}

	// A copy of a sample, so that its codec buffer can be released before the muxer takes it.
	private static class PendingSample {
		final int trackIndex;
		final ByteBuffer data;
		final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

		PendingSample(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
			this.trackIndex = trackIndex;
			// The drain methods set the source's position and limit to offset and offset plus
			// size, so the copy holds exactly size bytes and its info starts at 0.
			data = ByteBuffer.allocateDirect(bufferInfo.size);
			data.put(buffer);
			data.flip();
			info.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
		}
	}

	/**
	 * Before the muxer starts, a copy is queued, because the caller releases the codec buffer as
	 * soon as this returns.
	 */
	private void writeSample(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
		if (muxerStarted)
			muxer.writeSampleData(trackIndex, buffer, bufferInfo);
		else
			pendingSamples.add(new PendingSample(trackIndex, buffer, bufferInfo));
	}

	/**
	 * A muxer accepts no new tracks after start, so it waits for the video track and, if audio is
	 * expected, the audio track. Queued samples are then written in arrival order.
	 */
	private void checkStartMuxer() {
		if (muxerStarted)
			return;
		boolean videoReady = videoTrackIndex >= 0;
		boolean audioReady = !expectsAudio || audioTrackIndex >= 0;
		if (videoReady && audioReady) {
			muxer.start();
			muxerStarted = true;
			for (PendingSample sample : pendingSamples)
				muxer.writeSampleData(sample.trackIndex, sample.data, sample.info);
			pendingSamples.clear();
		}
	}

	private void drainAudioEncoder(boolean endOfStream) {
		while (true) {
			int outIndex = audioEncoder.dequeueOutputBuffer(audioBufferInfo, 10000);
			// With no output ready, a normal drain returns to the caller, but an end-of-stream
			// drain keeps polling until the flagged buffer comes out.
			if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (endOfStream)
					continue;
				break;
			} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat newFormat = audioEncoder.getOutputFormat();
				audioTrackIndex = muxer.addTrack(newFormat);
				checkStartMuxer();
			} else if (outIndex >= 0) {
				ByteBuffer outBuffer = audioEncoder.getOutputBuffer(outIndex);
				// Empty buffers, such as the one carrying only the end-of-stream flag, are
				// released without being written.
				if (audioBufferInfo.size != 0) {
					outBuffer.position(audioBufferInfo.offset);
					outBuffer.limit(audioBufferInfo.offset + audioBufferInfo.size);
					writeSample(audioTrackIndex, outBuffer, audioBufferInfo);
				}
				audioEncoder.releaseOutputBuffer(outIndex, false);
				if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					break;
			}
		}
	}
	
	/**
	 * Same loop as drainAudioEncoder, for the video encoder and its track.
	 */
	private void drainVideoEncoder(boolean endOfStream) {
		while (true) {
			int outIndex = videoEncoder.dequeueOutputBuffer(videoBufferInfo, 10000);
			if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (endOfStream)
					continue;
				break;
			} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat newFormat = videoEncoder.getOutputFormat();
				videoTrackIndex = muxer.addTrack(newFormat);
				checkStartMuxer();
			} else if (outIndex >= 0) {
				ByteBuffer outBuffer = videoEncoder.getOutputBuffer(outIndex);
				if (videoBufferInfo.size != 0) {
					outBuffer.position(videoBufferInfo.offset);
					outBuffer.limit(videoBufferInfo.offset + videoBufferInfo.size);
					writeSample(videoTrackIndex, outBuffer, videoBufferInfo);
				}
				videoEncoder.releaseOutputBuffer(outIndex, false);
				if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					break;
			}
		}
	}

	@UsedByGodot
	public boolean start_recording(String path, int width, int height, int fps, byte[] audioData, int mixRate, boolean stereo) {
		mWidth = width;
		mHeight = height;
		mFps = fps;
		videoFrameIndex = 0;
		
		// Setup Audio State
		pcmData = audioData;
		pcmOffset = 0;
		audioSampleRate = mixRate;
		isStereo = stereo;
		audioPtsUs = 0;
		// A null or empty array gives a video-only file: no audio encoder is made and the muxer
		// starts on the video track alone.
		expectsAudio = (audioData != null && audioData.length > 0);
		
		try {
			videoBufferInfo = new MediaCodec.BufferInfo();
			audioBufferInfo = new MediaCodec.BufferInfo();
			
			// 1. Setup Video Encoder
			MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
			videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
			// 24 Mbit/s video with one key frame every second.
			videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 24000000);
			videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
			videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			
			videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			videoEncoder.start();

			// 2. Setup Audio Encoder
			if (expectsAudio) {
				// Channel count follows the stereo flag, 2 or 1.
				MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, audioSampleRate, isStereo ? 2 : 1);
				audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
				audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				
				audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
				audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				audioEncoder.start();
			}

			// 3. Setup Muxer
			muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			// Reset once the muxer exists, so samples and track indices from an earlier recording
			// are not carried over.
			muxerStarted = false;
			pendingSamples.clear();
			videoTrackIndex = -1;
			audioTrackIndex = -1;

			return true;
		} catch (Exception e) {
			Log.e(TAG, "Failed to start recording: " + e.getMessage());
			// Encoders that did start are released, so that later calls see no recording.
			if (videoEncoder != null) {
				videoEncoder.release();
				videoEncoder = null;
			}
			if (audioEncoder != null) {
				audioEncoder.release();
				audioEncoder = null;
			}
			return false;
		}
	}

	// --- HELPER: RGBA to NV12 Converter ---
	private byte[] rgbaToNv12(byte[] rgba, int width, int height) {
		byte[] nv12 = new byte[width * height * 3 / 2];
		int yStartIndex = 0;
		int uvStartIndex = width * height;
		int yIndex = 0;
		int uvIndex = 0;
		int inputIndex = 0;

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int r = rgba[inputIndex + 0] & 0xFF;
				int g = rgba[inputIndex + 1] & 0xFF;
				int b = rgba[inputIndex + 2] & 0xFF;
				inputIndex += 4;

				// Fixed-point BT.601 limited-range formulas scaled by 256: black gives Y 16 and
				// white gives (56100+128)>>8 + 16 = 235.
				int Y = ((  66 * r + 129 * g +  25 * b + 128) >> 8) + 16;
				int U = (( -38 * r -  74 * g + 112 * b + 128) >> 8) + 128;
				int V = ((  112 * r -  94 * g -  18 * b + 128) >> 8) + 128;

				nv12[yStartIndex + yIndex++] = (byte) Math.max(0, Math.min(255, Y));

				// Even rows write width/2 pairs, which is width bytes, and odd rows write none.
				if (y % 2 == 0 && x % 2 == 0) {
					nv12[uvStartIndex + uvIndex++] = (byte) Math.max(0, Math.min(255, U));
					nv12[uvStartIndex + uvIndex++] = (byte) Math.max(0, Math.min(255, V));
				}
			}
		}
		return nv12;
	}

	// --- HELPER: NV12 into a YUV 4:2:0 image's planes, by their row and pixel strides ---
	private void copyNv12ToImage(byte[] nv12, Image image) {
		Image.Plane[] planes = image.getPlanes();
		ByteBuffer yPlane = planes[0].getBuffer();
		for (int y = 0; y < mHeight; y++) {
			// The row stride can exceed the width because of padding, so each row is positioned
			// separately.
			yPlane.position(y * planes[0].getRowStride());
			yPlane.put(nv12, y * mWidth, mWidth);
		}
		ByteBuffer uPlane = planes[1].getBuffer();
		ByteBuffer vPlane = planes[2].getBuffer();
		int uvStartIndex = mWidth * mHeight;
		for (int y = 0; y < mHeight / 2; y++) {
			for (int x = 0; x < mWidth / 2; x++) {
				// Each NV12 chroma row holds mWidth/2 pairs, i.e. mWidth bytes. For width 4, y 1,
				// x 1, the offset from uvStartIndex is 4+2=6.
				int uvIndex = uvStartIndex + y * mWidth + x * 2;
				uPlane.put(y * planes[1].getRowStride() + x * planes[1].getPixelStride(), nv12[uvIndex]);
				vPlane.put(y * planes[2].getRowStride() + x * planes[2].getPixelStride(), nv12[uvIndex + 1]);
			}
		}
	}

	@UsedByGodot
	public void encode_frame(byte[] rgbaPixels) {
		if (videoEncoder == null)
			return;

		// Calculate current video timestamp based on frame counter
		long videoPtsUs = (videoFrameIndex * 1000000L) / mFps;
		
		// --- FEED AUDIO BEFORE VIDEO ---
		// To keep A/V synced, feed audio samples up to the current video timestamp
		if (expectsAudio && audioEncoder != null) {
			// The <= queues audio up to and including this frame's instant. Each pass drains
			// output, which frees input buffers for the next chunk.
			while (audioPtsUs <= videoPtsUs && pcmOffset < pcmData.length) {
				int inputBufferIndex = audioEncoder.dequeueInputBuffer(10000);
				if (inputBufferIndex >= 0) {
					ByteBuffer inputBuffer = audioEncoder.getInputBuffer(inputBufferIndex);
					inputBuffer.clear();
					
					// Each chunk fills the input buffer's whole capacity; only the last one can be
					// shorter.
					int chunkSize = inputBuffer.capacity();
					int remaining = pcmData.length - pcmOffset;
					int toWrite = Math.min(chunkSize, remaining);
					
					inputBuffer.put(pcmData, pcmOffset, toWrite);
					audioEncoder.queueInputBuffer(inputBufferIndex, 0, toWrite, audioPtsUs, 0);
					pcmOffset += toWrite;
					
					// Estimate new PTS
					int samplesRead = toWrite / (2 * (isStereo ? 2 : 1));
					audioPtsUs += (samplesRead * 1000000L) / audioSampleRate;
				}
				drainAudioEncoder(false);
			}
		}

		// --- FEED VIDEO ---
		byte[] nv12Data = rgbaToNv12(rgbaPixels, mWidth, mHeight);
		
		// If no input buffer frees up within 10 ms, the frame is not queued and videoFrameIndex
		// stays put, so the next frame gets this timestamp.
		int inputBufferIndex = videoEncoder.dequeueInputBuffer(10000);
		if (inputBufferIndex >= 0) {
			// The flexible format's layout is the codec's own (planar or semi-planar, maybe padded),
			// so the frame goes through the input image's planes wherever the codec gives one.
			Image image = videoEncoder.getInputImage(inputBufferIndex);
			if (image != null) {
				copyNv12ToImage(nv12Data, image);
			} else {
				ByteBuffer inputBuffer = videoEncoder.getInputBuffer(inputBufferIndex);
				inputBuffer.clear();
				inputBuffer.put(nv12Data);
			}
			// The size passed is the NV12 length even when the data went through the image planes.
			videoEncoder.queueInputBuffer(inputBufferIndex, 0, nv12Data.length, videoPtsUs, 0);
			videoFrameIndex++;
		}

		// Drain Video Output
		drainVideoEncoder(false);
	}

	@UsedByGodot
	public boolean stop_recording() {
		boolean finished = true;
		if (expectsAudio && audioEncoder != null) {
			// Whatever PCM remains is fed regardless of video time, with timestamps continuing
			// from audioPtsUs.
			while (pcmOffset < pcmData.length) {
				int inputBufferIndex = audioEncoder.dequeueInputBuffer(10000);
				if (inputBufferIndex >= 0) {
					ByteBuffer inputBuffer = audioEncoder.getInputBuffer(inputBufferIndex);
					inputBuffer.clear();
					int chunkSize = inputBuffer.capacity();
					int remaining = pcmData.length - pcmOffset;
					int toWrite = Math.min(chunkSize, remaining);
					inputBuffer.put(pcmData, pcmOffset, toWrite);
					audioEncoder.queueInputBuffer(inputBufferIndex, 0, toWrite, audioPtsUs, 0);
					pcmOffset += toWrite;
					int samplesRead = toWrite / (2 * (isStereo ? 2 : 1));
					audioPtsUs += (samplesRead * 1000000L) / audioSampleRate;
				}
				drainAudioEncoder(false);
			}

			// An empty buffer carrying only the EOS flag ends the stream, so the following drain can
			// wait for it. Output is drained until an input buffer is free to carry it.
			int inputBufferIndex;
			while ((inputBufferIndex = audioEncoder.dequeueInputBuffer(10000)) < 0)
				drainAudioEncoder(false);
			audioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			drainAudioEncoder(true);
		}

		if (videoEncoder != null) {
			int inputBufferIndex;
			// Same end-of-stream handshake as for audio: drain until an input buffer is free,
			// queue an empty flagged buffer, then drain until the flag comes out.
			while ((inputBufferIndex = videoEncoder.dequeueInputBuffer(10000)) < 0)
				drainVideoEncoder(false);
			videoEncoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			drainVideoEncoder(true);
		}

		if (videoEncoder != null) {
			// Stop errors are ignored so that release still runs.
			try { videoEncoder.stop(); } catch (Exception e) {}
			videoEncoder.release();
			videoEncoder = null;
		}
		if (audioEncoder != null) {
			try { audioEncoder.stop(); } catch (Exception e) {}
			audioEncoder.release();
			audioEncoder = null;
		}
		if (muxer != null) {
			// Stopping a muxer that never started throws, so only a started one is stopped;
			// release runs either way.
			if (muxerStarted) {
				try {
					muxer.stop();
				} catch (Exception e) {
					Log.e(TAG, "Failed to finish recording: " + e.getMessage());
					finished = false;
				}
			}
			muxer.release();
			muxer = null;
		}
		// Drops the reference to the caller's audio array.
		pcmData = null;
		return finished;
	}
}
