/*
 * Replacement for JavaCV's FFmpegFrameRecorder (not served by a registry): it writes the NV21
 * frames that CameraView puts into the image as a real H.264 MP4, encoded by the served jcodec.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

public class FFmpegFrameRecorder extends FrameRecorder {

    /** Frames per second written into the file. */
    private static final int FRAME_RATE = 10;

    private final String filename;
    private final int imageWidth;
    private final int imageHeight;
    private SequenceEncoder encoder;

    /**
     * Unlike JavaCV, this stub ignores audioChannels and the set format, codec, pixel format and
     * timestamp, and writes every frame at FRAME_RATE.
     */
    public FFmpegFrameRecorder(String filename, int imageWidth, int imageHeight, int audioChannels) {
        this.filename = filename;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    public void start() throws Exception {
        try {
            encoder = SequenceEncoder.createSequenceEncoder(new File(filename), FRAME_RATE);
        } catch (IOException e) {
            throw new Exception("start failed for " + filename, e);
        }
    }

    /**
     * Encodes the image's NV21 bytes: the Y plane, then V and U interleaved at a quarter size.
     */
    @Override
    public boolean record(IplImage image) throws Exception {
        ByteBuffer nv21 = image.getByteBuffer();
        int ySize = imageWidth * imageHeight;
        Picture picture = Picture.create(imageWidth, imageHeight, ColorSpace.YUV420J);
        byte[] y = picture.getPlaneData(0);
        byte[] u = picture.getPlaneData(1);
        byte[] v = picture.getPlaneData(2);
        for (int i = 0; i < ySize; i++) {
            y[i] = (byte) ((nv21.get(i) & 0xFF) - 128);
        }
        for (int i = 0; i < u.length; i++) {
            v[i] = (byte) ((nv21.get(ySize + 2 * i) & 0xFF) - 128);
            u[i] = (byte) ((nv21.get(ySize + 2 * i + 1) & 0xFF) - 128);
        }
        Picture rgb = Picture.create(imageWidth, imageHeight, ColorSpace.RGB);
        ColorUtil.getTransform(ColorSpace.YUV420J, ColorSpace.RGB).transform(picture, rgb);
        try {
            encoder.encodeNativeFrame(rgb);
        } catch (IOException e) {
            throw new Exception("record failed", e);
        }
        return true;
    }

    @Override
    public void stop() throws Exception {
        try {
            encoder.finish();
        } catch (IOException e) {
            throw new Exception("stop failed", e);
        }
    }

    @Override
    public void release() throws Exception {
        encoder = null;
    }
}
