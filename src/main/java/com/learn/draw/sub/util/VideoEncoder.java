/*
 * Records frames drawn on a Canvas into an H.264 MP4 file, using a MediaCodec fed from a Surface
 * and a MediaMuxer. Callers create an instance, then for each frame call beginFrame, draw on the
 * returned Canvas and hand it to endFrame, and call finish once at the end. beginFrame first moves
 * any ready encoded output into the muxer, while finish signals end of stream, drains until the
 * codec reports it and releases everything. The muxer track starts only when the codec reports its
 * output format.
 */
package com.learn.draw.sub.util;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoEncoder {

    private MediaCodec encoder;
    private Surface inputSurface;
    private MediaMuxer muxer;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Advanced by 1000000/18 = 55555 µs for each written sample, matching the 18 fps set in
     * setupEncoder.
     */
    private long presentationTimeUs;
    private int trackIndex;
    /**
     * Lets drainEncoder reject a second output-format change and refuse data before the muxer has
     * started.
     */
    private boolean muxerStarted;
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    /**
     * On a setup IOException, any partly created objects are released before the error is rethrown
     * unchecked.
     */
    private VideoEncoder(String filePath, int width, int height, int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        try {
            setupEncoder(new File(filePath));
        } catch (IOException e) {
            releaseEncoder();
            throw new RuntimeException(e);
        }

        // Each array holds width*height ints, for example 921600 for 720x1280.
        pixels = new int[width * height];
        scratchPixels = new int[width * height];
    }

    public static VideoEncoder create(String filePath, int width, int height){
        return new VideoEncoder(filePath, width, height, 0, 0);
    }

    /**
     * Draining first frees output buffers so the codec can keep taking frames. Returns null when
     * the surface cannot be locked.
     */
    public Canvas beginFrame(){
        drainEncoder(false);
        Canvas canvas = null;
        try {
            canvas = inputSurface.lockCanvas(null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Surface.OutOfResourcesException e) {
            e.printStackTrace();
        }
        return canvas;
    }

    /**
     * Posting hands the drawn frame to the encoder; each Canvas from beginFrame must come back
     * here before the next beginFrame.
     */
    public void endFrame(Canvas canvas){
        inputSurface.unlockCanvasAndPost(canvas);
    }

    /**
     * Must be the last call, since releaseEncoder sets the codec, surface and muxer to null.
     */
    public void finish(){
        drainEncoder(true);
        releaseEncoder();
    }

    private void setupEncoder(File outputFile) throws IOException {
        bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                width, height);

        // Surface color format is required for createInputSurface; the stream is 4 Mbps at 18 fps
        // with a key frame every 5 seconds.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 18);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        Log.d("SoftInput", "format: " + format);

        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be created after configure and before start.
        inputSurface = encoder.createInputSurface();
        encoder.start();

        Log.d("SoftInput", "output will go to " + outputFile);
        muxer = new MediaMuxer(outputFile.toString(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // trackIndex stays -1 until the first INFO_OUTPUT_FORMAT_CHANGED in drainEncoder.
        trackIndex = -1;
        muxerStarted = false;
    }

    /**
     * Each object is released only if it was created, so this also runs after a partial setup.
     */
    private void releaseEncoder() {
        Log.d("SoftInput", "releasing encoder objects");
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (muxer != null) {
            muxer.stop();
            muxer.release();
            muxer = null;
        }
    }

    /**
     * With endOfStream false, it returns as soon as the codec has no output within the timeout.
     * With true, it keeps polling until a buffer flagged END_OF_STREAM arrives.
     */
    private void drainEncoder(boolean endOfStream) {
        Log.d("SoftInput",
                "drainEncoder(" + endOfStream + ")");
        if (endOfStream) {
            Log.d("SoftInput", "sending EOS to encoder");
            encoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) {
            // The timeout is in microseconds, so 10000 waits up to 10 ms.
            int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break; // out of while
                } else {
                    Log.d("SoftInput",
                            "no output available, " +
                            "spinning to await EOS");
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers,
                // and should only happen once
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();
                Log.d("SoftInput",
                        "encoder output format changed: " + newFormat);
                // addTrack and start must precede every writeSampleData, which is why data that
                // arrives earlier throws below.
                trackIndex = muxer.addTrack(newFormat);

                muxer.start();
                muxerStarted = true;
            } else if (outputBufferIndex < 0) {
                Log.w("SoftInput",
                        "unexpected result from encoder.dequeueOutputBuffer: " +
                        outputBufferIndex);
            } else {
                ByteBuffer encoderOutputBuffer =
                        encoderOutputBuffers[outputBufferIndex];

                if (encoderOutputBuffer == null) {
                    throw new RuntimeException(
                            "encoderOutputBuffer " +
                            outputBufferIndex +
                            " was null");
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // do not send the codec config data to the muxer.
                    // the muxer is given it by the call to
                    // addTrack() and start().
                    Log.d("SoftInput",
                            "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // Setting size to 0 skips writing this buffer while still releasing it to the
                    // codec below.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    encoderOutputBuffer.position(bufferInfo.offset);
                    encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                    // The codec's timestamp is replaced by a counter: the first sample gets 0, the
                    // second 55555 and the third 111110.
                    bufferInfo.presentationTimeUs = presentationTimeUs;
                    presentationTimeUs += 1000*1000/18;

                    muxer.writeSampleData(trackIndex,
                            encoderOutputBuffer,
                            bufferInfo);

                    Log.d("SoftInput", "sent " +
                            bufferInfo.size +
                            " bytes to muxer");

                }

                // Every dequeued buffer goes back to the codec, including skipped config buffers,
                // so the codec keeps output buffers to fill.
                encoder.releaseOutputBuffer(outputBufferIndex, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w("SoftInput", "reached end of stream unexpectedly");
                    } else {
                        Log.d("SoftInput",
                                "end of stream reached");
                    }
                    break; // out of while
                }
            }
            }

        }
    int[] pixels;
    int[] scratchPixels;
}
