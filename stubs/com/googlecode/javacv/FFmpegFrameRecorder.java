/*
 * Stand-in for JavaCV's FFmpegFrameRecorder, written for this project with only the members that
 * VideoExporter calls. It hands the frames and the samples on to jcodec, which writes an .mp4
 * with an H.264 video track and a 16-bit PCM sound track.
 */
package com.googlecode.javacv;

import android.graphics.Bitmap;

import com.googlecode.javacpp.BytePointer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;
import org.jcodec.scale.RgbToYuv420j;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class FFmpegFrameRecorder {
	/** The only pixel format taken: 8-bit R, G, B, A in memory order. */
	public static final int PIX_FMT_RGBA = 28;

	private final File file;
	private final int width;
	private final int height;
	private final int channels;
	private double frameRate = 25;
	private int sampleRate = 22050;
	// The fixed bits per macroblock of the video; 0 lets the encoder choose
	private int quality;

	private SeekableByteChannel channel;
	private MP4Muxer muxer;
	private H264Encoder encoder;
	private MuxerTrack videoTrack;
	private PCMMP4MuxerTrack audioTrack;
	private Picture rgb;
	private Picture yuv;
	private long frameNo;

	public FFmpegFrameRecorder(File file, int width, int height, int channels) {
		this.file = file;
		// H.264 takes even sizes only
		this.width = width & ~1;
		this.height = height & ~1;
		this.channels = channels;
	}

	/** Sets the container format; only "mp4" is written. */
	public void setFormat(String format) {
		// Any format but mp4 throws here, whereas JavaCV hands the name to FFmpeg, which writes
		// many containers.
		if (!"mp4".equals(format))
			throw new IllegalArgumentException("Unsupported format: " + format);
	}

	/** Sets the frames per second. */
	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	/** Sets the video quality in bits per macroblock; 0 lets the encoder choose. */
	public void setVideoQuality(int quality) {
		this.quality = quality;
	}

	/** Sets the sound track's sample rate. */
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/** Opens the file and starts both tracks. */
	public void start() throws IOException {
		channel = NIOUtils.writableChannel(file);
		muxer = MP4Muxer.createMP4MuxerToChannel(channel);
		encoder = quality > 0 ? new H264Encoder(new H264FixedRateControl(quality)) : H264Encoder.createH264Encoder();
		videoTrack = muxer.addVideoTrack(Codec.H264,
				VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
		audioTrack = muxer.addPCMAudioTrack(channels == 2 ? AudioFormat.STEREO_S16_LE(sampleRate)
				: AudioFormat.MONO_S16_LE(sampleRate));
		rgb = Picture.create(width, height, ColorSpace.RGB);
		yuv = Picture.create(width, height, ColorSpace.YUV420J);
	}

	/** A buffer for one frame. */
	public BytePointer createFrameBuffer() {
		return new BytePointer(width * height * 4);
	}

	/** Copies the bitmap, scaled to the video's size, into the frame buffer. */
	public void copyBitmap(Bitmap bitmap, BytePointer data, int pixelFormat) {
		if (pixelFormat != PIX_FMT_RGBA)
			throw new IllegalArgumentException("Unsupported pixel format: " + pixelFormat);
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		int[] pixels = new int[width * height];
		scaled.getPixels(pixels, 0, width, 0, 0, width, height);
		if (scaled != bitmap)
			scaled.recycle();
		byte[] rgba = data.array();
		for (int i = 0; i < pixels.length; i++) {
			rgba[i * 4] = (byte) (pixels[i] >> 16);
			rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
			rgba[i * 4 + 2] = (byte) pixels[i];
			rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
		}
	}

	/** Encodes the frame buffer as the next video frame. */
	public void recordFrame(BytePointer data) throws IOException {
		byte[] rgba = data.array();
		byte[] plane = rgb.getPlaneData(0);
		// jcodec keeps 8-bit samples as value - 128
		for (int i = 0, j = 0; i < plane.length; i += 3, j += 4) {
			plane[i] = (byte) ((rgba[j] & 0xFF) - 128);
			plane[i + 1] = (byte) ((rgba[j + 1] & 0xFF) - 128);
			plane[i + 2] = (byte) ((rgba[j + 2] & 0xFF) - 128);
		}
		new RgbToYuv420j().transform(rgb, yuv);
		ByteBuffer out = ByteBuffer.allocate(encoder.estimateBufferSize(yuv));
		org.jcodec.common.VideoEncoder.EncodedFrame frame = encoder.encodeFrame(yuv, out);
		int timescale = (int) Math.round(frameRate * 1000);
		videoTrack.addFrame(Packet.createPacket(frame.getData(), frameNo * 1000, timescale, 1000, frameNo,
				frame.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
		frameNo++;
	}

	/** Adds 16-bit samples to the sound track. */
	public void recordSamples(Buffer[] samples) throws IOException {
		for (Buffer buffer : samples) {
			// Only ShortBuffers are taken; other buffer types throw ClassCastException here,
			// whereas JavaCV also converts float and other sample buffers.
			ShortBuffer shorts = (ShortBuffer) buffer;
			ByteBuffer bytes = ByteBuffer.allocate(shorts.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN);
			bytes.asShortBuffer().put(shorts);
			audioTrack.addSamples(bytes);
		}
	}

	/** Finishes the file. */
	public void stop() throws IOException {
		try {
			muxer.finish();
		} finally {
			release();
		}
	}

	/** Closes the file without finishing it. */
	public void release() throws IOException {
		if (channel != null) {
			channel.close();
			channel = null;
		}
	}
}
