/*
 * Converts between raw byte buffers and audio packet fields. One constructor reads fixed-offset
 * header fields out of a received buffer. The other builds a complete outgoing packet, header and
 * payload, into send_buffer, which getSend_buffer then returns. Objects from the reading
 * constructor leave send_buffer null, and objects from the sending one leave the parsed fields at
 * zero.
 */
package de.melrato.sbm.entities;

import de.melrato.sbm.Constants;
import de.melrato.sbm.Utils;

public class AudioData {
	private static final String TAG = AudioData.class.getSimpleName();
	private int timestamp;
	private int package_serial_number;
	private int collection_time;
	private int audioformat;
	private int data_lenth;
	private byte[] data_content;
	private byte[] send_buffer;
	
	/**
	 * Reads four ints at offsets 0, 4, 8 and 13 and a single format byte at offset 12.
	 * data_content is not filled here. A null buffer leaves every field at its default.
	 */
	public AudioData (byte[] buffer) {
		if (buffer != null) {
			timestamp = Utils.bytesToInt(buffer, 0);
			package_serial_number = Utils.bytesToInt(buffer, 4);
			collection_time = Utils.bytesToInt(buffer, 8);
			audioformat = buffer[12];
			data_lenth = Utils.bytesToInt(buffer, 13);
		}
	}
	
	public AudioData (int package_serial_number, byte[] buffer_out) {
		if (buffer_out != null) {
			int embedded_data_len = buffer_out.length + Constants.BUFFER_AUDIO_TEXT_LENGTH;//timestamp(4)+package index(4)+collection time(4)+audio format(1)+length(4)+content(n)
			// The outgoing buffer is the length prefix plus the audio text section. For 320 bytes
			// of audio, the payload occupies indexes 40 through 359.
			send_buffer = new byte[embedded_data_len + Constants.BUFFER_LENGTH_PREFIX];
			Utils.fillBufferWithHeader(send_buffer, "MO_V");
			Utils.shortToBytes(send_buffer, Constants.PACKET_INDEX_COMMAND, Constants.COMMAND_AV_TALK_DATA);
			Utils.intToBytes(send_buffer, Constants.PACKET_INDEX_TEXT_LENGTH, embedded_data_len);
			// One clock reading feeds two fields. Its low 32 bits go in as the timestamp, since
			// the int cast drops the rest, and its whole seconds are written at offset 31.
			long cur_time = System.currentTimeMillis();
			Utils.intToBytes(send_buffer, Constants.PACKET_INDEX_TEXT, (int) cur_time);
			Utils.intToBytes(send_buffer, 27, package_serial_number);
			Utils.intToBytes(send_buffer, 31, (int) (cur_time / 1000));
			send_buffer[35] = 0;
			Utils.intToBytes(send_buffer, 36, buffer_out.length);
			System.arraycopy(buffer_out, 0, send_buffer, 40, buffer_out.length);
			
		}
	}

	public byte[] getSend_buffer() {
		return send_buffer;
	}
	
	public byte[] getData_content() {
		return data_content;
	}

	public void setData_content(byte[] data_content) {
		this.data_content = data_content;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public int getPackage_serial_number() {
		return package_serial_number;
	}

	public void setPackage_serial_number(int package_serial_number) {
		this.package_serial_number = package_serial_number;
	}

	public int getCollection_time() {
		return collection_time;
	}

	public void setCollection_time(int collection_time) {
		this.collection_time = collection_time;
	}

	public int getAudioformat() {
		return audioformat;
	}

	public void setAudioformat(int audioformat) {
		this.audioformat = audioformat;
	}

	public int getData_lenth() {
		return data_lenth;
	}

	public void setData_lenth(int data_lenth) {
		this.data_lenth = data_lenth;
	}
}
