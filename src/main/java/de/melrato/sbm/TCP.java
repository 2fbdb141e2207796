/*
 * Manages a camera link over two TCP connections to the same address and port: a command link
 * (m_Socket) and a data link (mo_v_Socket). ResponseListeningThread opens the command link and
 * works through login, authentication and start-audio requests, and each request sets an awaiting
 * flag that decides which handler takes the next matching response. An OK audio response stores
 * the connection id and starts the keep-alive, playback and data threads. The data thread logs in
 * on the second link with that id, decodes incoming audio and hands PCM chunks through a blocking
 * queue to the playback thread. Talk requests go out through an AsyncTask, and an accepted talk
 * response starts a thread that streams encoded microphone audio on the data link. The sockets and
 * streams are static, so every instance shares them, and stopTcp clears the run flags, closes both
 * links and joins the threads.
 */
package de.melrato.sbm;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;

import de.melrato.sbm.activities.LiveView;
import de.melrato.sbm.entities.AudioData;
import de.melrato.sbm.entities.CamEntity;
import de.ralnonor.supportlibrary.log.NLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TCP {

	public static final String TAG = TCP.class.getSimpleName();

	/**
	 * Command-link socket and streams, shared by all instances because they are static;
	 * ResponseListeningThread or sendFPSParamAndCloseConnection opens them, KeepAliveThread and
	 * SendFpsSettings write to them, and closeMO_O_SocketAndStreams nulls them.
	 */
	protected static Socket m_Socket = null;
	protected static OutputStream m_Out = null;
	protected static InputStream m_In = null;

	/**
	 * Data-link socket and streams, opened by DataListeningThread and also written by TalkThread;
	 * closeMO_V_SocketAndStreams nulls them, and a null mo_v_Socket ends the data loop.
	 */
	protected static Socket mo_v_Socket = null;
	protected static OutputStream mo_v_Out = null;
	protected static InputStream mo_v_In = null;

	/**
	 * Read by soundEnhancer once per 40-chunk block: true passes a factor of 4.0 to
	 * filterFrequency, false passes 1.0, so a change takes effect from the next block.
	 */
	public static boolean enableVolumeGain = true;
	
	private CamEntity cam;
	private Context context;
	/**
	 * Stays -1 until setConnectionID gets a 6-byte response text; DataListeningThread sends
	 * whatever value it holds when it logs in on the data link.
	 */
	protected int connectionID = -1;
	
	/**
	 * Cleared by the first alarm notification whose kind is not ALARM_STOPPED, and that alarm
	 * itself posts no notification; ALARM_STOPPED returns before the clearing line, so it leaves
	 * the flag set.
	 */
	private boolean skipFirstAlarm = true;
	
	// Threads
	private ResponseListeningThread responseListeningThread; 
	protected DataListeningThread dataListeningThread; 
	private KeepAliveThread keepAliveThread;
	/**
	 * Null until handleTalkResponse gets an OK; each OK answer creates a new TalkThread and
	 * overwrites this field.
	 */
	private TalkThread talkThread;
	
	private LiveView.SBMHandler handler;
	
	/**
	 * Builds the threads but starts none of them. A Java Thread can be started only once, so one
	 * instance supports one startTcp/stopTcp cycle.
	 */
	public TCP(Context context, CamEntity cam){
		this.context = context;
		this.cam = cam;
		responseListeningThread = new ResponseListeningThread();
		responseListeningThread.setName("ResponseListeningThread");
		dataListeningThread = new DataListeningThread();
		dataListeningThread.setName("DataListeningThread");
		keepAliveThread = new KeepAliveThread();
		keepAliveThread.setName("KeepAliveThread");
		// soundEnhancer is built by a field initializer, which runs before this constructor body,
		// so it already exists here.
		soundEnhancer.setName("SoundEnhancer");
	}
	
	/**
	 * Only the response thread starts here; the keep-alive, playback and data threads start later
	 * from handleAudioResponse, once the camera has accepted the audio request.
	 */
	public void startTcp() {
		NLog.w(TAG, "TCP started for " + cam.getCamera_name());
		responseListeningThread.start();
	}
	
	/**
	 * Runs on the response thread. Because a thread can be started only once, this must run at
	 * most once per instance; a second OK audio response would throw IllegalThreadStateException
	 * here.
	 */
	private void startDataListeningAndKeepAlive(){
		keepAliveThread.start();
		soundEnhancer.start();
		dataListeningThread.start();
	}
	
	/**
	 * The order matters: flags are cleared first so each loop ends at its next check, and the talk
	 * thread is joined while the data link is still open so it can write its silence tail. Closing
	 * the sockets next makes the blocking reads in the listener threads fail or return, and only
	 * then are the threads interrupted and joined.
	 */
	public void stopTcp(){
		keepAliveThread.setHasToRun(false);
		responseListeningThread.setHasToRun(false);
		dataListeningThread.setHasToRun(false);
		if (talkThread != null){
			talkThread.setHasToRun(false);
			try{
				this.talkThread.interrupt();
                // This can wait 1250 ms or more, because TalkThread keeps sending silence after
                // its main loop ends and ignores interruption.
                talkThread.join();
			}catch(Exception e){
                NLog.w(TAG, "stopTcp:", e);
			}
		}
		// A blocked read on a socket that another thread closes throws, so this is what wakes the
		// listener threads, which then see hasToRun false or a null socket.
		closeMO_O_SocketAndStreams();
		closeMO_V_SocketAndStreams();
		try{
			// soundEnhancer has no run flag and sits in queue.take, so only this interrupt, turned
			// into an InterruptedException, ends it; without it the join would block for good on
			// an empty queue.
			soundEnhancer.interrupt();
			soundEnhancer.join();
			responseListeningThread.interrupt();
			dataListeningThread.interrupt();
			responseListeningThread.join();
			dataListeningThread.join();
			// KeepAliveThread may be sleeping for up to 5000 ms; the interrupt cuts the sleep
			// short, and its loop then sees hasToRun false.
			keepAliveThread.interrupt();
			keepAliveThread.join();
		}catch (Exception e) {
            NLog.w(TAG, "stopTcp:", e);
		}
	}
	
	// Private methods
	private void openMO_O_SocketAndStreams(){
		// Connects to the camera's address and port. On failure only a log line results and the
		// fields keep their previous values (null on a first run), so callers check m_Socket or
		// m_Out afterwards.
		try {
			m_Socket = new Socket(cam.getIp_adress(), cam.getPort());
			m_Out = m_Socket.getOutputStream();
			m_In = m_Socket.getInputStream();
            NLog.d(TAG, "openMO_O_SocketAndStreams done ");
		} catch (UnknownHostException e) {
            NLog.e(TAG, "openMO_O_SocketAndStreams:", e);
		} catch (IOException e) {
            NLog.e(TAG, "openMO_O_SocketAndStreams:", e);
		}
	}
	
	private void openMO_V_SocketAndStreams(){
		try {
			// Uses the same address and port as the command link; on the wire the only difference
			// is that packets on this link carry the MO_V header and the first one is the AV
			// login.
			mo_v_Socket = new Socket(cam.getIp_adress(), cam.getPort());
			mo_v_Out = mo_v_Socket.getOutputStream();
			mo_v_In = mo_v_Socket.getInputStream();
            NLog.d(TAG, "openMO_V_SocketAndStreams done ");
		} catch (UnknownHostException e) {
            NLog.e(TAG, "openMO_V_SocketAndStreams:", e);
		} catch (IOException e) {
            NLog.e(TAG, "openMO_V_SocketAndStreams:", e);
		}
	}
	
	private void closeMO_O_SocketAndStreams(){
		try{
			// Each field is set to null after it is closed, so a second call does nothing. An
			// exception from one close skips the rest, which leaves the later fields non-null.
			if (m_In != null){
				m_In.close();
				m_In = null;
			}
			if (m_Out != null){
				m_Out.close();
				m_Out = null;
			}
			if (m_Socket != null){ // closing a stream above closed it already
				m_Socket.close();
				m_Socket = null;
			}
            NLog.d(TAG, "closeMO_O_SocketAndStreams done ");
		}catch(Exception e){
            NLog.e(TAG, "closeMO_O_SocketAndStreams -> mo_o_Socket or streams close error: ", e);
		}
	}
	
	private void closeMO_V_SocketAndStreams(){
		try{
			if (mo_v_In != null){
				mo_v_In.close();
				mo_v_In = null;
			}
			if (mo_v_Out != null){
				mo_v_Out.close();
				mo_v_Out = null;
			}
			if (mo_v_Socket != null){ // closing a stream above closed it already
				mo_v_Socket.close();
				mo_v_Socket = null;
			}
            NLog.d(TAG, "closeMO_V_SocketAndStreams done ");
		}catch(Exception e){
            NLog.e(TAG, "closeMO_V_SocketAndStreams -> mo_v_Socket or streams close error: ", e);
		}
	}
	
	/**
	 * Runs the request on an AsyncTask, off the calling thread. true sends the start-talk request,
	 * and the talk thread starts only when the response thread later sees an OK START_TALK_RES;
	 * false stops the talk thread and then sends stop-talk.
	 */
	public void startOrStopTalk(boolean shouldTalk){
		RequestTalkOrStop requestTalkOrStop = new RequestTalkOrStop();
		requestTalkOrStop.execute(shouldTalk);
	}
	
	private class RequestTalkOrStop extends AsyncTask<Boolean, Void, Void>{

		/**
		 * Set only at the end of the stop branch; when the stop write fails, the early return
		 * leaves it false, so onPostExecute does not join the talk thread.
		 */
		boolean stopThread = false;
		@Override
		protected Void doInBackground(Boolean... isRequesting) {
			if (isRequesting[0]){
				
				// A 24-byte packet with the MO_O header, a text length of 1, a single text byte of
				// value 1 and the start-talk command; it has the same layout as requestStartAudio
				// and requestStartVideo.
				byte[] localSendBuffer = new byte[24];
				Utils.fillBufferWithHeader(localSendBuffer, "MO_O");
				int textLength = 1;
				Utils.intToBytes(localSendBuffer, Constants.PACKET_INDEX_TEXT_LENGTH, textLength);
				localSendBuffer[Constants.PACKET_INDEX_TEXT] = (byte) 1; // set one byte
				Utils.shortToBytes(localSendBuffer, Constants.PACKET_INDEX_COMMAND, Constants.COMMAND_START_TALK_REQ);
				// awaiting before the request goes out, since the answer can come back at once
				responseListeningThread.isAwaitingTalkResponse(true);
				try {
					m_Out.write(localSendBuffer);
					m_Out.flush();
				} catch (IOException e) {
                    NLog.e(TAG, "TalkRequestOrStop failed:",e);
					return null;
				}
                NLog.d(TAG, "TalkRequestOrStop done");
			} else {
				if (talkThread != null)
					talkThread.setHasToRun(false);
				// Spins until the talk thread has sent its silence tail and released the recorder
				// (readyToClose is volatile, so the change is seen here). Only then does stop-talk
				// go out, so it follows the last talk packet; this takes about 1250 ms or more.
				while(talkThread != null && !talkThread.isReadyToClose()){}
				// A header-only packet: the command is stop-talk and the text length is 0, so no
				// body follows.
				byte[] localSendBuffer = new byte[Constants.BUFFER_LENGTH_PREFIX];
				Utils.fillBufferWithHeader(localSendBuffer, "MO_O");
				Utils.shortToBytes(localSendBuffer, Constants.PACKET_INDEX_COMMAND, Constants.COMMAND_STOP_TALK);
				Utils.intToBytes(localSendBuffer, Constants.PACKET_INDEX_TEXT_LENGTH, 0);
				// m_Out is null once stopTcp or sendFPSParamAndCloseConnection has closed the
				// command link; in that case nothing is sent, but stopThread is still set below.
				if(m_Out != null){
					try {
						m_Out.write(localSendBuffer);
						m_Out.flush();
					} catch (IOException e) {
                        NLog.e(TAG, "requestStopTalk failed !");
						return null;
					}
                    NLog.d(TAG, "requestStopTalk done");
				}
				stopThread = true;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (talkThread != null && stopThread){
				talkThread.setHasToRun(false);
				try {
					talkThread.interrupt();
					talkThread.join();
				} catch (Exception e) {
                    NLog.w(TAG, "talkThread.interrupt():", e);
				}
			}
		}
		
	}
	
	/**
	 * Threads
	 */
	
	private class ResponseListeningThread extends Thread{
		
		/**
		 * shouldLogin starts true, so the first pass of the loop always sends the login request.
		 */
		protected boolean hasToRun = true; 
		protected boolean shouldLogin = true;
		protected boolean shouldStartAudio = false;
		protected boolean shouldStartVideo = false;
		protected boolean shouldStopAudio = false;
		protected boolean shouldStartTalk = false;
		/**
		 * A response is handled only when its command byte matches and the matching flag is set;
		 * any other packet falls through to the keep-alive log and the alarm check.
		 */
		protected boolean isAwaitingLoginResponse = false;
		protected boolean isAwaitingAuthResponse = false;
		protected boolean isAwaitingVideoResponse = false;
		protected boolean isAwaitingAudioResponse = false;
		protected boolean isAwaitingTalkResponse = false;
		/**
		 * Built in run as a header-only MO_O packet. requestLogin, requestStopTalk and
		 * requestStopAudio set only its command field before writing it, and handleLoginResponse
		 * replaces it with the 49-byte auth packet.
		 */
		protected byte[] sendBuffer = null;
		protected byte[] receivePrefixBuffer = null;
		protected byte[] receiveTextBuffer = null;
		/**
		 * Despite its name, it holds the first four bytes of each received prefix, which are
		 * compared against the operation header.
		 */
		private byte[] packetIndexCommand = new byte[4];
		
		public void setHasToRun(boolean hasToRun) {
			this.hasToRun = hasToRun;
		}
		
		public void setShouldStartTalk(boolean shouldTalk){
			this.shouldStartTalk = shouldTalk;
		}
		
		/**
		 * Called from RequestTalkOrStop's background thread before it writes the request, so that
		 * the response thread treats the next START_TALK_RES as awaited.
		 */
		public void isAwaitingTalkResponse(boolean isAwaiting){
			this.isAwaitingTalkResponse = isAwaiting;
		}
		
		@Override
		public void run() {
			// The thread was built without a Runnable, so Thread.run does nothing here.
			super.run();
			sendBuffer = new byte[Constants.BUFFER_LENGTH_PREFIX];
			Utils.fillBufferWithHeader(sendBuffer, "MO_O");
		    receivePrefixBuffer = new byte[Constants.BUFFER_LENGTH_PREFIX];
			try{
				// An existing static socket is reused; if it exists but is already closed, the
				// loop below does not run and this thread ends at once.
				if (m_Socket == null) {
					openMO_O_SocketAndStreams();
				}
			}catch (Exception e) {
                NLog.e(TAG, "Create or get stream from mo_oSocket failed:", e);
			}
			// Pending requests come first, in this order: login, video, audio, stop audio. Each is
			// followed by continue, so the thread blocks on a read only when nothing is pending. A
			// request whose write fails keeps its flag set and is sent again on the next pass.
			while (hasToRun && m_Socket != null && m_Socket.isClosed() == false){
				// Login
				if (shouldLogin){
					requestLogin();
					continue;
				} else if (shouldStartVideo){
					requestStartVideo();
					continue;
				} else if (shouldStartAudio){
					requestStartAudio();
					continue;
				} else if (shouldStopAudio){
					requestStopAudio();
					continue;
				} else if (m_Socket != null && m_Socket.isClosed() == false){			
					// Read incoming messages from mo_o
					try {
						// Reads the whole fixed-size prefix; end of stream returns false and ends
						// the thread.
						if (!readFully(m_In, receivePrefixBuffer)) {
							break; // the camera closed the link
						}
					} catch (Exception e) {
                        NLog.w(TAG, "mo_oIn.read(receivePrefixBuffer) failed !:",e);
						// Retries the read. After stopTcp, the closed socket or the cleared
						// hasToRun ends the loop at its next check.
						continue;
					}
				
					System.arraycopy(receivePrefixBuffer, 0, packetIndexCommand, 0, 4); // copy only 4 bytes
				
					if (Arrays.equals(Constants.HEADER_OPERATION_BYTES, packetIndexCommand)){
						
						// Read the bytes counter
						int v_len = Utils.bytesToInt(receivePrefixBuffer, Constants.PACKET_INDEX_TEXT_LENGTH);
						if (v_len < 0) {
                            NLog.w(TAG, "ResponseListeningRunnable received invalid text length: " + v_len);
							continue;
						}
						
						// A length of 0 gives an empty body, and readFully returns true at once.
						receiveTextBuffer = new byte[v_len]; 
						try {
							if (!readFully(m_In, receiveTextBuffer)) {
								break;
							}
						} catch (Exception e) {
                            NLog.w(TAG, "m_In.read(receiveTextBuffer) failed !",e);
							continue;
						} 
						
						// The command is compared as one byte at PACKET_INDEX_COMMAND. The login
						// flag is not cleared here: handleLoginResponse clears it only after it
						// has written the auth request, so a failed login answer leaves it waiting
						// for another LOGIN_RES.
						if (isAwaitingLoginResponse && receivePrefixBuffer[Constants.PACKET_INDEX_COMMAND] == Constants.COMMAND_LOGIN_RES){
							handleLoginResponse();
							continue;
						} else if (isAwaitingAuthResponse && receivePrefixBuffer[Constants.PACKET_INDEX_COMMAND] == Constants.COMMAND_AUTH_RES){
							isAwaitingAuthResponse = false;
							handleAuthResponse();
							continue;
						} else if (isAwaitingAudioResponse && receivePrefixBuffer[Constants.PACKET_INDEX_COMMAND] == Constants.COMMAND_START_AUDIO_RES){
							isAwaitingAudioResponse = false;
							handleAudioResponse();
							continue;
						} else if (isAwaitingVideoResponse && receivePrefixBuffer[Constants.PACKET_INDEX_COMMAND] == Constants.COMMAND_START_VIDEO_RES) {
							isAwaitingVideoResponse = false;
							handleVideoResponse();
							continue;
						} else if (isAwaitingTalkResponse && receivePrefixBuffer[Constants.PACKET_INDEX_COMMAND] == Constants.COMMAND_START_TALK_RES) {
							handleTalkResponse();
							continue;
						} else if (receivePrefixBuffer[Constants.PACKET_INDEX_COMMAND] == Constants.COMMAND_KEEP_ALIVE_RESPONCE){
                            NLog.w(TAG, "Keep alive CAM responce ...");
						} else {
                            NLog.w(TAG, "DataListeningRunnable received another header: HEADER_OPERATION MO_O, receivePrefixBuffer:" + receivePrefixBuffer[Constants.PACKET_INDEX_COMMAND]);
						}
						// alarm notification
						if (receivePrefixBuffer[Constants.PACKET_INDEX_COMMAND] == Constants.COMMAND_ALARM_NOTIFY){
                            NLog.w(TAG, "DataListeningRunnable: received COMMAND_ALARM_NOTIFY !!!");
							// ALARM_STOPPED continues before skipFirstAlarm is cleared. For
							// example, stop, motion, motion posts only for the second motion
							// alarm.
							if (receiveTextBuffer[0] == Constants.ALARM_STOPPED) {
                                NLog.w(TAG, "DataListeningRunnable: ALARM_STOPPED");
								continue;
							} else if(!skipFirstAlarm) {
								if (receiveTextBuffer[0] == Constants.MOUTION_DETECTION){
                                    NLog.w(TAG, "DataListeningRunnable: MOUTION_DETECTION");
									String text = String.format(context.getString(R.string.IDS_MOTION_DETECTED), cam.getCamera_name());
									Notifications.generateNotification(context, "SBM Alarm !", text, text);
								} else if (receiveTextBuffer[0] == Constants.OUTER_ALARM){
                                    NLog.w(TAG, "DataListeningRunnable: OUTER_ALARM");
									String text = String.format(context.getString(R.string.IDS_AUDIO_DETECTED), cam.getCamera_name());
									Notifications.generateNotification(context, "SBM Alarm !", text, text);
								} else {
                                    NLog.w(TAG, "DataListeningRunnable: ELSE ALARM ?");
									String text = String.format(context.getString(R.string.IDS_AUDIO_DETECTED), cam.getCamera_name());
									Notifications.generateNotification(context, "SBM Alarm !", text, text);
								}
							}
							skipFirstAlarm = false;
							continue;
						} else {
                            NLog.w(TAG, "DataListeningRunnable: received else MO_O command !!! :");
							continue;
						}
					} else {
                        NLog.w(TAG, "ResponseListeningRunnable received else HEADER_OPERATION not MO_O!");
						continue;
					}
				} else {
					continue;
				}
			}
            NLog.w(TAG, "ResponseListeningThread stoped");
		}
		
		protected void requestLogin() {
			// Sends the header-only LOGIN_REQ. If the write fails, shouldLogin stays true and the
			// loop sends it again right away.
			Utils.shortToBytes(sendBuffer, Constants.PACKET_INDEX_COMMAND, Constants.COMMAND_LOGIN_REQ);
			try {
				m_Out.write(sendBuffer);
				m_Out.flush();
			} catch (IOException e) {
                NLog.e(TAG, "requestLogin failed !",e);
				return;
			}
            NLog.d(TAG, "requestLogin done");
			shouldLogin = false;
			isAwaitingLoginResponse = true;
		}
		
		protected void requestStartAudio() {
			
			// The awaiting flag is set before the write. If the write fails, both it and
			// shouldStartAudio stay true, so the loop resends the request.
			byte[] localSendBuffer = new byte[24];
			Utils.fillBufferWithHeader(localSendBuffer, "MO_O");
			int textLength = 1;
			Utils.intToBytes(localSendBuffer, Constants.PACKET_INDEX_TEXT_LENGTH, textLength);
			localSendBuffer[Constants.PACKET_INDEX_TEXT] = (byte) 1; // set one byte
			Utils.shortToBytes(localSendBuffer, Constants.PACKET_INDEX_COMMAND, Constants.COMMAND_START_AUDIO_REQ);
			
			isAwaitingAudioResponse = true;
			try {
					m_Out.write(localSendBuffer);
					m_Out.flush();
			} catch (IOException e) {
                NLog.e(TAG, "requestStartAudio failed:",e);
				return;
			}
            NLog.d(TAG, "requestStartAudio done");
			shouldStartAudio = false;
		}
		
		protected void requestStartVideo() {
			
			// Same 24-byte layout as the audio request, with the start-video command.
			byte[] localSendBuffer = new byte[24];
			Utils.fillBufferWithHeader(localSendBuffer, "MO_O");
			int textLength = 1;
			Utils.intToBytes(localSendBuffer, Constants.PACKET_INDEX_TEXT_LENGTH, textLength);
			localSendBuffer[Constants.PACKET_INDEX_TEXT] = (byte) 1; // set one byte
			Utils.shortToBytes(localSendBuffer, Constants.PACKET_INDEX_COMMAND, Constants.COMMAND_START_VIDEO_REQ);
			
			isAwaitingVideoResponse = true;
			try {
					m_Out.write(localSendBuffer);
					m_Out.flush();
			} catch (IOException e) {
                NLog.e(TAG, "requestStartVideo failed:",e);
				return;
			}
            NLog.d(TAG, "requestStartVideo done");
			shouldStartVideo = false;
		}
		
		protected void requestStartTalk() {
			
			// Builds the same packet that RequestTalkOrStop sends for a start.
			byte[] localSendBuffer = new byte[24];
			Utils.fillBufferWithHeader(localSendBuffer, "MO_O");
			int textLength = 1;
			Utils.intToBytes(localSendBuffer, Constants.PACKET_INDEX_TEXT_LENGTH, textLength);
			localSendBuffer[Constants.PACKET_INDEX_TEXT] = (byte) 1; // set one byte
			Utils.shortToBytes(localSendBuffer, Constants.PACKET_INDEX_COMMAND, Constants.COMMAND_START_TALK_REQ);
			
			isAwaitingTalkResponse = true;
			try {
					m_Out.write(localSendBuffer);
					m_Out.flush();
			} catch (IOException e) {
                NLog.e(TAG, "requestStartTalk failed:",e);
				return;
			}
            NLog.d(TAG, "requestStartTalk done");
			shouldStartTalk = false;
		}
		
		public void requestStopTalk(){
			// Header-only packet with the stop-talk command; when the command link is gone,
			// nothing is sent and shouldStartTalk is left unchanged.
			if (m_Out != null){
				Utils.shortToBytes(sendBuffer, Constants.PACKET_INDEX_COMMAND, Constants.COMMAND_STOP_TALK);
				try {
					m_Out.write(sendBuffer);
					m_Out.flush();
				} catch (IOException e) {
                    Log.e(TAG, "requestStopTalk failed !", e);
					return;
				}
                NLog.d(TAG, "requestStopTalk done");
				shouldStartTalk = false;
			}
		}
		
		public void requestStopAudio(){
			// Header-only stop-audio packet; shouldStopAudio is cleared only after a successful
			// write, so a failure is retried by the loop.
			if (m_Out != null){
				Utils.shortToBytes(sendBuffer, Constants.PACKET_INDEX_COMMAND, Constants.COMMAND_STOP_AUDIO);
				try {
					m_Out.write(sendBuffer);
					m_Out.flush();
				} catch (IOException e) {
                    Log.e(TAG, "requestStopAudio failed !", e);
					return;
				}
                NLog.d(TAG, "requestStopAudio done");
				shouldStopAudio = false;
			}
		}
		
		protected void setConnectionID(){
			// Only a 6-byte text carries an id: the int is read starting at offset 2. Any other
			// length keeps the previous value, which is -1 at first.
			if (receiveTextBuffer.length == 6){
				connectionID = Utils.bytesToInt(receiveTextBuffer, 2);
			}
            NLog.d(TAG, "setId-> mo_vId:" + connectionID);
			TCP.printBuffer("connectionID", receiveTextBuffer);
		}
		
		protected void handleLoginResponse(){
			
			// Process the RESULT_OK response
			if (receiveTextBuffer[0] == Constants.RESULT_OK){
				// getBytes uses the platform default charset; the name and password are copied
				// into fields of 13 bytes each.
				byte[] username = cam.getUser().getBytes();
				byte[] password = cam.getPass().getBytes();
				sendBuffer = new byte[49];
				Utils.fillBufferWithHeader(sendBuffer, "MO_O");
				Utils.intToBytes(sendBuffer, Constants.PACKET_INDEX_TEXT_LENGTH, 26);
				int i;
				// Longer values are cut to 13 bytes; shorter ones leave the rest of the new array
				// as zero bytes.
				for (i=0; i < username.length && i < 13; i++){ // 13 bytes each for user and password
					sendBuffer[i + Constants.PACKET_INDEX_TEXT] = username[i];
				}
				for (i=0; i < password.length && i < 13; i++){
					sendBuffer[i + 36] = password[i];
				}
				// Send the authentication message through mo_o
				Utils.shortToBytes(sendBuffer, Constants.PACKET_INDEX_COMMAND, Constants.COMMAND_AUTH_REQ);
				// The login flag switches to awaiting auth only after a successful write; a failed
				// write keeps waiting for LOGIN_RES.
				try {
					m_Out.write(sendBuffer);
					m_Out.flush();
				} catch (IOException e) {
                    NLog.e(TAG, "handleLoginResponse failed",e);
					return;
				}
				isAwaitingLoginResponse = false;
				isAwaitingAuthResponse = true;
			} else if( receiveTextBuffer[0] == Constants.RESULT_ERR_MAX_CONNECTIONS){
                NLog.w(TAG, "handleLoginResponse: RESULT_ERR_MAX_CONNECTIONS" );
			}
            NLog.d(TAG, "handleLoginResponse done");
		}
		
		protected void handleAuthResponse(){
            NLog.d(TAG, "handleAuthResponse result:" + receiveTextBuffer[0]);
			// On OK the loop sends the start-audio request next. Error answers are only logged,
			// and the thread goes back to reading.
			if (receiveTextBuffer[0] == Constants.RESULT_OK){
				shouldStartAudio = true;
                NLog.d(TAG, "handleAuthResponse done -> star mKeepAliveThread + startAudio + startVideo ");
			} else if( receiveTextBuffer[0] == Constants.RESULT_AUTH_ERR_USER){
                NLog.w(TAG, "handleAuthResponse: RESULT_AUTH_ERR_USER");
			} else if( receiveTextBuffer[0] == Constants.RESULT_AUTH_ERR_PWD){
                NLog.w(TAG, "handleAuthResponse: RESULT_AUTH_ERR_PWD");
			} else {
                NLog.w(TAG, "handleAuthResponse: ELSE");
			}
		}
		
		protected void handleVideoResponse(){
            NLog.d(TAG, "handleVideoResponse result:" + receiveTextBuffer[0]);
			// On OK the id is stored and the audio request is queued next, the same path that
			// handleAuthResponse starts.
			if (receiveTextBuffer[0] == Constants.RESULT_OK){
				setConnectionID();
				shouldStartAudio = true;
                NLog.d(TAG, "handleVideoResponse done -> startDataListening");
			} else if( receiveTextBuffer[0] == Constants.RESULT_ERR_MAX_CONNECTIONS){
                NLog.w(TAG, "handleVideoResponse: RESULT_ERR_MAX_CONNECTIONS");
			} else {
                NLog.w(TAG, "handleAuthResponse: ELSE");
			}
		}
		
		protected void handleTalkResponse(){
            NLog.d(TAG, "handleTalkResponse result:" + receiveTextBuffer[0]);
			// Starts the thread from the response thread, so talk streaming begins as soon as the
			// camera answers OK.
			if (receiveTextBuffer[0] == Constants.RESULT_OK){
				shouldStartTalk = true;
				talkThread = new TalkThread();
				talkThread.start();
				
                NLog.d(TAG, "handleTalkResponse done -> startSendingTalkData");
			} else if( receiveTextBuffer[0] == Constants.RESULT_ERR_MAX_CONNECTIONS){
                NLog.w(TAG, "handleTalkResponse: RESULT_ERR_MAX_CONNECTIONS");
			} else if (receiveTextBuffer[0] == Constants.RESULT_ERR_NOT_SUPPORTED){
                NLog.w(TAG, "handleTalkResponse: RESULT_ERR_NOT_SUPPORTED");
			}else {
                NLog.w(TAG, "handleTalkResponse: ELSE");
			}
		}
		
		protected void handleAudioResponse(){
            NLog.d(TAG, "handleAudioResponse result:" + receiveTextBuffer[0]);
			// Stores the id first, because the data thread sends connectionID in its login as soon
			// as it starts.
			if (receiveTextBuffer[0] == Constants.RESULT_OK){
				setConnectionID();
				startDataListeningAndKeepAlive();
                NLog.d(TAG, "handleAudioResponse done -> startDataListening");
			} else if( receiveTextBuffer[0] == Constants.RESULT_ERR_MAX_CONNECTIONS){
                NLog.w(TAG, "handleVideoResponse: RESULT_ERR_MAX_CONNECTIONS");
			} else if (receiveTextBuffer[0] == Constants.RESULT_ERR_NOT_SUPPORTED){
                NLog.w(TAG, "handleVideoResponse: RESULT_ERR_NOT_SUPPORTED");
			}else {
                NLog.w(TAG, "handleVideoResponse: ELSE");
			}
		}
		
	}
	
	private class DataListeningThread extends Thread {
		protected boolean hasToRun = true;
		protected boolean isLoggedIn = false;
		protected byte[] sendBuffer = null;
		protected byte[] receivePrefixBuffer = null;
		private final byte[] packetIndexCommand = new byte[4];
		
		public void setHasToRun(boolean hasToRun) {
			this.hasToRun = hasToRun;
		}
		
		@Override
		public void run() {
            NLog.d(TAG, "DataListeningRunnable started ...");
			// Header plus one int: the AV login carries the 4-byte connection id as its text.
			sendBuffer = new byte[Constants.BUFFER_LENGTH_PREFIX + Constants.PACKET_INT32_STEP];
			Utils.fillBufferWithHeader(sendBuffer, "MO_V");
			
			receivePrefixBuffer = new byte[Constants.BUFFER_LENGTH_PREFIX];
			byte[] receiveTextBuffer = null;
			
			try {
				// Reuses an existing static data socket in the same way that the response thread
				// reuses the command socket.
				if (mo_v_Socket == null) {
                    NLog.d(TAG, "DataListeningRunnable: mo_v_Socket == null -> new socket and streams ...");
					openMO_V_SocketAndStreams();
				}
			}catch (Exception e) {
                NLog.e(TAG, "DataListeningRunnable -> mo_oSocket create or get streams error: ", e);
			}
			// One decoder state lasts the whole run, so each audio packet is decoded continuing
			// from the previous one.
			Adpcm.AdpcmState state = new Adpcm.AdpcmState();
			// closeMO_V_SocketAndStreams sets mo_v_Socket to null, and that also ends this loop.
			while (mo_v_Socket != null && hasToRun) {
				if (!isLoggedIn) {
					// login on the data connection with the connection id
					Utils.shortToBytes(sendBuffer, Constants.PACKET_INDEX_COMMAND, Constants.COMMAND_AV_LOGIN);
					int textLength = Constants.PACKET_INT32_STEP;
					Utils.intToBytes(sendBuffer, Constants.PACKET_INDEX_TEXT_LENGTH, textLength);
					Utils.intToBytes(sendBuffer, Constants.PACKET_INDEX_TEXT, connectionID);
					try {
						mo_v_Out.write(sendBuffer);
						mo_v_Out.flush();
                        NLog.d(TAG, "DataListeningRunnable login with id:" + connectionID);
					} catch (IOException e) {
                        NLog.e(TAG, "DataListeningRunnable mo_vOut.write(sendBuffer)  failed !", e);
						continue;
					}
					isLoggedIn = true;
                    NLog.d(TAG, "DataListeningRunnable logged in");
				} else {
					// Read received commands
					try {
						// one read: while hear is off the bodies stay unread, and a short read brings
						// the next header back in step
						if (mo_v_In.read(receivePrefixBuffer) < 0) {
							break; // the camera closed the link
						}
					} catch (IOException e) {
                        NLog.w(TAG, "DataListeningRunnable: mo_vIn.read(receivePrefixBuffer) failed:",e);
						continue;
					}
					
					// Compares the first four prefix bytes against the transmission header; the
					// operation header is checked in the else branch below.
					System.arraycopy(receivePrefixBuffer, 0, packetIndexCommand, 0, 4);
					if (Arrays.equals(Constants.HEADER_TRANSMISSION_BYTES, packetIndexCommand)){
						if (receivePrefixBuffer[Constants.PACKET_INDEX_COMMAND] == Constants.COMMAND_AV_VIDEO_DATA) {
							// video data is ignored here
						} else if (receivePrefixBuffer[Constants.PACKET_INDEX_COMMAND] == Constants.COMMAND_AV_AUDIO_DATA) {
							// audio data
							if (cam.isShould_hear()) {
								// Audio arrives in two parts: a fixed-length text that AudioData
								// parses, followed by getData_lenth bytes of payload read into a
								// second buffer.
								receiveTextBuffer = new byte[Constants.BUFFER_AUDIO_TEXT_LENGTH];
								try {
									if (!readFully(mo_v_In, receiveTextBuffer)) {
										break;
									}
								} catch (IOException e) {
                                    NLog.e(TAG, "DataListeningRunnable: mo_vIn.read(receiveTextBuffer) failed:", e);
									continue;
								}
								
								AudioData aData = new AudioData(receiveTextBuffer);
								// A zero payload length skips the second read and queues nothing.
								if (aData.getData_lenth() > 0) {
									receiveTextBuffer = new byte[aData.getData_lenth()];
									
									try {
										if (!readFully(mo_v_In, receiveTextBuffer)) {
											break;
										}
									} catch (IOException e) {
                                        NLog.e(TAG, "DataListeningRunnable: mo_vIn.read(receiveTextBuffer) failed:", e); 
										continue;
									}
									aData.setData_content(Arrays.copyOfRange(receiveTextBuffer, 0, receiveTextBuffer.length));
									
									byte [] sbuf = Adpcm.decode(state, aData.getData_content(), aData.getData_content().length, context);
									
									// The queue is unbounded, so offer never blocks; soundEnhancer
									// takes 640 bytes from each entry.
									queue.offer(sbuf);
								}
								receiveTextBuffer = null;
							}
						}else if (receivePrefixBuffer[Constants.PACKET_INDEX_COMMAND] == Constants.COMMAND_AV_TALK_DATA) {
                            NLog.d(TAG, "DataListeningRunnable: received COMMAND_AV_TALK_DATA");
						}else {
                            NLog.d(TAG, "DataListeningRunnable: received else:" + receivePrefixBuffer[Constants.PACKET_INDEX_COMMAND]);
						}
					} else {
						System.arraycopy(receivePrefixBuffer, 0, packetIndexCommand, 0, 4); // copy only 4 bytes 
						// Operation packets can also arrive on the data link; keep-alive answers
						// are only logged.
						if (Arrays.equals(packetIndexCommand, Constants.HEADER_OPERATION_BYTES)){
							if (receivePrefixBuffer[Constants.PACKET_INDEX_COMMAND] == Constants.COMMAND_KEEP_ALIVE_RESPONCE){
                                NLog.w(TAG, "Keep alive CAM responce ...");
							} else {
                                NLog.w(TAG, "DataListeningRunnable received another header: HEADER_OPERATION MO_O, receivePrefixBuffer:" + receivePrefixBuffer[Constants.PACKET_INDEX_COMMAND]);
							}
							// alarm notification
							if (receivePrefixBuffer[Constants.PACKET_INDEX_COMMAND] == Constants.COMMAND_ALARM_NOTIFY){
                                NLog.w(TAG, "DataListeningRunnable: received COMMAND_ALARM_NOTIFY !!!");
								// Unlike the response thread, this path reads the alarm body using
								// the prefix length and posts a notification for every alarm,
								// including ALARM_STOPPED, with no first-alarm skip.
								receiveTextBuffer = new byte[Utils.bytesToInt(receivePrefixBuffer, Constants.PACKET_INDEX_TEXT_LENGTH)];
								try {
									if (!readFully(mo_v_In, receiveTextBuffer)) {
										break;
									}
								} catch (IOException e) {
                                    NLog.e(TAG, "DataListeningRunnable: mo_vIn.read(receiveTextBuffer) failed:", e);
									continue;
								}
								Notifications.generateNotification(context, "SBM Alarm !","SBM Alarm from " + cam.getCamera_name(), "SBM Alarm from " + cam.getCamera_name());
								if (receiveTextBuffer[0] == Constants.ALARM_STOPPED) {
                                    NLog.w(TAG, "DataListeningRunnable: ALARM_STOPPED");
								} else {
									if (receiveTextBuffer[0] == Constants.MOUTION_DETECTION){
                                        NLog.w(TAG, "DataListeningRunnable: MOUTION_DETECTION");
									} else if (receiveTextBuffer[0] == Constants.OUTER_ALARM){
                                        NLog.w(TAG, "DataListeningRunnable: OUTER_ALARM");
									} else {
                                        NLog.w(TAG, "DataListeningRunnable: ELSE ALARM ?");
									}
								}
							}
						}
					}
				}	
			}
			// No Runnable was given, so this call does nothing; the thread ends when run returns.
			super.run();
		}
	}
	
	private class TalkThread extends Thread{
		
		private boolean hasToRun = true;
		/**
		 * At 8000 Hz with 16-bit mono, 640 input bytes are 320 samples, or 40 ms; at 4 bits per
		 * ADPCM sample, 320 samples encode to the 160 output bytes.
		 */
		private int sample_rate = 8000;
		private int bytes_read = 0;
		private int bufferSizeIn = 640;
		private int bufferSizeOut = 160;
		boolean silenceSent = false;
		private volatile boolean readyToClose = false; // RequestTalkOrStop spins on it from another thread
		/**
		 * Built when TalkThread is constructed on the response thread, with the platform's minimum
		 * buffer size for this format.
		 */
		private AudioRecord audioRec = new AudioRecord(MediaRecorder.AudioSource.MIC, sample_rate ,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(sample_rate ,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT));
        private byte[] buf_in = new byte[bufferSizeIn];
        private byte[] buf_out = new byte[bufferSizeOut] ;
        private Adpcm.AdpcmState state = new Adpcm.AdpcmState();
        /**
         * Counts every packet sent, silence included, starting from 0 for each talk thread.
         */
        private int package_serial_number = 0;
        
        public void setHasToRun(boolean hasToRun) {
			this.hasToRun = hasToRun;
		}
        
        public boolean isReadyToClose(){
        	return readyToClose;
        }
		
		public TalkThread(){
			
		}
		
		@Override
		public void run() {
			super.run();
            NLog.d(TAG, "TalkThread started...");
			audioRec.startRecording();
			while (hasToRun) { 
				// The read blocks until audio is available and paces the loop at about one 40 ms
				// frame per pass; encode always uses the full 640 bytes.
				bytes_read = audioRec.read(buf_in, 0, bufferSizeIn); 
				Adpcm.encode(state, buf_in, 0, bufferSizeIn, buf_out, 0, context) ; 
				AudioData aTalkData = new AudioData(package_serial_number++, buf_out);
				// When the data link is closed, the frame is dropped, but recording and the loop
				// go on.
				if (mo_v_Socket != null && mo_v_Out != null){
					try {
						mo_v_Out.write(aTalkData.getSend_buffer());
						mo_v_Out.flush();
                        NLog.d(TAG, "TalkThread send talk data");
					} catch (IOException e) {
                        NLog.e(TAG, "TalkThread mo_vOut.write(sendBuffer)  failed !", e);
					}
				}
			}
			
			// keep sending silence for a short while after talking stopped
			Timer t = new Timer();
	         // After 1250 ms the timer's own thread sets silenceSent. Until then zeroed frames are
	         // sent, about 31 frames at 40 ms each.
	         t.schedule(new TimerTask() {

				@Override
				public void run() {
					silenceSent = true;
				}
	         }, 1250);
			while (!silenceSent){
				// The microphone is still read so that the silence frames keep real-time pacing;
				// the data is then replaced with zeros.
				bytes_read = audioRec.read(buf_in, 0, bufferSizeIn); 
				Arrays.fill(buf_in,(byte)0);
				Adpcm.encode(state, buf_in, 0, bufferSizeIn, buf_out, 0, context) ; 
				AudioData aTalkData = new AudioData(package_serial_number++, buf_out);
				if (mo_v_Socket != null && mo_v_Out != null){
					try {
						mo_v_Out.write(aTalkData.getSend_buffer());
						mo_v_Out.flush();
                        NLog.d(TAG, "TalkThread send talk data");
					} catch (IOException e) {
                        NLog.e(TAG, "TalkThread mo_vOut.write(sendBuffer)  failed !", e);
					}
				}
			}
			// Stops the timer's background thread once it has fired.
			t.cancel();
			
			audioRec.stop();
			audioRec.release();
			audioRec = null;
            NLog.d(TAG, "TalkThread stopped...");
			// Set last, so RequestTalkOrStop proceeds only after the recorder has been stopped and
			// released.
			readyToClose = true;
		}
	}
	
	private class KeepAliveThread extends Thread{
		
		/**
		 * Keep-alives are spaced 5000 ms apart, plus the time each write takes.
		 */
		public static final long KEEP_ALIVE_INTERVAL = 5000L;
		public boolean hasToRun = true;
		protected byte[] sendBuffer = new byte[Constants.BUFFER_LENGTH_PREFIX];
		
		public void setHasToRun(boolean hasToRun) {
			this.hasToRun = hasToRun;
		}
		
		/**
		 * The header-only keep-alive packet is built once and resent as it is.
		 */
		public KeepAliveThread(){
			Utils.fillBufferWithHeader(sendBuffer, "MO_O");
			Utils.shortToBytes(sendBuffer, Constants.PACKET_INDEX_COMMAND, Constants.COMMAND_KEEP_ALIVE);
		}
		
		public void run() {
            NLog.d(TAG, "Keep alive started");
			while(hasToRun){
				// Writes on the command link; a failed write is logged and tried again after the
				// next sleep.
				if(m_Socket != null && !m_Socket.isClosed()){
					try {
						m_Out.write(sendBuffer);
						m_Out.flush();
                        NLog.d(TAG, "Keep alive ...");
					} catch (IOException e) {
                        NLog.e(TAG, "Keep alive failed: IOException", e);
					} 
				}
				try {
					Thread.sleep(KEEP_ALIVE_INTERVAL);
				} catch (InterruptedException e) {
					// stopTcp's interrupt lands here; the loop then checks hasToRun, which stopTcp
					// has cleared, and exits.
					NLog.w(TAG, "Keep alive: sleep failed-> keep alive stoped", e);
				}
			}
		}
	}
	
	/** Reads until the buffer is full; false when the camera closed the link first. */
	private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
		// InputStream.read may return fewer bytes than asked, so reads repeat until the buffer is
		// full; for example, a 24-byte buffer read as 10 and then 14 returns true.
		int read = 0;
		while (read < buffer.length) {
			int n = in.read(buffer, read, buffer.length - read);
			if (n < 0) {
				return false;
			}
			read += n;
		}
		return true;
	}
	
	public static void printBuffer(String message, byte[] buffer){
		// Writes signed byte values, each followed by a colon, e.g. {1, -2} logs "1:-2:".
		StringBuilder r = new StringBuilder();
		for (int i = 0; i < buffer.length; i++) {
				r.append(buffer[i]).append(":");
		}
		NLog.d(TAG,message + "->buffer:" + r.toString());
	}
	
	public void sendFPSParamAndCloseConnection(int fps, boolean closeConnection){
		// Opens the command link if it is missing or closed. A failed open leaves m_Out null, and
		// the method returns.
		if ((m_Socket == null) || m_Socket.isClosed()){
			openMO_O_SocketAndStreams();
		}
		if (m_Out == null) {
			return; // the camera did not answer
		}
		int text_length;
		// -1 means use the camera's stored fps parameter: "15" sends 15, and a missing value sends
		// 0. A non-numeric value makes Integer.valueOf throw NumberFormatException. The text
		// length is 4 bytes in both cases.
		if (fps != -1) {
			text_length = Constants.PACKET_INT32_STEP;
		} else {
			if (cam != null && cam.getCam_params() != null && cam.getCam_params().get("fps") != null){
				fps = Integer.valueOf(cam.getCam_params().get("fps"));
			} else {
				fps = 0;
			}
			text_length = Constants.PACKET_INT32_STEP;
		}
		byte[] sendBuffer = new byte[Constants.BUFFER_LENGTH_PREFIX + Constants.PACKET_INT32_STEP];
		Utils.fillBufferWithHeader(sendBuffer, "MO_O");
		Utils.shortToBytes(sendBuffer, Constants.PACKET_INDEX_COMMAND, Constants.COMMAND_VIDEO_FRAME_INTERVAL);
		Utils.intToBytes(sendBuffer, Constants.PACKET_INDEX_TEXT_LENGTH, text_length);
		Utils.intToBytes(sendBuffer, Constants.PACKET_INDEX_TEXT, fps);
        NLog.d(TAG, "SendFpsSettings with fps:" + fps);
		try {
			m_Out.write(sendBuffer);
			m_Out.flush();
			printBuffer("sendFPSParamAndCloseConnection",sendBuffer);
            NLog.d(TAG, "SendFpsSettings done !");
			// The link is closed only after a successful write; after an IOException it stays
			// open.
			if (closeConnection){
				closeMO_O_SocketAndStreams();
			}
		} catch (IOException e) {
            NLog.e(TAG, "SendFpsSettings failed:",e);
		}
	}
	
	/**
	 * Static and works only through the static command link; it never opens one, so it does
	 * nothing unless a command link is already open.
	 */
	public static class SendFpsSettings extends AsyncTask<Integer, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (m_Socket != null) {}
		}

		@Override
		protected Void doInBackground(Integer... params) {
			if ((m_Socket == null) || m_Socket.isClosed()){
					return null;
			}
			// Same packet as sendFPSParamAndCloseConnection: the frame-interval command with a
			// 4-byte fps value taken from params[0].
			byte[] sendBuffer = new byte[Constants.BUFFER_LENGTH_PREFIX + Constants.PACKET_INT32_STEP];
			Utils.fillBufferWithHeader(sendBuffer, "MO_O");
			Utils.shortToBytes(sendBuffer, Constants.PACKET_INDEX_COMMAND, Constants.COMMAND_VIDEO_FRAME_INTERVAL);
			Utils.intToBytes(sendBuffer, Constants.PACKET_INDEX_TEXT_LENGTH, Constants.PACKET_INT32_STEP);
			Utils.intToBytes(sendBuffer, Constants.PACKET_INDEX_TEXT, params[0]);
            NLog.d(TAG, "SendFpsSettings with fps:" + params[0]);
			try {
				m_Out.write(sendBuffer);
				m_Out.flush();
                NLog.d(TAG, "SendFpsSettings done !");
			} catch (IOException e) {
                NLog.e(TAG, "SendFpsSettings failed:",e);
				return null;
			}
			return null;
		}
		
	}
	
	/*****************************************************************************************************************************************
	* Put reseaved audio data in queue/buffer and play it with Audio Track
	******************************************************************************************************************************************/
	final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
	/**
	 * Plays received audio: each block gathers 40 queue entries of 640 bytes each, 25600 bytes in
	 * all, then filters and plays them in one call.
	 */
	Thread soundEnhancer = (new Thread(new Runnable() {

		public void run() {
			try {
				int NUM_OF_PCM_PACUKGES = 40;
				int PCM_PAKCUGE_SIZE = 640;
				// The loop ends only through InterruptedException. take throws it whether the
				// interrupt comes while waiting or earlier during playPCM.
				while (true) {
					byte[] temp = new byte[NUM_OF_PCM_PACUKGES * PCM_PAKCUGE_SIZE];
					// take blocks until the data thread offers a chunk, so a block is played only
					// once all 40 chunks have arrived.
					for (int i = 0; i < NUM_OF_PCM_PACUKGES; i++)
						System.arraycopy(queue.take(), 0, temp, i * PCM_PAKCUGE_SIZE, PCM_PAKCUGE_SIZE);

					// The gain factor is read per block, so toggling enableVolumeGain affects the
					// next block.
					Utils.playPCM(Adpcm.filterFrequency(temp, enableVolumeGain ? 4.0 : 1.0));

				}
			} catch (InterruptedException ex) {
                NLog.e(TAG, "InterruptedException", ex);
			}
		}

	}));
}
