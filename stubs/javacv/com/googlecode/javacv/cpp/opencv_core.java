/*
 * Replacement for JavaCV's opencv_core (not served by a registry): an image is a plain byte
 * buffer of width * height * channels bytes.
 */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {

    public static final int IPL_DEPTH_8U = 8;

    public static class IplImage {
        private final ByteBuffer buffer;

        private IplImage(int size) {
            buffer = ByteBuffer.allocate(size);
        }

        public static IplImage create(int width, int height, int depth, int channels) {
            // Unpadded rows, unlike OpenCV's aligned widthStep.
            return new IplImage(width * height * channels * (depth / 8));
        }

        public ByteBuffer getByteBuffer() {
            return buffer;
        }
    }
}
