/*
 * The camera stand-in's binary links, as TCP.java speaks them: MO_O (login, authentication, audio
 * and talk requests, keep-alive, alarms) and MO_V (audio packets of a tone out, talk frames in).
 * A frame is a 23-byte prefix (header, command at 4, text length at 15, little-endian) and its text.
 * Audio is IMA ADPCM, two codes a byte, the first sample in the high nibble.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

class Links {

    private static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
    private static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41,
            45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
            449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749,
            3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

    /** Frequency of the tone the camera "hears" and sends, in Hz: beeps of BEEP samples, then as long quiet. */
    static final int TONE = 500;
    private static final int BEEP = 2000;
    private static final int SAMPLE_RATE = 8000;
    private static final int PACKET_SAMPLES = 320;

    private final CameraStandIn camera;
    private int valprev;
    private int index;

    Links(CameraStandIn camera) {
        this.camera = camera;
    }

    static int word(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8 | (buffer[offset + 2] & 0xFF) << 16
                | (buffer[offset + 3] & 0xFF) << 24;
    }

    static void putWord(byte[] buffer, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }

    static byte[] frame(String header, int command, byte[] text) {
        byte[] frame = new byte[23 + text.length];
        System.arraycopy(header.getBytes(StandardCharsets.US_ASCII), 0, frame, 0, 4);
        frame[4] = (byte) command;
        frame[5] = (byte) (command >> 8);
        putWord(frame, 15, text.length);
        System.arraycopy(text, 0, frame, 23, text.length);
        return frame;
    }

    /** Reads one frame whose first 4 bytes are already read; returns prefix and text. */
    private static byte[][] read(byte[] head, InputStream in) throws IOException {
        byte[] prefix = new byte[23];
        System.arraycopy(head, 0, prefix, 0, 4);
        System.arraycopy(CameraStandIn.readFully(in, 19), 0, prefix, 4, 19);
        return new byte[][] { prefix, CameraStandIn.readFully(in, word(prefix, 15)) };
    }

    void operation(byte[] head, InputStream in, OutputStream out) throws IOException {
        camera.operationLinks.add(out);
        try {
            while (true) {
                byte[][] frame = read(head, in);
                int command = (frame[0][4] & 0xFF) | (frame[0][5] & 0xFF) << 8;
                byte[] text = frame[1];
                if (command == 0) {
                    send(out, frame("MO_O", 1, new byte[] { 0 }));
                } else if (command == 2) {
                    String user = new String(text, 0, 13, StandardCharsets.US_ASCII).trim();
                    String pass = new String(text, 13, 13, StandardCharsets.US_ASCII).trim();
                    int result = !user.equals(camera.user) ? 1 : !pass.equals(camera.pass) ? 5 : 0;
                    camera.authenticated = result == 0;
                    send(out, frame("MO_O", 3, new byte[] { (byte) result }));
                } else if ((command == 4 || command == 8) && camera.authenticated) {
                    byte[] answer = new byte[6];
                    putWord(answer, 2, camera.connectionId);
                    send(out, frame("MO_O", command + 1, answer));
                } else if (command == 11) {
                    camera.talking = true;
                    send(out, frame("MO_O", 12, new byte[] { 0 }));
                } else if (command == 13) {
                    camera.talking = false;
                } else if (command == 7) {
                    camera.camParams.put("fps", String.valueOf(word(text, 0)));
                } else if (command == 0xFF) {
                    camera.keepAlives++;
                    send(out, frame("MO_O", 0xFFFF, new byte[0]));
                }
                head = CameraStandIn.readFully(in, 4);
            }
        } finally {
            camera.operationLinks.remove(out);
        }
    }

    static void send(OutputStream out, byte[] frame) throws IOException {
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    void transmission(byte[] head, InputStream in, final OutputStream out) throws IOException {
        byte[][] login = read(head, in);
        if (word(login[1], 0) != camera.connectionId) {
            return;
        }
        Thread sender = new Thread(new Runnable() {
            public void run() {
                sendAudio(out);
            }
        }, "CameraStandIn audio " + camera.id);
        sender.setDaemon(true);
        sender.start();
        Links talk = new Links(camera);
        while (true) {
            byte[][] frame = read(CameraStandIn.readFully(in, 4), in);
            if (frame[0][4] == 3 && frame[1].length >= 17) {
                int length = word(frame[1], 13);
                short[] samples = talk.decode(frame[1], 17, length);
                camera.heard(samples);
            }
        }
    }

    /**
     * Sends 40 ms of the beeping tone every 40 ms: a 17-byte audio header and 160 ADPCM bytes. The
     * quiet between beeps lets a decoder that joined the stream late fall in step with the coder.
     */
    private void sendAudio(OutputStream out) {
        long sample = 0;
        for (int serial = 0; camera.running(); serial++) {
            short[] pcm = new short[PACKET_SAMPLES];
            for (int i = 0; i < pcm.length; i++, sample++) {
                boolean beep = (sample / BEEP) % 2 == 0;
                pcm[i] = beep ? (short) (8000 * Math.sin(2 * Math.PI * TONE * sample / SAMPLE_RATE)) : 0;
            }
            byte[] adpcm = encode(pcm);
            byte[] text = new byte[17 + adpcm.length];
            long now = System.currentTimeMillis();
            putWord(text, 0, (int) now);
            putWord(text, 4, serial);
            putWord(text, 8, (int) (now / 1000));
            putWord(text, 13, adpcm.length);
            System.arraycopy(adpcm, 0, text, 17, adpcm.length);
            try {
                send(out, frame("MO_V", 2, text));
                camera.audioPackets++;
                Thread.sleep(1000L * PACKET_SAMPLES / SAMPLE_RATE);
            } catch (IOException e) {
                return;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private int predict(int code) {
        int step = STEP_TABLE[index];
        int diff = step >> 3;
        if ((code & 4) != 0) diff += step;
        if ((code & 2) != 0) diff += step >> 1;
        if ((code & 1) != 0) diff += step >> 2;
        valprev = Math.max(-32768, Math.min(32767, valprev + ((code & 8) != 0 ? -diff : diff)));
        index = Math.max(0, Math.min(88, index + INDEX_TABLE[code]));
        return valprev;
    }

    byte[] encode(short[] pcm) {
        byte[] out = new byte[pcm.length / 2];
        for (int n = 0; n < pcm.length; n++) {
            int step = STEP_TABLE[index];
            int diff = pcm[n] - valprev;
            int code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
                if (diff >= step) {
                    code |= bit;
                    diff -= step;
                }
            }
            predict(code);
            out[n / 2] |= (n % 2 == 0) ? code << 4 : code;
        }
        return out;
    }

    short[] decode(byte[] adpcm, int offset, int length) {
        short[] pcm = new short[length * 2];
        for (int n = 0; n < length && offset + n < adpcm.length; n++) {
            pcm[2 * n] = (short) predict((adpcm[offset + n] >> 4) & 0x0F);
            pcm[2 * n + 1] = (short) predict(adpcm[offset + n] & 0x0F);
        }
        return pcm;
    }
}
