package de.melrato.sbm.camaraview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.view.TextureView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A TextureView's lockCanvas and its SurfaceTextureListener both need API level 14.
 */
@TargetApi(14)
public class CameraTextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = CameraTextureView.class.getSimpleName();

    private final TextureView mTextureView;
    private Uri mStreamUri;
    private String mType;
    private CameraStreamThread mThread;
    private Bitmap mBackground;

    public CameraTextureView(final TextureView textureView) {
        mTextureView = textureView;
        mStreamUri = null;
        mType = null;
        mBackground = null;
    }

    public void setStreamUri(final Uri uri) {
        mStreamUri = uri;
    }

    public void setType(final String type) {
        mType = type;
    }

    public void setBackground(final Bitmap background) {
        mBackground = background;
    }

    /**
     * Leaves mBackground at its default of null, so nothing is drawn until a frame arrives.
     */
    @Deprecated
    public CameraTextureView(final TextureView textureView, final Uri uri, final String type) {
        mTextureView = textureView;
        mStreamUri = uri;
        mType = type;
    }

    /**
     * Stops playback
     */
    public void stopPlayback() {
        // Safe to call repeatedly, because the field is cleared after the first stop.
        if (mThread != null) {
            mThread.stopRendering();
            mThread = null;
        }
    }

    /**
     * Starts playback of camera video stream.
     *
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureAvailable(android.graphics.SurfaceTexture, int, int)
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        final String TAG = CameraTextureView.TAG+"/onSurfaceTextureAvailable";

        // Paints the background once, so the view is not blank while the first frame is fetched.
        if (mBackground != null && mTextureView != null) {
            final Canvas canvas = mTextureView.lockCanvas();
            if (canvas != null) {
                Paint paint = new Paint();
                Rect rect = getDrawingRect(mBackground);
                canvas.drawBitmap(mBackground,
                        null,
                        rect,
                        paint);
                // Post only a canvas that was actually locked. lockCanvas returns null when the
                // surface is not ready.
                mTextureView.unlockCanvasAndPost(canvas);
            }
        }
        // Without both the type and the URI, only the background is shown and no thread is
        // started.
        if (mType != null && mStreamUri != null) {
            // The type is compared case-insensitively. This value selects the polling thread
            // instead of the multipart thread.
            if ("avu9x".equalsIgnoreCase(mType)) {
                Log.d(TAG, "We are going to start reduced video thread now.");
                mThread = new CameraReducedStreamThread(mTextureView, mStreamUri);
            }
            else {
                Log.d(TAG, "We are going to start video thread now.");
                mThread = new CameraStreamThread(mTextureView, mStreamUri);
            }
            // Naming the thread after the URI makes it identifiable in the start and stop logs.
            mThread.setName(mStreamUri.toString());
            Log.d(TAG, "Starting thread "+mThread.getId()+", "+mThread.getName()+", "+mThread.getClass());
            mThread.start();
        }
    }

    /**
     * Returns drawing rectangle for bitmap according to size of mTextureView
     * @return
     */
    protected Rect getDrawingRect(final Bitmap bitmap) {
        // Subtracting the view's own left and top gives a rectangle in view-local coordinates. For
        // example, left 20, top 40, right 320, bottom 280 gives (0, 0, 300, 240). The bitmap is
        // stretched to fill this rectangle whatever its size.
        final int transX = mTextureView.getLeft();
        final int transY = mTextureView.getTop();
        return new Rect(mTextureView.getLeft() - transX,
                mTextureView.getTop() - transY,
                mTextureView.getRight() - transX,
                mTextureView.getBottom() - transY);
    }

    /**
     * Does nothing.
     *
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture, int, int)
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    /**
     * Stops playback
     * @return true
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureDestroyed(android.graphics.SurfaceTexture)
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mThread != null) {
            Log.d(TAG, "Stopping thread "+mThread.getId()+", "+mThread.getName()+", "+mThread.getClass());
            mThread.stopRendering();
            mThread = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself once the thread
        // has been told to stop.
        return true;
    }

    /**
     * Does nothing.
     *
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureUpdated(android.graphics.SurfaceTexture)
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Thread for getting and displaying images from stream formed as several images on URI.
     */
    private class CameraReducedStreamThread extends CameraStreamThread {

        private final String TAG = CameraTextureView.TAG+"/CameraReducedStreamThread";

        public CameraReducedStreamThread(final TextureView mSurface, final Uri mUri) {
            super(mSurface, mUri);
        }

        /**
         * Requests a new image from the URI every 5 seconds and draws it, or the background
         * when no image was received.
         *
         * @see de.melrato.sbm.camaraview.CameraTextureView.CameraStreamThread#run()
         */
        @Override
        public void run() {
            final String TAG = this.TAG+".run";

            // The start time stays fixed for the thread's life, while streamId grows by one per
            // request. Together they give every request a distinct req_id, such as
            // "1700000000000.1", then ".2".
            long counter = (new Date()).getTime();
            long streamId = 1L;
            Bitmap bitmap = getNextImage(mUri, counter, streamId);
            Log.d(TAG, "We got bitmap=="+bitmap+" from video stream.");
            Paint paint = new Paint();
            Canvas canvas = null;
            while (mRunning && !Thread.interrupted()) {
                // Lock only when there is something to draw. Otherwise the previous picture stays
                // on screen.
                if (bitmap != null || CameraTextureView.this.mBackground != null) {
                    canvas = mSurface.lockCanvas();
                    Log.d(TAG, "We got canvas=="+canvas+" from mSurface=="+mSurface);
                }
                try {
                    if ((bitmap != null || CameraTextureView.this.mBackground != null)
                            && canvas != null) {
                        Log.d(TAG+getId(), "Bitmap and canvas are not null.");
                        // Opaque black clears the remains of the previous frame before drawing.
                        canvas.drawColor(0xFF000000);
                        Rect rect = getDrawingRect(bitmap != null ? bitmap : CameraTextureView.this.mBackground);
                        Log.d(TAG+getId(), "We have drawing rectangle: "+rect.toShortString());
                        canvas.drawBitmap(bitmap != null ? bitmap : CameraTextureView.this.mBackground,
                                null,
                                rect,
                                paint);
                        if (bitmap != null) {
                            // Each decoded frame is drawn once and then replaced, so its pixel
                            // memory is freed straight away.
                            bitmap.recycle();
                        }
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG+getId(), "We got canvas==null", e);
                } finally {
                    if ((bitmap != null || CameraTextureView.this.mBackground != null)
                            && canvas != null) {
                        // The same condition as the lock, so every locked canvas is posted exactly
                        // once.
                        mSurface.unlockCanvasAndPost(canvas);
                    }
                }
                streamId++;
                Log.d(TAG, "We are going to sleep for 5 seconds now.");
                try {
                    // Polls one image every 5 seconds. stopRendering's interrupt cuts this wait
                    // short.
                    Thread.sleep(5 * 1000);
                }
                catch (InterruptedException e) {
                    // The loop ends once stopRendering() has cleared mRunning.
                }
                Log.d(TAG, "We are going to get next bitmap from stream now.");
                // A null result makes the next pass draw the background, or nothing if there is no
                // background.
                bitmap = getNextImage(mUri, counter, streamId);
                Log.d(TAG, "We got next bitmap=="+bitmap+" from stream.");
            }
        }

        /**
         * Returns a decoded image only for status 200 with a JPEG content type. Any other
         * response, and every caught failure, gives null.
         */
        private Bitmap getNextImage(final Uri uri, final long counter, final long streamId) {
            Bitmap result = null;
            final DefaultHttpClient httpClient = new DefaultHttpClient();

            try {
                HttpGet httpget = new HttpGet(uri.toString()+"?req_id="+counter+"."+streamId);
                HttpResponse response = httpClient.execute(httpget);
                Header type = response.getEntity() == null ? null : response.getEntity().getContentType();
                Log.d(TAG+getId(), "Response content type: "+type);
                Log.d(TAG+getId(), "Response status code: "+response.getStatusLine().getStatusCode()+", means: "+response.getStatusLine().getReasonPhrase());
                if (response.getStatusLine().getStatusCode() == 200
                        && String.valueOf(type).contains("image/jpeg")) {
                    // Buffering reads the whole body into memory before decoding, so the decoder
                    // does not read from the live connection.
                    BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(response.getEntity());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    result = BitmapFactory.decodeStream(bufferedEntity.getContent(), null, options);
                }
            }
            catch (ClientProtocolException e) {
                Log.w(TAG+getId(), "Failed to perform HTTP request!", e);
            }
            catch (IOException e) {
                Log.w(TAG+getId(), "Failed to perform HTTP request!", e);
            } catch (IllegalStateException e) {
                Log.e(TAG, "We have malformed base uri["+uri.toString()+"] for camera stream.", e);
            } finally {
                httpClient.getConnectionManager().shutdown(); // the image is read in full
            }
            return result;
        }

    }

    /**
     * Thread for getting and displaying images from stream formed as multipart.
     */
    private class CameraStreamThread extends Thread {

        private final String TAG = CameraTextureView.TAG+"/CameraStramThread";

        /**
         * Volatile, because stopRendering writes it from another thread while run() reads it every
         * pass.
         */
        protected volatile boolean mRunning = true;
        protected final TextureView mSurface;
        protected Uri mUri;

        public CameraStreamThread(final TextureView surface, final Uri uri) {
            mSurface = surface;
            mUri = uri;
        }

        /**
         * @see Thread#run()
         */
        @Override
        public void run() {
            final String TAG = this.TAG+".run";
            Log.d(TAG+getId(), "Runnig thread for uri: "+mUri.toString());
            CameraStream stream = createStreamFromUri(mUri);
            Log.d(TAG, "We have video stream=="+stream);
            Paint paint = new Paint();
            Bitmap bitmap = null;
            Canvas canvas = null;
            // Checking both the flag and the interrupt is needed, because a caught
            // InterruptedException clears the interrupt status.
            while (stream != null && mRunning && !Thread.interrupted()) {
                try {
                    // Blocks while reading the multipart body, with one frame per pass.
                    bitmap = stream.getBitmap();
                    Log.d(TAG, "We got bitmap=="+bitmap+" from stream");
                    if (bitmap != null || CameraTextureView.this.mBackground != null) {
                        canvas = mSurface.lockCanvas();
                        Log.d(TAG, "We got canvas=="+canvas+" from mSurface=="+mSurface);
                    }
                    if ((bitmap != null || CameraTextureView.this.mBackground != null)
                            && canvas != null) {
                        Log.d(TAG+getId(), "Bitmap and canvas are not null.");
                        canvas.drawColor(0xFF000000);
                        Rect rect = getDrawingRect(bitmap != null ? bitmap : CameraTextureView.this.mBackground);
                        Log.d(TAG+getId(), "We have drawing rectangle: "+rect.toShortString());
                        canvas.drawBitmap(bitmap != null ? bitmap : CameraTextureView.this.mBackground,
                                null,
                                rect,
                                paint);
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG+getId(), "We got canvas==null or stream==null", e);
                } catch (IOException e) {
                    Log.e(TAG+getId(), "We got IOException while trying to get bitmap from remoted party.", e);
                } finally {
                    // The post is guarded like the lock. IllegalArgumentException is caught so
                    // that a bad canvas does not end the thread.
                    if ((bitmap != null || CameraTextureView.this.mBackground != null)
                            && canvas != null) {
                        try {
                            mSurface.unlockCanvasAndPost(canvas);
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "canvas=="+canvas, e);
                        }
                    }
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(TAG, "close", e);
                }
            }
        }

        /**
         * Stops rendering by interrupting this thread and ending its loop.
         */
        void stopRendering() {
            // The flag is cleared first, so the thread that the interrupt wakes ends its loop even
            // if the interrupt status was cleared.
            mRunning = false;
            interrupt();
        }

        /**
         * Creates stream from the video stream URI.
         *
         * @param uri Video stream URI to create stream from.
         * @return Newely created stream, or null.
         */
        private CameraStream createStreamFromUri(final Uri uri) {
            CameraStream mResult = null;

            // A URI without a host gives no stream, and null is returned.
            if (uri != null && uri.getHost() != null) {
                final DefaultHttpClient httpClient = new DefaultHttpClient();

                try {
                    HttpGet httpget = new HttpGet(uri.toString());
                    HttpResponse response = httpClient.execute(httpget);
                    Header type = response.getEntity() == null ? null : response.getEntity().getContentType();
                    Log.d(TAG+getId(), "Response content type: "+type);
                    Log.d(TAG+getId(), "Response status code: "+response.getStatusLine().getStatusCode()+", means: "+response.getStatusLine().getReasonPhrase());
                    // Only a 200 response with a multipart/x-mixed-replace type is treated as a
                    // frame stream.
                    if (response.getStatusLine().getStatusCode() == 200
                            && String.valueOf(type).contains("multipart/x-mixed-replace")) {
                        mResult = new CameraStream(response.getEntity().getContent());
                    }
                }
                catch (ClientProtocolException e) {
                    Log.w(TAG+getId(), "Failed to perform HTTP request!", e);
                }
                catch (IOException e) {
                    Log.w(TAG+getId(), "Failed to perform HTTP request!", e);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "We have malformed base uri["+uri.toString()+"] for camera stream.", e);
                }
            }
            return mResult;
        }

    }

    /**
     * Stream for reading bitmaps from camera stream
     */
    protected class CameraStream extends DataInputStream {

        private final byte[] SOF = new byte[] {(byte)0xFF, (byte)0xD8};  // Start Of Frame = JPEG marker 0xFF D8
        private final byte[] EOF = new byte[] {(byte)0xFF, (byte)0xD9};  // End Of Frame
        /**
         * This is both the read-buffer size and the scan limit. A frame whose markers are not
         * found within it yields no bitmap.
         */
        private static final int BUFFER_SIZE = 50000;

        /**
         * Creates a new CameraStream on top of the input stream.
         *
         * @param input Appropriate input stream.
         */
        public CameraStream(final InputStream input) {
            super(new BufferedInputStream(input, BUFFER_SIZE));
        }

        /**
         * Finds next bitmaps and reads it from stream. If there was an interrupt down in a stack, this
         * method will return partial or invalid frame.
         *
         * @return Bitmap or null
         * @throws java.io.IOException
         */
        public Bitmap getBitmap() throws IOException {
            Bitmap result = null;
            if (!mThread.isInterrupted()) {
                // Marks the stream so that reset can rewind the bytes consumed by the scan. The
                // mark limit equals the scan limit, so the rewind stays within the buffer.
                mark(BUFFER_SIZE);
                FrameRange frameRange = findNextFrameRange(SOF, EOF);
                // After the rewind, the range is read again from the marked position. Without a
                // frame there is no rewind, so the next call scans on from here.
                if (frameRange.isValid()) {
                    reset();
                    result = getBitmapFromRange(frameRange);
                }
            }
            return result;
        }

        /**
         * Extracts raw frame data from stream and converts it to a bitmap. If there was an interrupt
         * down in a stack, this method will return partial or invalid frame.
         *
         * @param frameRange FrameRange pointing at the beginning and end of a frame
         * @return Bitmap or null
         * @throws java.io.IOException
         */
        private Bitmap getBitmapFromRange(final FrameRange frameRange) throws IOException {
            Bitmap result = null;
            if (!mThread.isInterrupted()) {
                // Skips any multipart headers and boundary text in front of the start marker.
                if (frameRange.location > 0) {
                    skipBytes(frameRange.location);
                }
                // Allocates exactly the computed frame length and reads it fully. A stream that
                // ends early throws EOFException, which is an IOException.
                byte[] frameData = new byte[frameRange.length];
                readFully(frameData);
                ByteArrayInputStream bais = new ByteArrayInputStream(frameData);
                result = BitmapFactory.decodeStream(bais);
            }
            return result;
        }

        /**
         * Finds next frame in the stream.
         *
         * @param SOF Start Of Frame
         * @param EOF End Of Frame
         * @return A FrameRange object that, when valid, holds the location of a frame in the stream
         * @throws java.io.IOException
         */
        private FrameRange findNextFrameRange(final byte[] SOF, final byte[] EOF)
                throws IOException {
            FrameRange result = new FrameRange();
            // The offset of the start marker, counted from the mark.
            final int SOFLoc = findLocation(SOF, 0);
            if (SOFLoc >= 0) {
                // The end-marker search continues reading after the start marker, with its count
                // starting from SOFLoc.
                final int EOFLoc = findLocation(EOF, SOFLoc);
                if (SOFLoc < EOFLoc) {
                    result.location = SOFLoc;
                    // For example, SOFLoc = 10 and EOFLoc = 110 give 2 + 110 + 2 - 10 = 104 bytes.
                    result.length = SOF.length + EOFLoc + EOF.length - SOFLoc;
                }
            }
            return result;
        }

        /**
         * Finds the location of a search expression by reading bytes.
         *
         * @param what The search expression
         * @param doneMarker Position to start counting from
         * @return The location of the expression in the stream or -1
         * @throws java.io.IOException
         */
        private int findLocation(byte[] what, int doneMarker) throws IOException {
            int result = -1;
            int numberToRead = 0;
            // Reads at most up to BUFFER_SIZE, counting from doneMarker, so the scan never passes
            // the mark limit. The stream is consumed as it goes.
            for (int i = doneMarker; i < BUFFER_SIZE; i++)  {
                byte nextByte = (byte)readUnsignedByte();
                // numberToRead is how many bytes of the marker are matched so far.
                if (nextByte == what[numberToRead]) {
                    numberToRead++;
                }
                else if (numberToRead > 0) {
                    // On a mismatch the match restarts, with the mismatched byte tried again as a
                    // first marker byte.
                    numberToRead = (nextByte == what[0]) ? 1 : 0;
                }

                if (numberToRead == what.length) {
                    // Whole marker matched
                    result = i - numberToRead + 1;
                    break;
                }
            }
            return result;
        }

        /**
         * Range of a frame in the stream
         */
        private class FrameRange {

            /**
             * Starts at -1, so a range that was never filled in is invalid.
             */
            public int location = -1;
            public int length = 0;

            public FrameRange() {
            }

            /**
             * Holds the beginning of a range to be valid
             *
             * @return Is this a valid range? Then true, otherwise false
             */
            public boolean isValid() {
                // Valid only once a start marker was found before an end marker.
                return location >= 0 && length >= 0;
            }

        }

    }

}
