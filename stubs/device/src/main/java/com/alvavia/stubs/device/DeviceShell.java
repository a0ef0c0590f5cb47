/*
 * The device stand-in: a plain stand-in for an embedded radio, not a rebuilt device. This part is its SSH server
 * (Apache MINA SSHD): password login with the device login, public-key login with the key the controller pushed in
 * mgmt.sshkey, exec channels running a small shell over the device's in-memory files, and the scp sink (scp -t).
 */
package com.alvavia.stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.session.helpers.AbstractSession;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;

public class DeviceShell {

    private final DeviceStandIn device;
    private SshServer sshd;

    DeviceShell(DeviceStandIn device) {
        this.device = device;
    }

    void stop() throws IOException {
        sshd.stop(true);
    }

    void start() throws IOException {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost(device.ip);
        sshd.setPort(device.sshPort);
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm("RSA");
        sshd.setKeyPairProvider(hostKey);
        // the controller's key is DSA (ssh-dss) and its JSch signs host keys with ssh-rsa: offer those too
        List<NamedFactory<Signature>> signatures = new ArrayList<NamedFactory<Signature>>();
        signatures.addAll(Arrays.asList(BuiltinSignatures.nistp256, BuiltinSignatures.rsaSHA512,
                BuiltinSignatures.rsaSHA256, BuiltinSignatures.rsa, BuiltinSignatures.dsa));
        sshd.setSignatureFactories(signatures);
        sshd.setPasswordAuthenticator(new PasswordAuthenticator() {
            public boolean authenticate(String username, String password, ServerSession session) {
                return !device.booting && device.sshEnabled && device.login.equals(username) && device.password.equals(password);
            }
        });
        sshd.setPublickeyAuthenticator(new PublickeyAuthenticator() {
            public boolean authenticate(String username, PublicKey key, ServerSession session) {
                return !device.booting && device.sshEnabled && isAuthorized(key);
            }
        });
        sshd.setCommandFactory(new CommandFactory() {
            public Command createCommand(ChannelSession channel, String command) {
                return new ExecCommand(command);
            }
        });
        sshd.start();
    }

    /** A reboot drops the open connections. */
    void closeSessions() {
        for (AbstractSession session : sshd.getActiveSessions()) {
            session.close(true);
        }
    }

    /** The key matches the authorized_keys line of mgmt.sshkey ("ssh-dss AAAA... [comment]"). */
    boolean isAuthorized(PublicKey key) {
        String line = device.authorizedKey;
        if (line == null) {
            return false;
        }
        String[] tokens = line.trim().split("\\s+");
        if (tokens.length < 2) {
            return false;
        }
        ByteArrayBuffer blob = new ByteArrayBuffer();
        blob.putRawPublicKey(key);
        try {
            return Arrays.equals(Base64.getDecoder().decode(tokens[1]), blob.getCompactData());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** One exec channel: "scp -t <path>" is the scp sink, anything else goes to the shell. */
    private class ExecCommand implements Command, Runnable {
        private final String commandLine;
        private InputStream in;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exit;

        ExecCommand(String commandLine) {
            this.commandLine = commandLine;
        }

        public void setInputStream(InputStream in) {
            this.in = in;
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        public void start(ChannelSession channel, Environment env) {
            new Thread(this, "exec").start();
        }

        public void destroy(ChannelSession channel) {
        }

        public void run() {
            int rc = 1;
            try {
                DeviceStandIn.log("ssh: " + commandLine);
                // Only a line starting exactly with "scp -t " becomes the sink, and the rest of
                // the line, options included, is taken as the path; "scp -p -t x" goes to the
                // shell and gets 127.
                if (commandLine.startsWith("scp -t ")) {
                    rc = scpSink(commandLine.substring("scp -t ".length()).trim(), in, out);
                } else {
                    rc = DeviceShell.this.run(commandLine, out, err);
                }
            } catch (Exception e) {
                try {
                    err.write((e + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            } finally {
                try {
                    out.flush();
                    err.flush();
                } catch (IOException ignored) {
                }
                exit.onExit(rc);
            }
        }
    }

    /**
     * The scp sink: ack, then for each "C<mode> <size> <name>" header an ack, the data, the sender's 0 byte and an
     * ack; the file is written to the path given to scp -t.
     */
    int scpSink(String path, InputStream in, OutputStream out) throws IOException {
        out.write(0);
        out.flush();
        int type;
        while ((type = in.read()) != -1) {
            String header = readLine(in);
            // D, E and T records are acknowledged and skipped, so recursive copies are accepted
            // but create no directories, unlike a real scp sink.
            if (type != 'C') {
                out.write(0);
                out.flush();
                continue;
            }
            String[] parts = header.split(" ", 3);
            long size = Long.parseLong(parts[1]);
            out.write(0);
            out.flush();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            long left = size;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    throw new IOException("scp: unexpected end of data");
                }
                data.write(buf, 0, n);
                left -= n;
            }
            in.read();
            // Every file goes to the path given to scp -t, and the name and mode in its header are
            // ignored; a real scp sink with a directory target writes inside it under the header's
            // name.
            device.writeFile(path, data.toByteArray());
            out.write(0);
            out.flush();
        }
        return 0;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            sb.append((char) c);
        }
        return sb.toString();
    }

    /** Runs a command line: commands joined with ';', each may end in "> file"; the exit code is the last one's. */
    int run(String commandLine, OutputStream out, OutputStream err) throws IOException, InterruptedException {
        int rc = 0;
        // The line is split on ';' and whitespace before quotes are looked at, so a quoted
        // argument containing a space or ';' is split, unlike sh. Quotes are stripped only from a
        // single token that starts and ends with the same quote.
        for (String command : commandLine.split(";")) {
            List<String> args = new ArrayList<String>();
            for (String token : command.trim().split("\\s+")) {
                if (token.length() > 1 && (token.startsWith("\"") && token.endsWith("\"")
                        || token.startsWith("'") && token.endsWith("'"))) {
                    token = token.substring(1, token.length() - 1);
                }
                if (token.length() > 0) {
                    args.add(token);
                }
            }
            if (args.isEmpty()) {
                continue;
            }
            // Only a separate ">" token redirects; ">file" and ">>" stay plain arguments here.
            int redirect = args.indexOf(">");
            if (redirect > 0 && redirect + 1 < args.size()) {
                String target = args.get(redirect + 1);
                ByteArrayOutputStream captured = new ByteArrayOutputStream();
                rc = runOne(args.subList(0, redirect), captured, err);
                device.writeFile(target, captured.toByteArray());
            } else {
                rc = runOne(args, out, err);
            }
        }
        return rc;
    }

    private int runOne(List<String> args, OutputStream out, OutputStream err)
            throws IOException, InterruptedException {
        String name = args.get(0);
        List<String> operands = new ArrayList<String>();
        for (String a : args.subList(1, args.size())) {
            if (!a.startsWith("-")) {
                operands.add(a);
            }
        }
        if ("mca-status".equals(name)) {
            print(out, device.status());
            return 0;
        } else if ("cat".equals(name)) {
            int rc = 0;
            // With no operands cat prints nothing and returns 0, whereas cat normally copies its
            // standard input.
            for (String f : operands) {
                byte[] data = device.readFile(f);
                if (data == null) {
                    print(err, "cat: can't open '" + f + "': No such file or directory\n");
                    rc = 1;
                } else {
                    out.write(data);
                }
            }
            return rc;
        } else if ("cp".equals(name) && operands.size() == 2) {
            byte[] data = device.readFile(operands.get(0));
            if (data == null) {
                print(err, "cp: can't stat '" + operands.get(0) + "': No such file or directory\n");
                return 1;
            }
            device.writeFile(operands.get(1), data);
            return 0;
        } else if ("rm".equals(name)) {
            int rc = 0;
            for (String f : operands) {
                if (!device.removeFile(f) && !args.contains("-f")) {
                    print(err, "rm: can't remove '" + f + "': No such file or directory\n");
                    rc = 1;
                }
            }
            return rc;
        } else if ("echo".equals(name)) {
            StringBuilder sb = new StringBuilder();
            // Prints every argument, options such as -n included, and always adds a newline.
            for (String a : args.subList(1, args.size())) {
                sb.append(sb.length() > 0 ? " " : "").append(a);
            }
            print(out, sb.append('\n').toString());
            return 0;
        } else if ("sleep".equals(name) && operands.size() == 1) {
            Thread.sleep(Long.parseLong(operands.get(0)) * 1000L);
            return 0;
        } else if ("cfgmtd".equals(name)) {
            if (args.contains("-w")) {
                device.persistConfig();
            }
            return 0;
        } else if ("/usr/etc/rc.d/rc.softrestart".equals(name)) {
            device.applyConfig();
            return 0;
        } else if ("reboot".equals(name)) {
            device.reboot();
            return 0;
        } else if ("wstalist".equals(name)) {
            StringBuilder sb = new StringBuilder("[");
            for (String client : device.clientMacs()) {
                sb.append(sb.length() > 1 ? ",\n" : "\n").append("{ \"mac\": \"").append(client)
                        .append("\", \"blocked\": false }");
            }
            print(out, sb.append("\n]\n").toString());
            return 0;
        } else if ("fwupdate".equals(name)) {
            return fwupdate(args, out, err);
        }
        print(err, "sh: " + name + ": not found\n");
        return 127;
    }

    /** fwupdate -m <image> -d <seconds>: "flashes" the image (its version is used after the reboot) and reboots. */
    private int fwupdate(List<String> args, OutputStream out, OutputStream err)
            throws IOException, InterruptedException {
        int m = args.indexOf("-m");
        int d = args.indexOf("-d");
        String path = m > 0 && m + 1 < args.size() ? args.get(m + 1) : null;
        String delay = d > 0 && d + 1 < args.size() ? args.get(d + 1) : "10";
        byte[] image = path != null ? device.readFile(path) : null;
        if (image == null) {
            print(err, "fwupdate: can't open image '" + path + "'\n");
            return 1;
        }
        String newVersion = DeviceStandIn.imageVersion(image);
        print(out, "Checking image... " + image.length + " bytes, version "
                + (newVersion != null ? newVersion : "unknown") + "\n");
        for (int percent = 0; percent <= 100; percent += 25) {
            print(out, "Writing 'firmware' ... " + percent + "%\n");
            out.flush();
            Thread.sleep(200);
        }
        if (newVersion != null) {
            device.pendingVersion = newVersion;
        }
        print(out, "Done\nRebooting in " + delay + " seconds\n");
        // The delay that was printed is not used: reboot() starts after one second whatever -d
        // says.
        device.reboot();
        return 0;
    }

    private static void print(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
