/*
 * Checks that an AudioData talk frame is built and parsed back consistently, and that Utils packs
 * words little-endian while the port read can use network order.
 */
package de.melrato.sbm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.melrato.sbm.entities.AudioData;

import java.util.Arrays;

import org.junit.Test;

/** The frame byte rules that TCP and AudioData rest on. */
public class ByteRulesTest {

    @Test
    public void talkFrameBuiltByAudioDataReadsBack() {
        byte[] adpcm = new byte[160];
        adpcm[0] = 0x12;
        adpcm[159] = (byte) 0xF0;
        // 70000 needs more than 16 bits, so the serial reads back only when all 32 bits are
        // stored.
        byte[] frame = new AudioData(70000, adpcm).getSend_buffer();

        // 23 header bytes, then the 17-byte audio header, then the payload; the word at 15 counts
        // everything after the first 23 bytes, 17 + 160.
        assertEquals(23 + 17 + 160, frame.length);
        assertEquals("MO_V", new String(frame, 0, 4));
        assertEquals(3, frame[4]);
        assertEquals(0, frame[5]);
        assertEquals(17 + 160, Utils.bytesToInt(frame, 15));

        AudioData read = new AudioData(Arrays.copyOfRange(frame, 23, 40));
        assertEquals(70000, read.getPackage_serial_number());
        assertEquals(160, read.getData_lenth());
        assertArrayEquals(adpcm, Arrays.copyOfRange(frame, 40, frame.length));
    }

    @Test
    public void wordsAreLittleEndianButTheSearchPortIsNetworkOrder() {
        byte[] buffer = new byte[8];
        Utils.intToBytes(buffer, 0, -2);
        assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, Arrays.copyOf(buffer, 4));
        assertEquals(-2, Utils.bytesToInt(buffer, 0));
        Utils.shortToBytes(buffer, 4, (short) 0xFF);
        assertEquals((byte) 0xFF, buffer[4]);
        assertEquals(0, buffer[5]);
        buffer[6] = 0x1F;
        buffer[7] = (byte) 0x90;
        // Bytes 1F 90 read as 0x1F90 = 8080 big-endian and 0x901F little-endian.
        assertEquals(8080, Utils.bytesToShort(buffer, 6, true));
        assertEquals(0x901F, Utils.bytesToShort(buffer, 6, false));
    }
}
