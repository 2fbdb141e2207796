/*
 * Camera stand-in: a plain IP baby-monitor camera on 127.0.0.1, written from what the app's code
 * sends and parses (CGI_Utils, HttpClient, CameraView, TCP, AudioData, SBM_Main's search). One TCP
 * port serves the HTTP CGIs and the binary MO_O / MO_V links; the search answer goes to the app's
 * UDP port 10000 on loopback every few seconds. It keeps its own state, which set requests change.
 *
 * Run on its own: java -cp target/test-classes standin.CameraStandIn [--port P] [--id ID] [--name NAME] [--pid PID]
 * and type "alarm 1" (motion) or "alarm 2" (sound) to send an alarm over its MO_O links; tests call alarm().
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class CameraStandIn {

    public static final int SEARCH_PORT = 10000;
    public static final int FRAME_WIDTH = 640;
    public static final int FRAME_HEIGHT = 480;
    private static final String MANUFACTURER_KEY = "Examplecorp";
    private static final long SEARCH_INTERVAL = 2000;

    public final String id;
    public volatile String name;
    public volatile String user = "admin";
    public volatile String pass = "melrato";
    public final String pid;
    public final String wifiMac;
    /** The key its manufacturer check answers with; another value makes it a foreign camera. */
    public volatile String manufacturerKey = MANUFACTURER_KEY;
    public final Map<String, String> camParams = new LinkedHashMap<String, String>();
    public final Map<String, String> params = new LinkedHashMap<String, String>();
    public final Map<String, String> misc = new LinkedHashMap<String, String>();
    /** Networks it sees: bssid, ssid, mode, security. */
    public final List<String[]> networks = new ArrayList<String[]>();
    /** Every CGI it was asked for, with its query, in order. */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<String>();
    public volatile int reboots;
    /** MJPEG streams open now. */
    public final java.util.concurrent.atomic.AtomicInteger streams = new java.util.concurrent.atomic.AtomicInteger();
    /** MO_O state: authenticated with its user and password, the id it hands to MO_V, talk on. */
    public volatile boolean authenticated;
    public final int connectionId;
    public volatile boolean talking;
    public volatile int keepAlives;
    public volatile int audioPackets;
    /** What it heard over MO_V talk frames: samples decoded and their peak level. */
    public volatile long heardSamples;
    public volatile int heardPeak;
    final List<OutputStream> operationLinks = new java.util.concurrent.CopyOnWriteArrayList<OutputStream>();

    private final ServerSocket server;
    private final DatagramSocket searchSocket;
    private volatile boolean running = true;
    private final List<Socket> links = new ArrayList<Socket>();

    public CameraStandIn(int port, String id, String name, String pid) throws IOException {
        this.id = id;
        this.name = name;
        this.pid = pid;
        this.connectionId = 0x5000 + (id.hashCode() & 0xFFF);
        this.wifiMac = "00:0C:5D:" + String.format("%02X:%02X:%02X", id.hashCode() & 0xFF, (id.hashCode() >> 8) & 0xFF,
                (id.hashCode() >> 16) & 0xFF);
        camParams.put("resolution", "8");
        camParams.put("brightness", "128");
        camParams.put("contrast", "4");
        camParams.put("mode", "0");
        camParams.put("flip", "0");
        camParams.put("fps", "0");
        params.put("alarm_motion_armed", "0");
        params.put("alarm_motion_sensitivity", "5");
        params.put("alarm_sounddetect_armed", "0");
        params.put("alarm_sounddetect_sensitivity", "5");
        for (String key : new String[] { "enable", "channel", "mode", "encrypt", "authtype", "keyformat", "defkey",
                "key1_bits", "key2_bits", "key3_bits", "key4_bits" }) {
            params.put("wifi_" + key, "0");
        }
        params.put("wifi_channel", "6");
        for (String key : new String[] { "ssid", "key1", "key2", "key3", "key4", "wpa_psk" }) {
            params.put("wifi_" + key, "");
        }
        misc.put("led_mode", "0");
        misc.put("ptz_patrol_rate", "10");
        networks.add(new String[] { "00:1a:2b:3c:4d:01", "OpenNet", "0", "0" });
        networks.add(new String[] { "00:1a:2b:3c:4d:02", "HomeNet", "0", "4" });
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        searchSocket = new DatagramSocket();
        thread("accept " + id, new Runnable() {
            public void run() {
                accept();
            }
        });
        thread("search " + id, new Runnable() {
            public void run() {
                announce();
            }
        });
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized void close() {
        running = false;
        searchSocket.close();
        try {
            server.close();
            for (Socket link : links) {
                link.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, "CameraStandIn " + name);
        thread.setDaemon(true);
        thread.start();
    }

    boolean running() {
        return running;
    }

    synchronized void heard(short[] samples) {
        for (short sample : samples) {
            heardPeak = Math.max(heardPeak, Math.abs(sample));
        }
        heardSamples += samples.length;
    }

    /** Sends an alarm over each MO_O link: 1 motion, 2 sound, 0 stopped. */
    public void alarm(int type) throws IOException {
        for (OutputStream out : operationLinks) {
            Links.send(out, Links.frame("MO_O", 25, new byte[] { (byte) type }));
        }
    }

    // ------------------------------------------------------------------ search

    /** The 88-byte search answer that SBM_Main's ListenBroadcastThread parses. */
    public byte[] searchAnswer() {
        byte[] packet = new byte[88];
        System.arraycopy("MO_I".getBytes(StandardCharsets.US_ASCII), 0, packet, 0, 4);
        packet[4] = 1;
        byte[] idBytes = id.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(idBytes, 0, packet, 23, Math.min(13, idBytes.length));
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(nameBytes, 0, packet, 36, Math.min(21, nameBytes.length));
        byte[][] addresses = { { 127, 0, 0, 1 }, { (byte) 255, 0, 0, 0 }, { 127, 0, 0, 1 }, { 127, 0, 0, 1 } };
        for (int i = 0; i < addresses.length; i++) {
            System.arraycopy(addresses[i], 0, packet, 57 + 4 * i, 4);
        }
        byte[] versions = { 0, 4, 22, 6, 0, 2, 4, 10 };
        System.arraycopy(versions, 0, packet, 77, versions.length);
        packet[85] = (byte) (getPort() >> 8);
        packet[86] = (byte) getPort();
        packet[87] = 1;
        return packet;
    }

    private void announce() {
        while (running) {
            try {
                byte[] answer = searchAnswer();
                searchSocket.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), SEARCH_PORT));
                Thread.sleep(SEARCH_INTERVAL);
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ------------------------------------------------------------------ connections

    private void accept() {
        while (running) {
            try {
                final Socket socket = server.accept();
                synchronized (this) {
                    links.add(socket);
                }
                thread("link " + id, new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] head = readFully(in, 4);
            String start = new String(head, StandardCharsets.US_ASCII);
            if (start.equals("MO_O")) {
                new Links(this).operation(head, in, out);
            } else if (start.equals("MO_V")) {
                new Links(this).transmission(head, in, out);
            } else {
                http(start, in, out);
            }
        } catch (IOException e) {
            // the app closed the link
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
            synchronized (this) {
                links.remove(socket);
            }
        }
    }

    static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] buffer = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(buffer, read, length - read);
            if (n < 0) {
                throw new IOException("closed");
            }
            read += n;
        }
        return buffer;
    }

    // ------------------------------------------------------------------ HTTP

    private void http(String start, InputStream in, OutputStream out) throws IOException {
        StringBuilder head = new StringBuilder(start);
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) {
                return;
            }
            head.append((char) c);
        }
        String[] lines = head.toString().split("\r\n");
        String target = lines[0].split(" ")[1];
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (target.contains("?")) {
            for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        for (String line : lines) {
            if (line.toLowerCase().startsWith("authorization: basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(line.substring(21).trim()), StandardCharsets.UTF_8)
                        .split(":", 2);
                query.put("user", credentials[0]);
                query.put("pwd", credentials.length > 1 ? credentials[1] : "");
            }
        }
        synchronized (this) {
            requests.add(target.substring(1));
        }
        if (path.equals("/get_manufacturer_key.cgi")) {
            respond(out, 200, md5(query.get("salt") + manufacturerKey));
        } else if (!user.equals(query.get("user")) || !pass.equals(query.get("pwd"))) {
            respond(out, 401, "401 Unauthorized");
        } else if (path.equals("/videostream.cgi")) {
            stream(out);
        } else {
            String body = cgi(path, query);
            if (body == null) {
                respond(out, 404, "404 Not Found");
            } else {
                respond(out, 200, body);
            }
        }
    }

    private synchronized String cgi(String path, Map<String, String> query) {
        if (path.equals("/check_user.cgi")) {
            return "var user='" + user + "';\nvar pwd='" + pass + "';\nvar pri=3;\n";
        } else if (path.equals("/get_smarteye.cgi")) {
            return "var pid='" + pid + "';\n";
        } else if (path.equals("/get_wifi_mac.cgi")) {
            return "var mac='" + wifiMac + "';\n";
        } else if (path.equals("/get_camera_params.cgi")) {
            return vars(camParams);
        } else if (path.equals("/get_params.cgi")) {
            Map<String, String> all = new LinkedHashMap<String, String>();
            all.put("id", id);
            all.put("alias", name);
            all.putAll(params);
            return vars(all);
        } else if (path.equals("/get_misc.cgi")) {
            return vars(misc);
        } else if (path.equals("/set_alias.cgi")) {
            name = query.get("alias");
        } else if (path.equals("/camera_control.cgi")) {
            String[] keys = { "resolution", "brightness", "contrast", "mode", "fps", "flip" };
            camParams.put(keys[Integer.parseInt(query.get("param"))], query.get("value"));
        } else if (path.equals("/set_misc.cgi") || path.equals("/set_alarm.cgi") || path.equals("/set_wifi.cgi")) {
            Map<String, String> into = path.equals("/set_misc.cgi") ? misc : params;
            String prefix = path.equals("/set_misc.cgi") ? "" : path.equals("/set_alarm.cgi") ? "alarm_" : "wifi_";
            for (Map.Entry<String, String> entry : query.entrySet()) {
                if (!entry.getKey().equals("user") && !entry.getKey().equals("pwd")) {
                    into.put(prefix + entry.getKey(), entry.getValue());
                }
            }
        } else if (path.equals("/wifi_scan.cgi") || path.equals("/decoder_control.cgi")) {
            return "ok.\n";
        } else if (path.equals("/get_wifi_scan_result.cgi")) {
            StringBuilder body = new StringBuilder("var ap_number=" + networks.size() + ";\n");
            for (int i = 0; i < networks.size(); i++) {
                String[] net = networks.get(i);
                body.append("ap_bssid[").append(i).append("]='").append(net[0]).append("';\n");
                body.append("ap_ssid[").append(i).append("]='").append(net[1]).append("';\n");
                body.append("ap_mode[").append(i).append("]=").append(net[2]).append(";\n");
                body.append("ap_security[").append(i).append("]=").append(net[3]).append(";\n");
            }
            return body.toString();
        } else if (path.equals("/reboot.cgi")) {
            reboots++;
        } else {
            return null;
        }
        return "ok.\n";
    }

    private static String vars(Map<String, String> values) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String value = entry.getValue().matches("-?\\d+") ? entry.getValue() : "'" + entry.getValue() + "'";
            body.append("var ").append(entry.getKey()).append('=').append(value).append(";\n");
        }
        return body.toString();
    }

    private static void respond(OutputStream out, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: text/plain\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /** MJPEG: a new 640x480 JPEG frame every 100 ms until the app closes the link. */
    private void stream(OutputStream out) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=frame\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        streams.incrementAndGet();
        try {
            frames(out);
        } finally {
            streams.decrementAndGet();
        }
    }

    private void frames(OutputStream out) throws IOException {
        for (int n = 0; running; n++) {
            byte[] jpeg = frame(n);
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(jpeg);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Frame n: a bar that moves across a blue field, with the camera's name. */
    public byte[] frame(int n) throws IOException {
        BufferedImage image = new BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 80, 160));
        g.fillRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
        g.setColor(Color.YELLOW);
        g.fillRect((n * 16) % FRAME_WIDTH, 0, 40, FRAME_HEIGHT);
        g.setColor(Color.WHITE);
        g.drawString(name, 20, 40);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 8081;
        String id = "SBMCAM000001";
        String name = "Nursery";
        String pid = "sbm000001";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--id")) {
                id = args[i + 1];
            } else if (args[i].equals("--name")) {
                name = args[i + 1];
            } else if (args[i].equals("--pid")) {
                pid = args[i + 1];
            }
        }
        CameraStandIn camera = new CameraStandIn(port, id, name, pid);
        System.out.println("Camera stand-in " + id + " '" + name + "' on 127.0.0.1:" + camera.getPort()
                + "; type 'alarm 1' (motion) or 'alarm 2' (sound) to send an alarm");
        java.io.BufferedReader console = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null;) {
            if (line.startsWith("alarm ")) {
                camera.alarm(Integer.parseInt(line.substring(6).trim()));
            }
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}
