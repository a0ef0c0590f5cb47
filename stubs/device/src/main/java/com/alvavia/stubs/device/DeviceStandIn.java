/*
 * The device stand-in: a plain stand-in for an embedded radio, not a rebuilt device. It plays one device on a
 * loopback address for the controller's jobs: the UDP discovery answer, heartbeat posts to the controller, SSH
 * commands and scp (DeviceShell), the legacy HTTP firmware endpoints (DeviceWebUi). All state is in memory.
 */
package com.alvavia.stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceStandIn {

    static final String CONFIG_FILE = "/tmp/system.cfg";
    /** md5("ubnt"): the heartbeat key of a device that was given none */
    static final String DEFAULT_KEY = "ba86f2bbe107c7c57eb5f2690775c712";
    static final int MAGIC = 0x544E4255;

    // options
    final String ip;
    final byte[] mac;
    final String hwaddr;
    final String hostname;
    final String product;
    final String essid;
    final String wlanMode;
    final String login;
    final String password;
    final int udpPort;
    final int sshPort;
    final int httpPort;
    final String controllerUrl;
    final int bootSeconds;

    // state
    private DeviceShell shell;
    final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private byte[] flashConfig;
    volatile String version;
    volatile String pendingVersion;
    volatile long bootTime = System.currentTimeMillis();
    volatile boolean booting;
    /** sshd.status of the applied configuration: "disabled" refuses SSH logins */
    volatile boolean sshEnabled = true;
    volatile String authorizedKey;
    private String mgmtUrl;
    private String authKey;
    private ScheduledFuture<?> heartbeat;
    private long rxBytes, txBytes, rxPackets, txPackets, lanRxBytes, lanTxBytes;
    private final Random random = new Random();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "device-timer");
            t.setDaemon(true);
            return t;
        }
    });

    DeviceStandIn(Map<String, String> o) {
        ip = o.get("ip");
        hwaddr = o.get("mac").toUpperCase();
        mac = parseMac(hwaddr);
        hostname = o.get("hostname");
        product = o.get("product");
        version = o.get("version");
        essid = o.get("essid");
        wlanMode = o.get("mode");
        login = o.get("login");
        password = o.get("password");
        udpPort = Integer.parseInt(o.get("udp-port"));
        sshPort = Integer.parseInt(o.get("ssh-port"));
        httpPort = Integer.parseInt(o.get("http-port"));
        controllerUrl = o.get("controller-url");
        bootSeconds = Integer.parseInt(o.get("boot-seconds"));
        String cfg = "resolv.host.1.name=" + hostname + "\n"
                + "wireless.1.ssid=" + essid + "\n"
                + "wireless.1.mode=" + ("ap".equals(wlanMode) ? "master" : "managed") + "\n"
                + "radio.1.mode=" + ("ap".equals(wlanMode) ? "master" : "managed") + "\n"
                + "radio.1.countrycode=840\n"
                + "radio.1.freq=5745\n"
                + "users.1.name=" + login + "\n"
                + "sshd.status=enabled\n"
                + "sshd.port=" + sshPort + "\n"
                + "httpd.port=" + httpPort + "\n";
        files.put(CONFIG_FILE, cfg.getBytes(StandardCharsets.UTF_8));
        // Fixed text here, whereas the Linux kernel generates /proc/mtd from the flash partitions
        // it finds.
        files.put("/proc/mtd", ("dev:    size   erasesize  name\n"
                + "mtd0: 00040000 00010000 \"u-boot\"\n"
                + "mtd1: 00010000 00010000 \"u-boot-env\"\n"
                + "mtd2: 00100000 00010000 \"kernel\"\n"
                + "mtd3: 00660000 00010000 \"rootfs\"\n"
                + "mtd4: 00040000 00010000 \"cfg\"\n"
                + "mtd5: 00010000 00010000 \"EEPROM\"\n").getBytes(StandardCharsets.UTF_8));
        // board facts, firmware version and the channels of the country code, read by the configuration editor
        files.put("/etc/board.inc", ("<?\n$board_id=\"0xe805\";\n$board_name=\"" + product + "\";\n"
                + "$board_shortname=\"" + product.replaceAll("[^A-Za-z0-9]", "") + "\";\n$radio1_chains=2;\n"
                + "$radio1_ht40=0;\n$radio_outdoor=0;\n$ccode=840;\n?>\n").getBytes(StandardCharsets.UTF_8));
        files.put("/etc/version.inc", ("<?\n$version=\"" + version + "\";\n?>\n").getBytes(StandardCharsets.UTF_8));
        files.put("/etc/ccode/840.inc", "$channels=\"5745,5765,5785,5805,5825\";\n".getBytes(StandardCharsets.UTF_8));
        flashConfig = files.get(CONFIG_FILE);
    }

    public static void main(String[] args) throws Exception {
        try {
            DeviceStandIn device = start(args);
            log("device " + device.hwaddr + " (" + device.hostname + ", " + device.version + ") on " + device.ip
                    + ": udp " + device.udpPort + ", ssh " + device.sshPort + ", http " + device.httpPort);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        }
    }

    /** Starts a device with the given options (as on the command line); tests stop it with {@link #stop()}. */
    public static DeviceStandIn start(String... args) throws Exception {
        Map<String, String> o = new LinkedHashMap<String, String>();
        o.put("ip", "127.0.0.1");
        o.put("mac", "00:15:6D:00:00:01");
        o.put("hostname", "ap-1");
        o.put("product", "NanoStation M5");
        o.put("version", "XM.ar7240.v5.5.4.16054.120531.1554");
        o.put("essid", "standin");
        o.put("mode", "ap");
        o.put("login", "ubnt");
        o.put("password", "ubnt");
        o.put("udp-port", "10001");
        o.put("ssh-port", "2222");
        o.put("http-port", "8081");
        o.put("controller-url", null);
        o.put("boot-seconds", "5");
        for (int i = 0; i < args.length; i++) {
            String name = args[i].startsWith("--") ? args[i].substring(2) : null;
            if (name == null || !o.containsKey(name) || i + 1 >= args.length) {
                throw new IllegalArgumentException(
                        "usage: java -jar device-standin.jar [--option value]...; options and defaults: " + o);
            }
            o.put(name, args[++i]);
        }
        if (!InetAddress.getByName(o.get("ip")).isLoopbackAddress()) {
            throw new IllegalArgumentException("--ip must be a loopback address (127.0.0.0/8)");
        }
        DeviceStandIn device = new DeviceStandIn(o);
        device.start();
        return device;
    }

    private DatagramSocket udpSocket;
    private DeviceWebUi webUi;

    /** Stops answering: UDP, SSH, HTTP and the heartbeats. */
    public void stop() throws IOException {
        timer.shutdownNow();
        if (udpSocket != null) {
            udpSocket.close();
        }
        if (shell != null) {
            shell.stop();
        }
        if (webUi != null) {
            webUi.stop();
        }
    }

    void start() throws Exception {
        if (udpPort > 0) {
            final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, udpPort));
            udpSocket = socket;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    answerDiscovery(socket);
                }
            }, "discovery");
            t.start();
        }
        if (sshPort > 0) {
            shell = new DeviceShell(this);
            shell.start();
        }
        if (httpPort > 0) {
            webUi = new DeviceWebUi(this);
            webUi.start();
        }
        applyConfig();
    }

    static void log(String message) {
        System.out.println(new java.util.Date() + " " + message);
    }

    // ------------------------------------------------------------------ files

    /** A file of the device (public: tests look at what the controller's commands left on the device). */
    public byte[] readFile(String path) {
        synchronized (files) {
            return files.get(path);
        }
    }

    void writeFile(String path, byte[] data) {
        synchronized (files) {
            files.put(path, data);
        }
    }

    boolean removeFile(String path) {
        synchronized (files) {
            return files.remove(path) != null;
        }
    }

    /** The running configuration file as key/value pairs, in file order. */
    Map<String, String> readConfig() {
        Map<String, String> cfg = new LinkedHashMap<String, String>();
        byte[] data = readFile(CONFIG_FILE);
        if (data == null) {
            return cfg;
        }
        for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                cfg.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return cfg;
    }

    /** Sets one key of the running configuration file. */
    void setConfig(String key, String value) {
        Map<String, String> cfg = readConfig();
        cfg.put(key, value);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : cfg.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        writeFile(CONFIG_FILE, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** cfgmtd -w: keeps the running configuration across reboots. */
    void persistConfig() {
        byte[] cfg = readFile(CONFIG_FILE);
        synchronized (files) {
            flashConfig = cfg;
        }
    }

    // ------------------------------------------------------------------ configuration and reboot

    /** rc.softrestart save: applies the management settings of the running configuration. */
    synchronized void applyConfig() {
        Map<String, String> cfg = readConfig();
        authorizedKey = cfg.get("mgmt.sshkey");
        sshEnabled = !"disabled".equals(cfg.get("sshd.status"));
        authKey = cfg.get("mgmt.authkey");
        mgmtUrl = controllerUrl != null ? controllerUrl : cfg.get("mgmt.url");
        int interval = cfg.containsKey("mgmt.interval") ? Integer.parseInt(cfg.get("mgmt.interval")) : 30;
        if (heartbeat != null) {
            heartbeat.cancel(false);
            heartbeat = null;
        }
        if ("enabled".equals(cfg.get("mgmt.status")) && mgmtUrl != null && !booting) {
            heartbeat = timer.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    postHeartbeat();
                }
            }, 1, Math.max(1, interval), TimeUnit.SECONDS);
            log("heartbeats to " + mgmtUrl + " every " + interval + " s");
        } else {
            log("heartbeats off");
        }
    }

    /**
     * Reboots after a second (so that the command that asked for it can finish): stops the heartbeats, drops the
     * SSH connections and the files in /tmp, restores the saved configuration, switches to a flashed firmware and
     * comes back after bootSeconds.
     */
    void reboot() {
        timer.schedule(new Runnable() {
            public void run() {
                synchronized (DeviceStandIn.this) {
                    booting = true;
                    if (heartbeat != null) {
                        heartbeat.cancel(false);
                        heartbeat = null;
                    }
                }
                log("rebooting");
                if (shell != null) {
                    shell.closeSessions();
                }
                synchronized (files) {
                    for (Iterator<String> it = files.keySet().iterator(); it.hasNext();) {
                        if (it.next().startsWith("/tmp/")) {
                            it.remove();
                        }
                    }
                    files.put(CONFIG_FILE, flashConfig);
                }
                if (pendingVersion != null) {
                    version = pendingVersion;
                    pendingVersion = null;
                }
                try {
                    Thread.sleep(bootSeconds * 1000L);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (DeviceStandIn.this) {
                    bootTime = System.currentTimeMillis();
                    rxBytes = txBytes = rxPackets = txPackets = lanRxBytes = lanTxBytes = 0;
                    booting = false;
                }
                log("up again, firmware " + version);
                applyConfig();
            }
        }, 1, TimeUnit.SECONDS);
    }

    /** The version string of a firmware image ("UBNT"/"OPEN" leader, then the NUL terminated name), or null. */
    static String imageVersion(byte[] image) {
        if (image == null || image.length < 5) {
            return null;
        }
        String leader = new String(image, 0, 4, StandardCharsets.US_ASCII);
        if (!"UBNT".equals(leader) && !"OPEN".equals(leader)) {
            return null;
        }
        int length = 0;
        while (4 + length < image.length && image[4 + length] != 0 && length < 256) {
            length++;
        }
        return length > 0 ? new String(image, 4, length, StandardCharsets.US_ASCII) : null;
    }

    // ------------------------------------------------------------------ status and heartbeat

    long uptimeSeconds() {
        return (System.currentTimeMillis() - bootTime) / 1000;
    }

    List<String> clientMacs() {
        List<String> clients = new ArrayList<String>();
        if ("ap".equals(wlanMode)) {
            for (int i = 1; i <= 2; i++) {
                // Two made-up client MACs derived from the device MAC in ap mode and none
                // otherwise; wstalist and the stations count report these rather than any real
                // associations.
                clients.add(String.format("%02X:%02X:%02X:%02X:%02X:%02X", 0x02, mac[1] & 0xff, mac[2] & 0xff,
                        mac[3] & 0xff, mac[4] & 0xff, (mac[5] + i) & 0xff));
            }
        }
        return clients;
    }

    /** The text of mca-status, also the plaintext of a heartbeat: header line, empty line, key=value lines. */
    synchronized String status() {
        long up = uptimeSeconds();
        // The counters grow by random amounts on every call, so each mca-status run and each
        // heartbeat adds traffic instead of reporting measured bytes.
        rxBytes += 20000 + random.nextInt(200000);
        txBytes += 10000 + random.nextInt(100000);
        rxPackets += 20 + random.nextInt(200);
        txPackets += 10 + random.nextInt(100);
        lanRxBytes += 10000 + random.nextInt(100000);
        lanTxBytes += 20000 + random.nextInt(200000);
        CRC32 crc = new CRC32();
        byte[] cfg = readFile(CONFIG_FILE);
        if (cfg != null) {
            crc.update(cfg);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(hostname).append('|').append(hwaddr).append('|').append(version).append('|').append(product)
                .append('|').append("Linux").append('\n');
        sb.append('\n');
        sb.append("uptime=").append(up).append('\n');
        sb.append("cfgcrc=").append(Long.toHexString(crc.getValue())).append('\n');
        sb.append("essid=").append(essid).append('\n');
        sb.append("wlanOpmode=").append(wlanMode).append('\n');
        // Radio figures are drawn at random on each call rather than measured, so two calls in a
        // row can differ.
        sb.append("signal=").append(-55 - random.nextInt(15)).append('\n');
        sb.append("noise=").append(-92 - random.nextInt(5)).append('\n');
        sb.append("ccq=").append(85 + random.nextInt(15)).append('\n');
        sb.append("txrate=").append(new int[] { 65, 117, 130 }[random.nextInt(3)]).append('\n');
        sb.append("rxrate=").append(new int[] { 65, 117, 130 }[random.nextInt(3)]).append('\n');
        sb.append("cpuload=").append(3 + random.nextInt(20)).append('\n');
        sb.append("memfree=").append(10000 + random.nextInt(3000)).append('\n');
        sb.append("stations=").append(clientMacs().size()).append('\n');
        sb.append("frequency=5745\n");
        sb.append("chanbw=20\n");
        sb.append("wlan.rx_bytes=").append(rxBytes).append('\n');
        sb.append("wlan.tx_bytes=").append(txBytes).append('\n');
        sb.append("wlan.rx_packets=").append(rxPackets).append('\n');
        sb.append("wlan.tx_packets=").append(txPackets).append('\n');
        sb.append("lan.rx_bytes=").append(lanRxBytes).append('\n');
        sb.append("lan.tx_bytes=").append(lanTxBytes).append('\n');
        return sb.toString();
    }

    /**
     * The heartbeat message: magic, type 0, MAC, flags (little endian, 0x01 = encrypted), AES IV, payload version,
     * payload length, payload = AES/CBC/PKCS5Padding of the status text with the mgmt.authkey (else the default key).
     */
    byte[] heartbeatMessage() throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        String key = authKey != null && authKey.length() > 0 ? authKey : DEFAULT_KEY;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hexToBytes(key), "AES"), new IvParameterSpec(iv));
        byte[] payload = cipher.doFinal(status().getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        out.writeInt(0);
        out.write(mac);
        out.write(0x01);
        out.write(0x00);
        out.write(iv);
        out.writeInt(1);
        out.writeInt(payload.length);
        out.write(payload);
        return bytes.toByteArray();
    }

    /** Posts one heartbeat from the device's own address; only to loopback addresses. */
    void postHeartbeat() {
        String url;
        synchronized (this) {
            url = mgmtUrl;
        }
        try {
            URL u = new URL(url);
            InetAddress host = InetAddress.getByName(u.getHost());
            if (!host.isLoopbackAddress()) {
                log("heartbeat not sent: " + url + " is not a loopback address");
                return;
            }
            byte[] body = heartbeatMessage();
            // A URL without a port always gets 80 and a plain HTTP request, so an https URL is
            // sent unencrypted to port 80 instead of TLS on 443.
            int port = u.getPort() > 0 ? u.getPort() : 80;
            Socket socket = new Socket();
            try {
                socket.bind(new InetSocketAddress(ip, 0));
                socket.connect(new InetSocketAddress(host, port), 5000);
                socket.setSoTimeout(30000);
                OutputStream out = socket.getOutputStream();
                String head = "POST " + (u.getFile().length() > 0 ? u.getFile() : "/") + " HTTP/1.0\r\n"
                        + "Host: " + u.getHost() + ":" + port + "\r\n"
                        + "Content-Type: application/octet-stream\r\n"
                        + "Content-Length: " + body.length + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
                InputStream in = socket.getInputStream();
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = in.read()) != -1 && c != '\n') {
                    line.append((char) c);
                }
                log("heartbeat to " + url + ": " + line.toString().trim());
            } finally {
                socket.close();
            }
        } catch (Exception e) {
            log("heartbeat to " + url + " failed: " + e);
        }
    }

    // ------------------------------------------------------------------ discovery

    /**
     * Answers the discovery probe (01 00 00 00) of a loopback sender with the extended reply: 1, status 0, length,
     * then TLV elements.
     */
    void answerDiscovery(DatagramSocket socket) {
        byte[] buffer = new byte[1500];
        while (true) {
            try {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                socket.receive(probe);
                if (probe.getLength() < 4 || buffer[0] != 1 || buffer[1] != 0 || booting) {
                    continue;
                }
                if (!probe.getAddress().isLoopbackAddress()) {
                    // only loopback traffic: a probe sent from another address of this machine gets no answer
                    log("discovery probe from " + probe.getSocketAddress() + " ignored (not a loopback address)");
                    continue;
                }
                byte[] reply = discoveryReply();
                socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                log("discovery answered to " + probe.getSocketAddress());
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
                log("discovery: " + e);
            }
        }
    }

    byte[] discoveryReply() throws IOException {
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        element(tlv, 1, mac);
        ByteArrayOutputStream netAddress = new ByteArrayOutputStream();
        netAddress.write(mac);
        netAddress.write(InetAddress.getByName(ip).getAddress());
        element(tlv, 2, netAddress.toByteArray());
        element(tlv, 3, version.getBytes(StandardCharsets.UTF_8));
        long up = uptimeSeconds();
        element(tlv, 10, new byte[] { (byte) (up >> 24), (byte) (up >> 16), (byte) (up >> 8), (byte) up });
        element(tlv, 11, hostname.getBytes(StandardCharsets.UTF_8));
        element(tlv, 12, product.getBytes(StandardCharsets.UTF_8));
        element(tlv, 13, essid.getBytes(StandardCharsets.UTF_8));
        element(tlv, 14, new byte[] { (byte) ("ap".equals(wlanMode) ? 3 : 2) });
        byte[] elements = tlv.toByteArray();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(1);
        reply.write(0);
        reply.write(elements.length >> 8);
        reply.write(elements.length & 0xff);
        reply.write(elements);
        return reply.toByteArray();
    }

    private static void element(ByteArrayOutputStream out, int tag, byte[] value) throws IOException {
        out.write(tag);
        out.write(value.length >> 8);
        out.write(value.length & 0xff);
        out.write(value);
    }

    // ------------------------------------------------------------------ helpers

    static byte[] parseMac(String mac) {
        String[] parts = mac.split(":");
        if (parts.length != 6) {
            throw new IllegalArgumentException("MAC must be six hex bytes separated by ':': " + mac);
        }
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    static byte[] hexToBytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
