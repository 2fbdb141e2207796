/*
 * Shows a camera's MJPEG stream on a SurfaceView and can also record the same camera to an MP4
 * file. setStreamUri must come first: it supplies the address and creates the handler.
 * startPlayback then starts a thread that opens an HTTP connection, pulls JPEG frames out of the
 * multipart response with CameraStream and draws each frame stretched over the surface. That
 * thread reports success or failure as messages to CameraViewHandler, which either removes the
 * placeholder background or stops playback. startRecordVideo opens a second connection on its own
 * thread, builds the FFmpeg recorder from the first frame's size, and writes frames until the
 * recording flag is cleared. onMeasure, onSizeChanged and setLayoutDimensions keep the view at 4:3
 * by deriving its height from its width.
 */
package de.melrato.sbm.camaraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;

import de.melrato.sbm.R;
import de.melrato.sbm.Utils;
import de.melrato.sbm.activities.LiveView;
import de.ralnonor.supportlibrary.log.NLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CameraView extends SurfaceView {

	private static final String TAG = CameraView.class.getSimpleName();

	/**
	 * At most one playback thread exists: startPlayback creates it only while this is null, and
	 * stopPlayback joins it and resets it to null.
	 */
	private CameraStreamThread thread = null;
	/**
	 * Loop condition of CameraStreamThread; cleared by stopPlayback or by the thread itself after
	 * a read error.
	 */
	private boolean mRun = false;

	/**
	 * Placeholder background id, kept so stopPlayback can restore it after the stream has removed
	 * the background.
	 */
	private int mBackgroundResourceId = 0;

	private Uri mStreamUri;

	/**
	 * Created in setStreamUri, so its messages are handled on the looper of the thread that called
	 * that method.
	 */
	private CameraViewHandler handler;

	/**
	 * Receives R.id.connection_failed when the playback stream breaks; if it stays null, nothing
	 * is sent.
	 */
	private LiveView.SBMHandler handler_liveView;

	/**
	 * Sentinel for a size not reported yet; setLayoutDimensions changes nothing while either
	 * dimension still holds it.
	 */
	private final static int NOT_VALID_DIMENSION = -100;
	private int realWidth = NOT_VALID_DIMENSION;
	private int realHeight = NOT_VALID_DIMENSION;

	/**
	 * Loop condition of RecordBitmapThread, and the gate for copying a frame into yuvIplimage.
	 */
	private boolean recording;

	/**
	 * Static, so every CameraView instance shares it; it is created from the first recorded frame
	 * and reset to null when RecordBitmapThread ends.
	 */
	private static FrameRecorder recorder;
	/**
	 * Wall-clock start of the recording in milliseconds; each frame's timestamp is measured from
	 * it.
	 */
	private long startTime;
	/**
	 * Static frame buffer handed to the recorder, with two 8-bit channels, so 640x480 gives
	 * 614,400 bytes.
	 */
	private static opencv_core.IplImage yuvIplimage;

	public CameraView(final Context context) {
		super(context);
	}

	public CameraView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public CameraView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, final int oldw, final int oldh) {
		// Zero sizes pass through unchanged, which also avoids deriving a height from a zero size.
		if ((w > 0) && (h > 0)) {
			// Keeps the width and derives the height for 4:3; for example, w=1000 and h=900 give
			// h=(int)(1000/1.333…)=750.
			if (CameraStream.IMAGE_ASPECT_RATIO != ((float) w / h)) {
				h = (int) (w / CameraStream.IMAGE_ASPECT_RATIO_EXACT);
			}
		}

		this.realWidth = w;
		this.realHeight = h;
		setLayoutDimensions();

		// super receives the adjusted height, not the height the layout system reported.
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Copies the stored 4:3 size into the layout params when their own ratio differs, so layout
	 * params must already be set. The ratio uses float division, so a zero height yields infinity
	 * or NaN rather than an exception. MATCH_PARENT or WRAP_CONTENT values (for example -1/-1=1)
	 * count as a mismatch and are replaced by pixel sizes.
	 */
	private void setLayoutDimensions() {
		final String logMethodName = new StringBuilder(TAG).append("/setLayoutDimensions").toString();

		final ViewGroup.LayoutParams lp = getLayoutParams();
		if (((CameraStream.IMAGE_ASPECT_RATIO != ((float) lp.width / lp.height)) && (this.realHeight != NOT_VALID_DIMENSION) && (this.realWidth != NOT_VALID_DIMENSION))) {
			lp.width = this.realWidth;
			lp.height = this.realHeight;
			setLayoutParams(lp);
			requestLayout();
		}
	}

	/**
	 * startPlayback does nothing without a URI, and its thread posts to the handler created here,
	 * so this call must precede it.
	 */
	public void setStreamUri(final Uri paramStreamUri) {
		this.mStreamUri = paramStreamUri;
		this.handler = new CameraViewHandler(this);
	}

	@Override
	public void setBackgroundResource(final int paramBackgroundResourceId) {
		final String logMethodName = new StringBuilder(TAG).append("/setBackgroundResource").toString();

		// The id is stored before super is called so stopPlayback can later restore this
		// placeholder.
		this.mBackgroundResourceId = paramBackgroundResourceId;
		setLayoutDimensions();
		super.setBackgroundResource(this.mBackgroundResourceId);
		this.refreshDrawableState();
		NLog.d(TAG, logMethodName);
	}

	public void startPlayback() {
		// The call is ignored while a thread exists or no URI is set, so repeated calls never
		// start a second reader.
		if ((this.thread == null) && (this.mStreamUri != null)) {
			this.refreshDrawableState();
			this.mRun = true;
			this.thread = new CameraStreamThread(getHolder(), this.mStreamUri);

			this.thread.setPriority(Thread.MIN_PRIORITY);

			this.thread.start();
			Log.w(TAG, "VideoView for " + this.mStreamUri + ";" + this.thread.getName() + " started !");
		}
	}

	/**
	 * Recording reads its own HTTP connection on a separate thread, independent of playback. The
	 * flag is set before start because the thread's loop exits at once while it is false.
	 */
	public void startRecordVideo(final String pathToRecording) {
		this.recording = true;
		final RecordBitmapThread rbt = new RecordBitmapThread(pathToRecording, this.mStreamUri);
		rbt.setPriority(Thread.MIN_PRIORITY);
		rbt.start();
	}

	public void stopRecordVideo() {
		// Only clears the flag; RecordBitmapThread sees it after its current frame, then stops and
		// releases the recorder and closes its stream.
		this.recording = false;
	}

	/**
	 * Sizes the recorder from the frame, or uses 640x480 when no bitmap is given. An existing
	 * yuvIplimage is reused and not resized.
	 */
	private void initRecorded(final String fileName, final Bitmap bmp) {
		if (bmp != null) {
			recorder = new FFmpegFrameRecorder(fileName, bmp.getWidth(), bmp.getHeight(), 0);
			NLog.d(TAG, "init FFmpegFrameRecorder with:" + bmp.getWidth() + ";" + bmp.getHeight());

			if (CameraView.yuvIplimage == null) {
				CameraView.yuvIplimage = opencv_core.IplImage.create(bmp.getWidth(), bmp.getHeight(), opencv_core.IPL_DEPTH_8U, 2);
				NLog.d(TAG, "init yuvIplimage:" + bmp.getWidth() + ";" + bmp.getHeight());
			}
		} else {
			recorder = new FFmpegFrameRecorder(fileName, 640, 480, 0);
			NLog.d(TAG, "init FFmpegFrameRecorder with:640;480");

			if (CameraView.yuvIplimage == null) {
				CameraView.yuvIplimage = opencv_core.IplImage.create(640, 480, opencv_core.IPL_DEPTH_8U, 2);
				NLog.d(TAG, "init yuvIplimage:640;480");
			}
		}
		// MPEG-4 video codec
		recorder.setVideoCodec(13);
		recorder.setFormat("mp4");
		// YUV420P pixel format
		recorder.setPixelFormat(0);
		// Set just before start so the first frame's timestamp is close to zero.
		this.startTime = System.currentTimeMillis();
		try {
			recorder.start();
			NLog.d(TAG, "recorder started");
		} catch (final FrameRecorder.Exception e) {
			NLog.e(TAG, "recorder.start() failed:", e);
			this.recording = false; // no video can be written, so the recording ends
		}
	}

	/**
	 * Static counter that gives each cached file a distinct name within the process, for example
	 * sbm0.png and then sbm1.png.
	 */
	private static int imageCount = 0;

	private static final String cacheBitmapName = "sbm";
	private static final String cacheBitmapExtension = ".png";

	/**
	 * While recording, copies the bitmap's pixels into yuvIplimage via Utils.getNV21, then records
	 * the image. The timestamp is elapsed milliseconds times 1000, so 2.5 s gives 2,500,000.
	 */
	private void recordBitmap2(final Bitmap bmp) {
		if ((bmp != null) && !bmp.isRecycled()) {
			if ((CameraView.yuvIplimage != null) && this.recording) {
				final ByteBuffer buffer = CameraView.yuvIplimage.getByteBuffer();
				buffer.put(Utils.getNV21(bmp.getWidth(), bmp.getHeight(), bmp));
			}
			if (recorder != null) {
				try {
					recorder.setTimestamp(1000 * (System.currentTimeMillis() - this.startTime));
					recorder.record(CameraView.yuvIplimage);

				} catch (final Exception e) {
					NLog.e(TAG, "recorder.record(buffer) failed:", e);
				}
			}
		} else {
			NLog.w(TAG, "recordBitmap: Got recycled bmp");
		}
	}

	private void cacheBitmap(final Bitmap bmp) {
		if ((bmp != null) && !bmp.isRecycled()) {
			// The counter advances even if writing the file then fails.
			final File file = new File(getContext().getCacheDir() + "/" + cacheBitmapName + (imageCount++) + cacheBitmapExtension);
			NLog.d(TAG, "cacheBitmap:" + file.getAbsolutePath());
			FileOutputStream out;
			try {
				out = new FileOutputStream(file);
				// PNG is lossless, so the quality value 100 does not change the output.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			} catch (final Exception e) {
				NLog.e(TAG, "recordBitmap failed:", e);
			}
		}
	}

	/**
	 * Same steps as recordBitmap2, but fed a raw pixel array: first.first is the width,
	 * first.second the height and second the int pixels. It is reached through
	 * STREAM_RECORD_SUCCESS messages, so it runs on the handler's thread.
	 */
	private void recordBitmap(final Pair<Pair<Integer, Integer>, int[]> bmp) {

		if (bmp != null) {

			// Continue recording only if not finished
			if ((CameraView.yuvIplimage != null) && this.recording) {
				final ByteBuffer buffer = CameraView.yuvIplimage.getByteBuffer();
				buffer.put(Utils.getNV21(bmp.first.first, bmp.first.second, bmp.second));
			}
			if (recorder != null) {
				try {

					recorder.setTimestamp(1000 * (System.currentTimeMillis() - this.startTime));
					recorder.record(CameraView.yuvIplimage);

				} catch (final Exception e) {
					NLog.e(TAG, "recorder.record(buffer) failed:", e);
				}
			}
		} else {
			NLog.w(TAG, "recordBitmap: Got recycled bmp");
		}
	}

	public void stopPlayback() {
		this.mRun = false;
		if (this.thread != null) {

			// Do not set recorder and yuvIplimage to null here,
			// RecordBitmapThread releases them when it finishes.
			stopRecordVideo();

			// join throws InterruptedException if the calling thread is interrupted, and the loop
			// retries until the playback thread has ended, so this call blocks. The thread leaves
			// its loop once its current frame read returns; on a stalled connection that happens
			// when the 5 s socket timeout raises an IOException.
			boolean retry = true;
			while (retry) {
				try {
					this.thread.interrupt();
					this.thread.join();
					retry = false;
				} catch (final InterruptedException e) {
					Log.e("CameraView", "Failed to join with CameraStreamThread, trying again ...", e);
				}
			}
			NLog.w(TAG, "VideoView for Cam " + this.mStreamUri + ";" + this.thread.getName() + " stopped !");
			// Reset so that startPlayback can create a new thread.
			this.thread = null;
			setLayoutDimensions();
			// Calls super directly so mBackgroundResourceId keeps the placeholder id.
			super.setBackgroundResource(this.mBackgroundResourceId);
		}
		this.refreshDrawableState();
	}

	/**
	 * Returns a copy with 50-pixel rounded corners and recycles the input, so the caller must not
	 * use the passed bitmap afterwards.
	 */
	public static Bitmap getRoundedCornerBitmap(final Bitmap bitmap) {
		final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 50;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The opaque rounded rectangle serves as a mask. SRC_IN keeps the source colour times the
		// destination alpha, so the rectangle's RGB never shows and the corners outside it stay
		// transparent.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		bitmap.recycle();

		return output;
	}

	/**
	 * Returns a CameraStream only for a 200 response whose content type contains
	 * multipart/x-mixed-replace, otherwise null. A null URI or one without a host skips the
	 * request.
	 */
	private CameraStream createStreamFromUri(final Uri paramUri) {
		CameraStream result = null;
		if ((paramUri != null) && (paramUri.getHost() != null)) {
			// HTTP Get
			final HttpParams httpParameters = new BasicHttpParams();

			/*
			 * Set the timeout in milliseconds until a connection is established.
			 */

			final int timeoutConnection = 5000;
			// Connecting and each read wait at most 5 s; a stalled read then throws an IOException
			// in the reading thread.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			/* Set the default socket timeout (SO_TIMEOUT) */
			/* in milliseconds which is the timeout for waiting for data. */
			final int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			final DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse response = null;
			HttpEntity he = null;

			try {
				final HttpGet httpGet = new HttpGet(paramUri.toString());
				response = httpclient.execute(httpGet);
				if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
					// Get a ref to the entity if the StatusCode is right
					// Still not sure if it's really a live stream, see the
					// check below!
					he = response.getEntity();
					// A 200 response that is not a multipart stream, such as a single image or an
					// HTML page, yields null.
					if (he.getContentType() != null && he.getContentType().toString().contains("multipart/x-mixed-replace")) {
						// On success the connection stays open, and closing the returned stream
						// releases it.
						result = new CameraStream(response.getEntity().getContent());
					}
				}
			} catch (final ClientProtocolException e) {
				Log.d("CameraStreamThread", "Failed to perform HTTP request!", e);
				result = null;

			} catch (final IOException e) {
				Log.d("CameraStreamThread", "Failed to perform HTTP request!", e);
				result = null;
			} catch (final IllegalStateException e) {
				final StringBuilder sb = new StringBuilder("We have malformed base uri[").append(paramUri.toString()).append("] for camera stream.");
				Log.d(TAG, sb.toString(), e);
				// TODO show this situation to the user!
				result = null;
			} catch (final IllegalArgumentException e) {
				Log.d(TAG, "We have empty host name (i.e. 'http://' only).", e);
				// TODO show this situation to the user!
				result = null;
			}
			if (result == null) {
				httpclient.getConnectionManager().shutdown(); // no stream takes the connection
			}
		}
		return result;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if ((width > 0) && (height > 0)) {
			if (CameraStream.IMAGE_ASPECT_RATIO != ((float) width / height)) {
				height = (int) (width / CameraStream.IMAGE_ASPECT_RATIO_EXACT);
			}
		}
		setMeasuredDimension(width, height);
	}

	public void setHandler(final LiveView.SBMHandler _handler) {
		this.handler_liveView = _handler;
	}

	private void sendConnectionFailedMessage() {
		if (this.handler_liveView != null) {
			// The message carries no payload; the LiveView handler recognises it by its what
			// value.
			final Message msg = Message.obtain(this.handler_liveView, R.id.connection_failed, null);
			msg.sendToTarget();
		}
	}

	private class RecordBitmapThread extends Thread {

		protected Uri mUri;
		private String videoPath;

		private Bitmap bmp;

		public RecordBitmapThread(final String videoPath, final Uri paramUri) {
			this.mUri = paramUri;
			this.videoPath = videoPath;
		}

		@Override
		public void run() {
			// This is a separate connection from playback, so recording works whether or not
			// frames are being drawn.
			final CameraStream stream = createStreamFromUri(this.mUri);
			if (stream != null) {
				// The loop ends when stopRecordVideo or stopPlayback clears the flag, when
				// recorder.start fails, or on a stream error.
				while (CameraView.this.recording) {
					try {
						this.bmp = stream.getBitmap();
						if (bmp != null) {
							// The recorder is built on the first decoded frame, so the video takes
							// the camera's frame size.
							if (recorder == null) {
								initRecorded(this.videoPath, bmp);
							}
							if ((CameraView.yuvIplimage != null) && CameraView.this.recording) {
								final ByteBuffer buffer = CameraView.yuvIplimage.getByteBuffer();
								buffer.put(Utils.getNV21(bmp.getWidth(), bmp.getHeight(), bmp));
							}
							try {
								recorder.setTimestamp(1000 * (System.currentTimeMillis() - CameraView.this.startTime));
								recorder.record(CameraView.yuvIplimage);

							} catch (final Exception e) {
								NLog.e(TAG, "recorder.record(buffer) failed:", e);
							}
							// Clearing resets the buffer position, so the next frame's put starts
							// at the beginning instead of appending.
							CameraView.yuvIplimage.getByteBuffer().clear();
							bmp.recycle();
						}
					} catch (final IOException e) {
						NLog.e(TAG, "RecordBitmapThread failed:", e);
						CameraView.this.recording = false; // the stream is gone
					}
				}
				NLog.d(TAG, "Finishing recording, calling stop and release on recorder");
				try {
					recorder.stop();
					recorder.release();
				} catch (final Exception e) {
					NLog.e(TAG, "stopRecordVideo:", e);
				}
				// Nulling both statics makes the next recording build a new recorder for its own
				// file.
				recorder = null;
				CameraView.yuvIplimage = null;
				NLog.d(TAG, "RecordBitmapThread finished");
				try {
					stream.close();
				} catch (final IOException e) {
					NLog.e(TAG, "RecordBitmapThread:", e);
				}
			}
		}
	}

	private class CameraStreamThread extends Thread {
		private final String TAG = new StringBuilder(CameraView.TAG).append("/CameraStreamThread").toString();
		protected Uri mUri;
		protected SurfaceHolder mSurfaceHolder;
		protected Message message;

		public CameraStreamThread(final SurfaceHolder sh, final Uri paramUri) {
			this.mSurfaceHolder = sh;
			this.mUri = paramUri;
		}

		@Override
		public void run() {
			final CameraStream stream = createStreamFromUri(this.mUri);
			Log.d(this.TAG, "We got stream==" + stream);
			if (stream == null) {
				// The handler then calls stopPlayback on its own thread. This thread ends right
				// after posting, so that call's join returns quickly.
				this.message = Message.obtain(CameraView.this.handler, CameraViewHandler.STREAM_CREATION_FAILED, null);
				this.message.sendToTarget();
			} else {
				// On success the handler removes the placeholder background so the drawn frames
				// become visible.
				this.message = Message.obtain(CameraView.this.handler, CameraViewHandler.STREAM_CREATION_SUCCESS, null);
				this.message.sendToTarget();

				Bitmap bmp;
				Canvas c;
				final Paint p = new Paint();
				c = null;

				while (CameraView.this.mRun) {
					try {
						bmp = stream.getBitmap();
						if (bmp != null) {
							try {
								// lockCanvas gives null while the surface does not exist; that
								// frame is then dropped without being recycled.
								c = this.mSurfaceHolder.lockCanvas();
							} catch (final Exception e) {
								NLog.w(this.TAG, " mSurfaceHolder.lockCanvas():", e);
							}
							if (c != null) {
								c.drawColor(Color.BLACK);

								final Rect dr = getDrawingRect(bmp);
								// A null source rectangle scales the whole frame into dr.
								c.drawBitmap(bmp, null, dr, p);
								bmp.recycle();
							}
						}
					} catch (final IOException e) {
						NLog.e(this.TAG, "IOException:", e);
						// Close the camera stuff
						CameraView.this.mRun = false;
						// Notifies LiveView; the loop ends after this pass because mRun is now
						// false.
						sendConnectionFailedMessage();
					} finally {
						// Posting in finally unlocks the surface even after a read error;
						// resetting c prevents a second unlock in the next pass.
						if (c != null) {
							this.mSurfaceHolder.unlockCanvasAndPost(c);
							c = null;
						}
					}
				}
				// Runs once the loop ends, which also releases the HTTP connection.
				try {
					stream.close();
				} catch (final IOException e) {
					NLog.e(this.TAG, "close:", e);
				}
			}
		}

		/**
		 * Ignores the bitmap and returns the full surface frame, so frames are stretched rather
		 * than letterboxed.
		 */
		protected Rect getDrawingRect(final Bitmap bmp) {
			return this.mSurfaceHolder.getSurfaceFrame();
		}
	}

	/**
	 * Static class holding an explicit reference to the view.
	 */
	private static final class CameraViewHandler extends Handler {
		public final static int STREAM_CREATION_FAILED = 2;
		public final static int STREAM_CREATION_SUCCESS = 1;
		public final static int STREAM_RECORD_SUCCESS = 3;

		private final CameraView activity;

		public CameraViewHandler(final CameraView cameraView) {
			this.activity = cameraView;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case STREAM_CREATION_FAILED: {
				// TODO Alert the user with this failure
				this.activity.stopPlayback();
				break;
			}

			// Remove the background image once the stream is up
			case STREAM_CREATION_SUCCESS: {
				// A resource id of 0 removes the background, so the streamed frames show. The
				// placeholder's id is kept, so stopPlayback puts it back.
				final int placeholderId = this.activity.mBackgroundResourceId;
				this.activity.setBackgroundResource(0);
				this.activity.mBackgroundResourceId = placeholderId;
				break;
			}
			case STREAM_RECORD_SUCCESS: {
				// msg.obj must be exactly this Pair type; anything else fails the cast with a
				// ClassCastException.
				final Pair<Pair<Integer, Integer>, int[]> bmp = (Pair<Pair<Integer, Integer>, int[]>) msg.obj;

				this.activity.recordBitmap(bmp);

				break;
			}

			default:
				break;

			}

		}
	}

	/**
	 * Reads JPEG frames from an MJPEG stream. Each frame starts with the SOI marker 0xFFD8 and ends with the EOI marker 0xFFD9.
	 */
	class CameraStream extends DataInputStream {
		/**
		 * Serves as the read-buffer size, the mark limit and the upper bound of each marker
		 * search.
		 */
		private static final int BUFFER_SIZE = 5000000;
		/**
		 * The float constant is used for equality checks against view ratios; the double constant
		 * is used to compute heights.
		 */
		private static final float IMAGE_ASPECT_RATIO = 4f / 3f;
		private static final double IMAGE_ASPECT_RATIO_EXACT = 4.0 / 3.0;
		private final byte[] SOF = { (byte) 0xff, (byte) 0xd8 };
		private final byte[] EOF = { (byte) 0xff, (byte) 0xd9 };

		public CameraStream(final InputStream in) {
			super(new BufferedInputStream(in, BUFFER_SIZE));
		}

		/**
		 * Marks the current position, scans forward for a complete frame, resets to the mark, then
		 * reads exactly the frame's bytes. After a frame is read, the stream sits just past its
		 * end marker, ready for the next call.
		 */
		public Bitmap getBitmap() throws IOException {
			Bitmap result = null;
			mark(BUFFER_SIZE);
			final FrameRange frameRange = findNextFrameRange(this.SOF, this.EOF);
			// The location stays -1 unless both markers were found in order, so a frame without an
			// end marker yields a null bitmap rather than an exception; its bytes stay read.
			if (frameRange.isValid()) {
				reset();
				result = getBitmapFromRange(frameRange);
			}
			return result;
		}

		private Bitmap getBitmapFromRange(final FrameRange frameRange) throws IOException {
			if (frameRange.location > 0) {
				// A location of 0 means the start marker sits right at the mark. readFully throws
				// EOFException if the stream ends before the frame does.
				skipBytes(frameRange.location);
			}
			final byte[] frameBuffer = new byte[frameRange.length];
			readFully(frameBuffer);
			// BitmapFactory returns null for bytes it cannot decode, so the caller can receive
			// null even for a found frame.
			return BitmapFactory.decodeStream(new ByteArrayInputStream(frameBuffer));
		}

		/**
		 * Both searches consume bytes, so the second count begins at startOfFrameLocation while
		 * its reading starts just after the start marker. For example, three junk bytes, a start
		 * marker at bytes 3–4, ten data bytes and an end marker at bytes 15–16 give location 3,
		 * end 13 and length 2+13+2-3=14, covering bytes 3 through 16.
		 */
		private FrameRange findNextFrameRange(final byte[] sof, final byte[] eof) throws IOException {
			final FrameRange result = new FrameRange();
			final int startOfFrameLocation = findLocation(sof, 0);
			if (startOfFrameLocation >= 0) {
				final int endOfFrameLocation = findLocation(eof, startOfFrameLocation);
				// An end marker directly after the start marker gives equal locations, so an empty
				// frame is rejected as well.
				if (startOfFrameLocation < endOfFrameLocation) {
					result.location = startOfFrameLocation;
					// the second search starts after the start marker bytes already read
					result.length = (sof.length + endOfFrameLocation + eof.length) - startOfFrameLocation;
				}
			}
			return result;
		}

		/**
		 * Reads byte by byte and returns the index of the pattern's first byte, counting from
		 * offset, or -1 if it is not found within BUFFER_SIZE-offset bytes. At end of stream,
		 * readUnsignedByte throws EOFException, which the threads treat as a lost connection.
		 */
		private int findLocation(final byte[] pattern, final int offset) throws IOException {
			int location = -1;
			int i = 0;
			for (int m = offset; m < BUFFER_SIZE; ++m) {
				final byte b = (byte) readUnsignedByte();
				if (b == pattern[i]) {
					++i;
				} else if (i > 0) {
					i = (b == pattern[0]) ? 1 : 0; // the byte may start the pattern anew
				}
				if (i == pattern.length) {
					// m is the index of the last matched byte, so a two-byte match ending at m=4
					// gives location 3.
					location = m - i + 1;
					break;
				}
			}
			return location;
		}

		private class FrameRange {
			public int location = -1;

			public int length = 0;

			public boolean isValid() {
				return (this.location >= 0) && (this.length >= 0);
			}
		}
	}

}
