package de.melrato.sbm.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Helper class to fetch camera images.
 * 
 * IP Camera image fetching is done with special "stream" objects
 * that read only a limited amount of data from the response instead
 * of reading all the data.
 * 
 * The image range is then extracted and the bitmap returned.
 * 
 */
public class Camera {
    private static final String TAG = "Camera";

    /**
     * Interface definition for a callback to be invoked when image(s) are
     * complete.
     */
    public interface CameraImageCallback {
        /**
         * Called when images are ready or null is not reachable.
         */
        void imagesReceived(List<Bitmap> bitmaps);
    }

    /**
     * Asynchronous task to fetch image objects from camera(s).
     */
    public static class CameraImageTask extends AsyncTask<Uri, Void, List<Bitmap>> {
        private CameraImageCallback mCallback = null;
        private DefaultHttpClient client;

        public CameraImageTask(CameraImageCallback callback) {
            mCallback = callback;
        }

        @Override
        protected List<Bitmap> doInBackground(Uri... params) {
            List<Bitmap> bitmaps = new ArrayList<Bitmap>();
            for (Uri uri : params) {
                Bitmap bmp = null;
                // A failed request yields a null stream, and a null bitmap is still added, so the
                // result list matches params by index.
                CameraStream stream = createStreamFromUri(uri);
                if (stream != null) {
                    try {
                        bmp = stream.getBitmap();
                    } catch (IOException ex) {
                        Log.e(TAG, "Failed to fetch bitmap from camera stream", ex);
                    }
                }
                client.getConnectionManager().shutdown(); // closes the stream's connection
                bitmaps.add(bmp);
            }
            return bitmaps;
        }

        @Override
        protected void onPostExecute(List<Bitmap> result) {
            if (mCallback != null) {
                mCallback.imagesReceived(result);
            }
        }

        private CameraStream createStreamFromUri(Uri uri) {
            CameraStream stream = null;
            // Each URI gets a new client with default timeouts, so an unreachable camera can block
            // for a long time; it is shut down once its image is read.
            client = new DefaultHttpClient();
            try {
                HttpGet request = new HttpGet(uri.toString());
                HttpResponse response = null;
                response = client.execute(request);
                stream = new CameraStream(response.getEntity().getContent());
            } catch (ClientProtocolException e) {
                Log.w("CameraStreamThread", "Failed to perform HTTP request!", e);
            } catch (IOException e) {
                Log.w("CameraStreamThread", "Failed to perform HTTP request!", e);
            }
            return stream;
        }
    }

    /**
     * Special input stream that wraps multi-part response in IP Camera You can
     * use this stream class to read a bitmap object only from the multi-part
     * response.
     */
    private static class CameraStream extends DataInputStream {
        /**
         * Frames must start within the first 50000 bytes and fit inside the mark limit. Otherwise
         * reset fails or no frame is found.
         */
        private static final int BUFFER_SIZE = 50000;
        // Start of frame characters (bytes)
        private final byte[] SOF = {
                -1, -40
        };
        // End of frame characters (bytes)
        private final byte[] EOF = {
                -1, -39
        };

        public CameraStream(InputStream in) {
            // Create a buffered stream with a maximum frame size of 50kB
            super(new BufferedInputStream(in, BUFFER_SIZE));
        }

        public Bitmap getBitmap() throws IOException {
            Bitmap bmp = null;

            // The search consumes bytes, so mark/reset rewinds to the start before the frame is
            // read for real.
            mark(BUFFER_SIZE);

            // Extract the buffered bytes to be decoded to be a frame and decode
            // the buffered bytes as bitmap.
            FrameRange frameRange = findNextFrameRange(SOF, EOF);
            reset();

            if (frameRange.isValid()) {
                bmp = getBitmapFromRange(frameRange);
            }

            return bmp;
        }

        /**
         * Helper method to read a bitmap from the current position in input
         * stream.
         */
        private Bitmap getBitmapFromRange(FrameRange frameRange) throws IOException {
            if (frameRange.location > 0) {
                skipBytes(frameRange.location);
            }
            byte[] buffer = new byte[frameRange.length];
            readFully(buffer);

            return BitmapFactory.decodeStream(new ByteArrayInputStream(buffer));
        }

        /**
         * Helper method. Finds the start and end position of next bitmap frame.
         * Locations are relative to current position.
         */
        private FrameRange findNextFrameRange(byte[] sof, byte[] eof) throws IOException {
            FrameRange range = new FrameRange();

            // The end-marker search continues from the current stream position, yet it passes the
            // start location as the loop index base.
            int location = findLocation(sof, 0);
            if (location >= 0) {
                int location2 = findLocation(eof, location);
                if (location < location2) {
                    range.location = location;
                    // location2 is the index of the end marker. The range already spans start to
                    // end marker excluding its 2 bytes, so adding sof.length over-reads by 2. For
                    // example, start 10 and end 100 give length 94, where bytes 10..101 are only
                    // 92.
                    range.length = location2 - location + sof.length + eof.length;
                }
            }

            return range;
        }

        /**
         * Helper method to search through the input stream and seek the stream
         * to the position of the byte array pattern.
         * 
         * @param pattern Byte array pattern to search for
         * @param offset Starting location of search process
         * @return Offset position of pattern within stream. -1 if pattern could
         *         not be found.
         */
        private int findLocation(byte[] pattern, int offset) throws IOException {
            int location = -1;
            int n = 0;
            // The loop variable only counts bytes against BUFFER_SIZE. Each iteration consumes one
            // byte from the stream.
            for (int i = offset; i < BUFFER_SIZE; i++) {
                byte b = (byte) readUnsignedByte();
                if (b == pattern[n]) {
                    n++;
                } else if (n > 0) {
                    // Resets on a mismatch; the current byte may start the pattern anew.
                    n = (b == pattern[0]) ? 1 : 0;
                }
                if (n == pattern.length) {
                    location = i - n + 1;
                    break;
                }
            }
            return location;
        }

        /**
         * Class that stores location information of a bitmap found in frame.
         */
        private class FrameRange {
            /**
             * A location of -1 marks "not found", so isValid is false and getBitmap returns null.
             */
            public int location = -1;
            public int length = 0;

            public boolean isValid() {
                return (location >= 0) && (length >= 0);
            }
        }
    }
}
