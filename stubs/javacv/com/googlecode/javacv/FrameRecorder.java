/*
 * Replacement for JavaCV's FrameRecorder (com.googlecode.javacv is not served by a registry).
 * It keeps the members that CameraView calls; FFmpegFrameRecorder does the encoding.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

public abstract class FrameRecorder {

    protected String format;
    protected int videoCodec;
    protected int pixelFormat;
    protected long timestamp;

    public void setFormat(String format) {
        this.format = format;
    }

    public void setVideoCodec(int videoCodec) {
        this.videoCodec = videoCodec;
    }

    public void setPixelFormat(int pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    /** Time of the next frame in microseconds. */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public abstract void start() throws Exception;

    public abstract boolean record(IplImage image) throws Exception;

    public abstract void stop() throws Exception;

    public abstract void release() throws Exception;

    public static class Exception extends java.lang.Exception {
        public Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
