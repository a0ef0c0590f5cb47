/*
 * The device stand-in: a plain stand-in for an embedded radio, not a rebuilt device. This part is its legacy web UI
 * (the JDK's com.sun.net.httpserver), basic auth with the device login: the pages the controller's HTTP firmware
 * upgrade and SSH enabling use (login.cgi, reboot.cgi, upgrade.cgi, fwflash.cgi, sshd.cgi, apply.cgi).
 */
package com.alvavia.stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DeviceWebUi implements HttpHandler {

    static final String UPLOADED_IMAGE = "/tmp/fwupdate.bin";
    static final String LOGIN_TOKEN = "/tmp/mc-login.token";

    private final DeviceStandIn device;

    DeviceWebUi(DeviceStandIn device) {
        this.device = device;
    }

    private HttpServer server;

    void stop() {
        server.stop(0);
    }

    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(device.ip, device.httpPort), 0);
        server.createContext("/", this);
        server.start();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            if (device.booting) {
                // nothing answers while the device boots
                return;
            }
            // the whole request is read first, so that an answer without it (401) does not reset the connection
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery();
            DeviceStandIn.log("http: " + ex.getRequestMethod() + " " + ex.getRequestURI());
            if ("/login.cgi".equals(path) && query != null && query.startsWith("token=")) {
                byte[] saved = device.readFile(LOGIN_TOKEN);
                if (saved != null && new String(saved, StandardCharsets.UTF_8).trim().equals(query.substring(6))) {
                    device.removeFile(LOGIN_TOKEN);
                    page(ex, 200, "Logged in as " + device.login);
                    return;
                }
            }
            if (!authorized(ex)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + device.hostname + "\"");
                page(ex, 401, "Authorization required");
                return;
            }
            if ("/".equals(path) || "/index.cgi".equals(path) || "/login.cgi".equals(path)) {
                page(ex, 200, "Firmware version: " + device.version);
            } else if ("/reboot.cgi".equals(path)) {
                device.reboot();
                page(ex, 200, "Rebooting");
            } else if ("/upgrade.cgi".equals(path)) {
                byte[] image = multipart(ex, body).get("fwfile");
                String version = DeviceStandIn.imageVersion(image);
                if (version == null) {
                    page(ex, 400, "Invalid firmware file");
                    return;
                }
                device.writeFile(UPLOADED_IMAGE, image);
                page(ex, 200, "Uploaded firmware version: " + version + " (" + image.length + " bytes)");
            } else if ("/fwflash.cgi".equals(path)) {
                String version = DeviceStandIn.imageVersion(device.readFile(UPLOADED_IMAGE));
                if (version == null) {
                    page(ex, 400, "No firmware uploaded");
                    return;
                }
                device.pendingVersion = version;
                page(ex, 200, "Firmware " + version + " is flashing; the device reboots when done");
                device.reboot();
            } else if ("/sshd.cgi".equals(path)) {
                Map<String, byte[]> form = multipart(ex, body);
                for (String key : new String[] { "sshd.status", "sshd.port" }) {
                    if (form.containsKey(key)) {
                        device.setConfig(key, new String(form.get(key), StandardCharsets.UTF_8).trim());
                    }
                }
                page(ex, 200, "SSH settings saved");
            } else if ("/apply.cgi".equals(path)) {
                device.persistConfig();
                device.applyConfig();
                page(ex, 200, "Configuration applied");
            } else {
                page(ex, 404, "Not found: " + path);
            }
        } finally {
            ex.close();
        }
    }

    private boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return false;
        }
        String expected = device.login + ":" + device.password;
        try {
            return expected.equals(new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                    StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void page(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = ("<html><head><title>" + device.hostname + "</title></head><body><p>" + text
                + "</p></body></html>\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> multipart(HttpExchange ex, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type != null ? type.indexOf("boundary=") : -1;
        if (b < 0) {
            return parts;
        }
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int dataStart = indexOf(body, headerEnd, start);
            if (next < 0 || dataStart < 0 || dataStart > next) {
                break;
            }
            String headers = new String(body, start, dataStart - start, StandardCharsets.ISO_8859_1);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                parts.put(name, Arrays.copyOfRange(body, dataStart + 4, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
