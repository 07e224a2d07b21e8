package device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's Wi-Fi device waiting to be set up (a module that takes its network by
 * AirKiss or by Espressif's ESPTouch), which can't be had here. A real device sniffs the air; this
 * one receives the phone's UDP datagrams on two ports:
 * - AirKiss (WeChat's public protocol): it reads only each datagram's length: the guide (1,2,3,4,
 *   giving the length offset), magic (data length, CRC8 of the name), prefix (password length and
 *   its CRC8) and sequences (CRC8, index, up to 4 data bytes of password + random byte + name);
 *   decoded, it answers the sender on the answer port (10000): the random byte, then its MAC as text.
 * - the app's ESPTouch stand-in (EsptouchTask, its own format): UTF-8 "ssid\nbssid\npassword";
 *   it answers the sender on port 18266: "MAC\nIP" (the IP it has toward the sender).
 * It prints each network it was given.
 * Run: java stubs/server/device/StandInDevice.java [airkissPort [answerPort [esptouchPort [esptouchAnswerPort [mac]]]]]
 * (defaults 10001 10000 7001 18266 a0:20:a6:00:00:01)
 */
public class StandInDevice {

    public final String mac;
    /** The last network it was given: "name/password". */
    public volatile String lastNetwork;

    private final DatagramSocket airKiss, esptouch;
    private final int answerPort, esptouchAnswerPort;

    // AirKiss decoding state
    private int base = -1, total = -1, ssidCrc, pwdLen = -1, pendingCrc = -1, seqCrc, seqIndex;
    private final int[] last = new int[4], small = new int[4];
    private int smallCount;
    private byte[][] seqs = new byte[128][];
    private ByteArrayOutputStream seq;

    private StandInDevice(int airKissPort, int answerPort, int esptouchPort, int esptouchAnswerPort, String mac) throws IOException {
        this.mac = mac;
        this.answerPort = answerPort;
        this.esptouchAnswerPort = esptouchAnswerPort;
        airKiss = new DatagramSocket(airKissPort);
        esptouch = new DatagramSocket(esptouchPort);
        listen(airKiss, true);
        listen(esptouch, false);
    }

    public static StandInDevice start(int airKissPort, int answerPort, int esptouchPort, int esptouchAnswerPort, String mac) throws IOException {
        return new StandInDevice(airKissPort, answerPort, esptouchPort, esptouchAnswerPort, mac);
    }

    public int airKissPort() {
        return airKiss.getLocalPort();
    }

    public int esptouchPort() {
        return esptouch.getLocalPort();
    }

    public void stop() {
        airKiss.close();
        esptouch.close();
    }

    private void listen(final DatagramSocket socket, final boolean isAirKiss) {
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    if (isAirKiss) {
                        onLength(packet.getLength(), packet.getAddress());
                    } else {
                        onEsptouch(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8), packet.getAddress());
                    }
                } catch (IOException e) {
                    if (!socket.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void onEsptouch(String request, InetAddress sender) throws IOException {
        String[] lines = request.split("\n", 3);
        if (lines.length < 3) {
            return;
        }
        given(lines[0], lines[2], "ESPTouch, AP " + lines[1]);
        String ip;
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(sender, esptouchAnswerPort);
            ip = probe.getLocalAddress().getHostAddress();
        }
        byte[] answer = (mac + "\n" + ip).getBytes(StandardCharsets.UTF_8);
        esptouch.send(new DatagramPacket(answer, answer.length, sender, esptouchAnswerPort));
    }

    /** One AirKiss datagram: only its length counts. */
    private synchronized void onLength(int length, InetAddress sender) throws IOException {
        System.arraycopy(last, 1, last, 0, 3);
        last[3] = length;
        if (base < 0) {
            // guide 1,2,3,4 plus whatever the link adds to each length
            if (last[0] > 0 && last[1] == last[0] + 1 && last[2] == last[0] + 2 && last[3] == last[0] + 3) {
                base = last[0] - 1;
            }
            return;
        }
        int v = length - base;
        if (v < 0x80) { // guide, magic or prefix field
            seq = null;
            pendingCrc = -1;
            System.arraycopy(small, 1, small, 0, 3);
            small[3] = v;
            if (++smallCount < 4) {
                return;
            }
            int hi = (small[0] >> 4) << 12 | (small[1] >> 4) << 8 | (small[2] >> 4) << 4 | small[3] >> 4;
            int high = (small[0] & 0xF) << 4 | small[1] & 0xF, low = (small[2] & 0xF) << 4 | small[3] & 0xF;
            if (hi == 0x0123) { // magic: a high nibble of 0 is sent as 8
                total = (small[0] & 0xF) == 8 ? small[1] & 0xF : high;
                ssidCrc = low;
            } else if (hi == 0x4567 && crc8(new byte[]{(byte) high}) == low) { // prefix
                pwdLen = high;
            }
            return;
        }
        smallCount = 0;
        if (v < 0x100) { // sequence header: CRC8, then index
            if (pendingCrc < 0) {
                pendingCrc = v & 0x7F;
            } else {
                seqCrc = pendingCrc;
                seqIndex = v & 0x7F;
                pendingCrc = -1;
                seq = new ByteArrayOutputStream();
            }
            return;
        }
        pendingCrc = -1;
        if (seq == null || total < 0) {
            return;
        }
        seq.write(v & 0xFF);
        if (seq.size() < Math.min(4, total - seqIndex * 4)) {
            return;
        }
        ByteArrayOutputStream checked = new ByteArrayOutputStream();
        checked.write(seqIndex);
        checked.write(seq.toByteArray(), 0, seq.size());
        if ((crc8(checked.toByteArray()) & 0x7F) == seqCrc) {
            seqs[seqIndex] = seq.toByteArray();
        }
        seq = null;
        finish(sender);
    }

    private void finish(InetAddress sender) throws IOException {
        if (pwdLen < 0 || pwdLen >= total) {
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i * 4 < total; i++) {
            if (seqs[i] == null) {
                return;
            }
            data.write(seqs[i], 0, seqs[i].length);
        }
        byte[] d = data.toByteArray();
        String password = new String(d, 0, pwdLen, StandardCharsets.UTF_8);
        byte random = d[pwdLen];
        byte[] ssid = new byte[total - pwdLen - 1];
        System.arraycopy(d, pwdLen + 1, ssid, 0, ssid.length);
        base = total = pwdLen = -1;
        seqs = new byte[128][];
        if (crc8(ssid) != ssidCrc) {
            return;
        }
        given(new String(ssid, StandardCharsets.UTF_8), password, "AirKiss, random " + (random & 0xFF));
        byte[] m = mac.getBytes(StandardCharsets.UTF_8);
        byte[] answer = new byte[m.length + 1];
        answer[0] = random;
        System.arraycopy(m, 0, answer, 1, m.length);
        airKiss.send(new DatagramPacket(answer, answer.length, sender, answerPort));
    }

    private void given(String ssid, String password, String how) {
        lastNetwork = ssid + "/" + password;
        System.out.println("device " + mac + " given network \"" + ssid + "\" password \"" + password + "\" (" + how + ")");
    }

    /** CRC-8 (Dallas/Maxim), as AirKiss uses. */
    static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }

    public static void main(String[] args) throws Exception {
        StandInDevice device = start(args.length > 0 ? Integer.parseInt(args[0]) : 10001,
                args.length > 1 ? Integer.parseInt(args[1]) : 10000,
                args.length > 2 ? Integer.parseInt(args[2]) : 7001,
                args.length > 3 ? Integer.parseInt(args[3]) : 18266,
                args.length > 4 ? args[4] : "a0:20:a6:00:00:01");
        System.out.println("device " + device.mac + ": AirKiss on UDP " + device.airKissPort()
                + ", ESPTouch on UDP " + device.esptouchPort());
        Thread.sleep(Long.MAX_VALUE);
    }
}
