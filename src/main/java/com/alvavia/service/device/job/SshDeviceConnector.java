/*
 * Connects to a device over SSH, checks that the device reports the expected hardware address,
 * passes the open connection to a subclass's doWork, and then closes it. Static helpers open JSch
 * sessions from a username with either a password or a key pair, run one remote command by polling
 * until its channel closes, and push a byte stream to a remote scp sink. The nested factory reuses
 * one connection per device with a reference count. It reads group policies from the settings JSON
 * to route some devices through SSH tunnels using local port forwarding, and it reloads those
 * policies when a config change event arrives. waitForConnect polls a TCP port until it answers,
 * and a ConnectAttemptCallback such as ConnectAttemptListener can end the wait early while
 * reporting progress.
 */
package com.alvavia.service.device.job;

import com.app.util.NetworkUtils;
import com.app.util.discovery.LiteStationDiscovery;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.alvavia.mc.EventLog;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceGroupPoliciesJson;
import com.alvavia.mc.device.LiteStationDevice;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceGroupView;
import com.alvavia.service.device.heartbeat.HeartbeatMessageParser;
import com.alvavia.service.system.ConfigEvents;
import com.alvavia.service.system.SystemSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONObject;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.util.StringUtils;

/**
 * Subclasses supply only doWork. doOperation is final, so the order connect, verify, work, close
 * cannot be changed by a subclass.
 */
public abstract class SshDeviceConnector extends AbstractDeviceOperation {
    private static LogProvider LOG = Logging.getLogProvider(SshDeviceConnector.class);
    protected static final String EMPTY_STRING = "";
    /**
     * Passed to the factory on every connect. A null value makes the factory fall back to its
     * default identity.
     */
    protected IdentitySource identitySource;

    /**
     * Must be set before doOperation or openConnection runs, because both use it without a null
     * check.
     */
    protected SshConnectionFactory sshConnectionFactory;

    /**
     * Returns a reference-counted connection that may be shared with other operations on the same
     * device, so each caller must close it exactly once.
     */
    protected SshConnectionFactory.SshConnection openConnection() throws Exception {
        return sshConnectionFactory.connect(getDevice(), identitySource);
    }

    /**
     * a convenient method to upload bytes into specified path using scp.
     * @param file file content to upload
     * @param remoteFile remote file path
     */
    public static void scpUploadBytes(Session session, byte[] file, String remoteFile, ScpProgressCallback callback) throws IOException {
        // Wraps the array in a stream and passes the array length as the size that the scp header
        // announces, so the announced size always matches the bytes sent.
        scpPut(session, new ByteArrayInputStream(file), file.length, remoteFile, callback);
    }


    /**
     * run a command through a SSH connection
     * @param command command to execute
     * @param stdout standard output of command gets captured here
     * @param stderr standard error output of command gets captured here
     * @param timeoutMillis timeout for the command
     * @return command exit code
     * @throws Exception
     */
    protected int execOnConnection(SshConnectionFactory.SshConnection sshConnection, String command, OutputStream stdout, OutputStream stderr, int timeoutMillis) throws Exception {
        // Reports progress 0 with the command text first, then delegates to execCommand on the
        // connection's session.
        updateProgress(0, String.format(unnamed.a.a(""), command));
        return execCommand(sshConnection.getSession(), command, stdout, stderr, timeoutMillis);
    }

    /**
     * the concrete class will implement this method to do what it wants to do the device through the ssh session.
     * @param connection
     * @throws Exception
     */
    protected abstract void doWork(SshConnectionFactory.SshConnection connection) throws Exception;

    /**
     * a helper method to open a SSH session for the giver address and credential.
     * @param host remote SSH server address
     * @param port remote SSH server port
     * @param identity SSH credential
     * @return
     * @throws Exception when fails to open ssh session
     */
    public static Session openSession(String host, int port, IdentitySource identity) throws Exception {
        // A username is required for every identity.
        if (identity.username == null) {
            throw new IllegalArgumentException(unnamed.a.a(""));
        }
        // At least one credential is required: a password or a private key.
        if (identity.password == null && identity.privateKey == null) {
            throw new IllegalArgumentException(unnamed.a.a(""));
        }
        JSch jsch = new JSch();
        // Picks one of two labels only for the log line below, depending on whether a password is
        // present.
        String authMethod=identity.password!=null?unnamed.a.a(""):unnamed.a.a("");
        LOG.info(String.format(unnamed.a.a(""),
                identity.username, host, port, authMethod));
        // Key authentication is used only when there is no password. If an identity somehow
        // carried both, the password would be used and the key ignored.
        if (identity.password == null) {
            // JSch receives a copy, so JSch holds its own array rather than the identity's array.
            byte[] privateKey = Arrays.copyOf(identity.privateKey, identity.privateKey.length);
            jsch.addIdentity(unnamed.a.a("mc"),
                    privateKey, identity.publicKey, null);
        }
        Session session = jsch.getSession(identity.username, host, port);
        // A 30-second socket read timeout applies to this session. Tunnel sessions raise it later
        // in SshTunnelRule.connect.
        session.setTimeout(30000);
        session.setServerAliveCountMax(2);

        // For key identities this sets a null password, so JSch authenticates with the key that
        // was added above.
        session.setPassword(identity.password);
        // Tags key-based sessions with a fresh token in their config, which getOrCreateToken can
        // read back later.
        applySessionToken(jsch, session, identity);

        // MyUserInfo answers yes to every yes/no prompt, so JSch accepts an unknown host key
        // without asking anyone.
        UserInfo ui=new MyUserInfo();
        session.setUserInfo(ui);

        // Blocks until authentication finishes. Any connect or authentication error propagates to
        // the caller as an exception.
        session.connect();
        return session;
    }

    @Override
    public final void doOperation() throws Exception {
        SshConnectionFactory.SshConnection sshConnection=null;
        boolean connected=false;
        try {
            // Initialize SSH connection
            sshConnection = sshConnectionFactory.connect(getDevice(), identitySource);
            // verifyDevice may call setDevice with a different Device record, so doWork and
            // reportFailure act on whatever device verification settled on.
            verifyDevice(sshConnection);
            connected = true;
            // Progress jumps to 100 once the device is reached and verified, before doWork starts.
            super.updateProgress(100, unnamed.a.a(""));
            doWork(sshConnection);
        } catch (Exception e) {
            if (!connected) {
                reportFailure(EventLog.EventType.DEVICE_CONNECT_FAILURE, e.getMessage(), e);
            } else {
                throw e;
            }
        } finally {
            // Closing always runs. Any Throwable from close is only logged, so a close failure
            // never replaces the outcome of the operation.
            try {
                if (sshConnection != null) {
                    sshConnection.close();
                }
            } catch (Throwable ex) {
                LOG.error(unnamed.a.a(""), ex);
            }
        }
    }

    /**
     * stores a random token (hex) in the session configuration of a key-based identity
     *
     * @param jsch
     * @param session
     * @param identity
     */
    private static void applySessionToken(JSch jsch, Session session, IdentitySource identity) {
        // Only identities with a public key get a token. Password identities leave the session
        // config untouched.
        if (jsch == null || session == null || identity.publicKey == null) {
            return;
        }
        // Passing null makes getOrCreateToken always generate a new random token here.
        session.setConfig("mc.token", getOrCreateToken(null));
    }

    /**
     * verify that the remote device reports the hardware address of the device in operation
     * @param sshConnection
     * @throws Exception
     */
    protected void verifyDevice(SshConnectionFactory.SshConnection sshConnection) throws Exception {
        // Runs a status command and compares the hardware address parsed from its output with the
        // address on record. Depending on what it finds, it keeps the device, switches to an
        // existing unmanaged record, adopts the reported address for a new device, or refuses.
        String command = unnamed.a.a("mca-status");
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        // stdout and stderr share one buffer, so error text also counts as output. The command has
        // a 60-second limit.
        int exitCode = execOnConnection(sshConnection, command, stdout, stdout, 60000);
        // A positive exit code or empty output fails verification. A negative code, which JSch
        // reports when no exit status arrived, still passes as long as there is output.
        if (exitCode > 0 || stdout.size() == 0) {
            throw new Exception(String.format(unnamed.a.a(""),
                    command, exitCode, new String(stdout.toByteArray())));
        } else {
            String hwaddr = new HeartbeatMessageParser().parseMessage(stdout.toByteArray());
            if (!hwaddr.equals(getDevice().getHwaddr())) {
                // The device answered with another hardware address, so look for a record that
                // already owns that address.
                Device existingDevice = deviceService.getDeviceByHwaddr(hwaddr);
                if (existingDevice != null) {
                    // A managed device already owns the reported address, so this operation is
                    // refused rather than creating a second record for it.
                    if (existingDevice.getMcStatus().isManaged()) {
                        throw new IllegalArgumentException(
                                String.format(unnamed.a.a(""),
                                        existingDevice.getIpaddr(), existingDevice.getHwaddr(),
                                        existingDevice.getHostname()));
                    } else {
                        // The existing unmanaged record takes over the address and SSH port that
                        // this operation was using, and the operation continues on that record.
                        existingDevice.setIpaddr(getDevice().getIpaddr());
                        existingDevice.setSshPort(getDevice().getSshPort());
                        // reassign current device operation
                        this.setDevice(existingDevice);
                    }
                } else {
                    // No record owns the reported address, but the current device is managed.
                    // Changing a managed device's hardware address is refused.
                    if (getDevice().getMcStatus().isManaged()) {
                        throw new IllegalArgumentException(String.format(unnamed.a.a(""), hwaddr));
                    }
                    // New device is discovered.
                    // Go ahead and change its hwaddr with the one from SSH connection
                    Device device = getDevice();
                    String message=String.format(
                            unnamed.a.a(""),
                            device.getHwaddr(), hwaddr);
                    ServiceLocator.getEventLogService().recordEvent(EventLog.EventType.DEVICE_DISCOVERED, message, device);
                    // Only the in-memory Device gets the new hardware address, after the discovery
                    // event has recorded both the old and the new value.
                    device.setHwaddr(hwaddr);
                }
            }
        }
    }

    // returns the token configured on the session, or a new random hex token
    protected static String getOrCreateToken(SshConnectionFactory.SshConnection sshConnection) {
        // Reads the token from the session config when a connection is given. Otherwise, or when
        // the stored value is empty, it returns a hex string built from 16 SecureRandom bytes. A
        // generated token is not written back to the session.
        String token = null;
        if (sshConnection != null) {
            token = sshConnection.getSession().getConfig("mc.token");
        }
        if (token == null || token.length() == 0) {
            byte[] randomBytes = new byte[16];
            new SecureRandom().nextBytes(randomBytes);
            token = NetworkUtils.toHexString(randomBytes);
        }
        return token;
    }


    /**
     * run a command through a SSH connection
     * @param command command to execute
     * @param stdout standard output of command gets captured here
     * @param stderr standard error output of command gets captured here
     * @param timeoutMillis timeout for the command
     * @return command exit code
     * @throws Exception
     */
    public static int execCommand(Session session, String command, OutputStream stdout, OutputStream stderr, int timeoutMillis) throws Exception {
        LOG.debug(command);
        // Each call opens a fresh exec channel on the session, so several commands can share one
        // session.
        Channel channel=session.openChannel(unnamed.a.a("exec"));
        ((ChannelExec)channel).setCommand(command);
        // The command gets no standard input.
        channel.setInputStream(null);
        // The true flag tells JSch not to close the caller's streams when the channel closes, so
        // callers can read their buffers afterwards.
        channel.setOutputStream(stdout, true);
        ((ChannelExec)channel).setErrStream(stderr, true);

        // The clock starts before channel.connect, so the time limit also covers setting up the
        // channel.
        long startTime = System.currentTimeMillis();

        channel.connect();
        int exitCode=0;
        // Polls once per second. A command that ends quickly usually still costs about one second,
        // because the first check normally happens before the channel has closed.
        while (true) {
            if (channel.isClosed()) {
                // JSch returns -1 here when the remote side sent no exit status.
                exitCode = channel.getExitStatus();
                LOG.debug(unnamed.a.a("") + exitCode);
                break;
            }
            try {
                // An interrupt is swallowed and polling continues.
                Thread.sleep(1000);
            } catch (Exception ee) {
                // do nothing
            }
            // A timeout of zero or less means wait forever. With 60000, the loop throws at the
            // first check after 60 seconds have passed, which is roughly 61 seconds in.
            if (timeoutMillis > 0 && (System.currentTimeMillis() - startTime > timeoutMillis)) {
                String message = String.format(unnamed.a.a(""),
                        command, timeoutMillis);
                throw new RuntimeException(message);
            }
        }
        // The channel is disconnected only on the normal path, after it has already closed.
        channel.disconnect();

        return exitCode;
    }


    /**
     * Receives the running total of bytes written and the declared file size after each chunk.
     */
    public static interface ScpProgressCallback {
        void onProgress(long sent, long total, String filePath);
    }


    /**
     * Speaks the scp sink protocol over an exec channel. It waits for an acknowledgement, sends a
     * header with fileSize, waits for another acknowledgement, streams the bytes, sends a zero
     * byte, and reads a final acknowledgement. fileSize must equal the number of bytes the stream
     * yields, or the remote side rejects the transfer.
     */
    public static void scpPut(Session session, InputStream in, long fileSize, String remoteFile, ScpProgressCallback callback) throws IOException {
        try {
            String command = unnamed.a.a("scp -t ") + remoteFile;
            Channel channel = session.openChannel(unnamed.a.a("exec"));
            ((ChannelExec) channel).setCommand(command);

            // get I/O streams for remote scp
            OutputStream out = channel.getOutputStream();
            // Both streams are taken before channel.connect, so no early reply byte from the
            // remote side is missed.
            InputStream scpShellIn = channel.getInputStream();

            channel.connect();

            // The first acknowledgement comes before anything is sent and confirms that the remote
            // sink is ready.
            if (checkAck(scpShellIn) != 0) {
                throw new IOException(unnamed.a.a("") + command);
            }

            // The header line announces the file size. The remote side expects exactly that many
            // bytes before the terminating zero.
            command = unnamed.a.a("C0644 ") + fileSize + unnamed.a.a(" ") + unnamed.a.a("upload") + unnamed.a.a("\n");
            out.write(command.getBytes());
            out.flush();
            if (checkAck(scpShellIn) != 0) {
                throw new IOException(unnamed.a.a("") + command);
            }

            // send a content of lfile
            byte[] buf = new byte[1024];
            long currentSize = 0;
            int len;
            // Copies in 1 KB chunks. A read returning 0 ends the loop just as -1 does. For a
            // 2500-byte file the callback sees 1024, 2048 and 2500.
            while ((len = in.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, len);
                currentSize += len;
                if (callback != null) {
                    callback.onProgress(currentSize, fileSize, remoteFile);
                }
            }
            // Closing here and nulling the reference keeps the finally block from closing the
            // stream a second time.
            in.close();
            in = null;

            // send '\0'
            buf[0] = 0;
            // A single zero byte ends the file data in the scp protocol.
            out.write(buf, 0, 1);
            out.flush();

            // checkAck already throws for codes 1 and 2, so this branch only sees other non-zero
            // codes, including -1 for end of stream.
            int ackCode = checkAck(scpShellIn);
            if (ackCode != 0) {
                StringBuffer scpError = new StringBuffer();
                // Drains the remaining remote output up to end of stream and puts it in the error
                // message. The final -1 is appended as a character before the loop breaks.
                do {
                    int c = scpShellIn.read();
                    scpError.append((char) c);
                    if (c == -1) {
                        break;
                    }
                } while (true);

                throw new IOException(String.format(unnamed.a.a(""),
                        ackCode, scpError.toString()));
            }
            out.close();
            channel.disconnect();

        } catch (Exception e) {
            // Every failure, including the IOExceptions thrown above, is wrapped once more in an
            // IOException whose message gets a prefix.
            throw new IOException(unnamed.a.a("") + e.getMessage(), e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ee) {
                // do none
            }
        }
    }

	/**
	 * Reads one status byte. 0 and -1 are returned directly. 1 and 2 are followed by a message
	 * line, which is read up to a newline or end of stream and thrown. Any other byte is returned
	 * unchanged for the caller to treat as a failure.
	 */
	private static int checkAck(InputStream in) throws IOException {
        int b = in.read();
        // b may be 0 for success,
        //          1 for error,
        //          2 for fatal error,
        //          -1
        if (b == 0) return b;
        if (b == -1) return b;

        if (b == 1 || b == 2) {
            StringBuffer sb = new StringBuffer();
            do {
                int c = in.read();
                sb.append((char) c);
                if (c == '\n') break;
                if (c == -1) break;
            } while (true);
            throw new IOException(String.format(unnamed.a.a(""), b, sb.toString()));
        }
        return b;
    }


    /**
     * Holds one of two credential shapes. A key identity has a null password, and a password
     * identity has null keys. openSession relies on password being null to pick key
     * authentication. The package-private fields are read directly by openSession and
     * loadPolicies.
     */
    public static class IdentitySource {
        final byte[] publicKey;
        final String username;
        final byte[] privateKey;
        final String password;

        public IdentitySource(String username, byte[] privateKey, byte[] publicKey) {
            this.username = username;
            this.privateKey = privateKey;
            this.publicKey = publicKey;
            this.password = null;
        }

        public IdentitySource(String username, String password) {
            this.username = username;
            this.password = password;
            this.privateKey = null;
            this.publicKey = null;
        }
    }

    /**
     * Non-interactive answers for JSch. It offers no password or passphrase, declines both prompts
     * for them, accepts every yes/no question, and prints messages to standard output.
     */
    private static class MyUserInfo implements UserInfo {
        @Override
        public boolean promptPassphrase(String s) {
            return false;
        }

        @Override
        public boolean promptYesNo(String s) {
            return true;
        }

        @Override
        public boolean promptPassword(String s) {
            return false;
        }

        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public void showMessage(String message) {
            System.out.println(message);
        }

        @Override
        public String getPassphrase() {
            return null;
        }
    }

//    ==========================================================================
//            SshConnectionFactory Interface
//    ==========================================================================

    public interface SshConnectionFactory extends ApplicationListener {
        /**
         * Implemented by SshTunnelRule. scanDevices uses progress[0] as a counter the caller can
         * watch and stop[0] as a cancel flag the caller can set, each being a one-element array
         * shared with the caller.
         */
        interface RemoteNetwork {
            String getDeviceGroup();
            List<LiteStationDevice> scanDevices(List<String> addresses, int[] progress, boolean[] stop);
        }

        /**
         * close releases one reference. The session is disconnected only when the last holder
         * closes.
         */
        interface SshConnection {
            Session getSession();
            void close();
        }

        /**
         * Returns the address and port that the device should use to reach this server.
         */
        InetSocketAddress resolveAddress(SshConnection connection, Device device);
        IdentitySource getIdentity();
        SshConnection connect(Device device, IdentitySource identity);

        List<RemoteNetwork> getRemoteNetworks();

        int getSshPort(Device device);

        /**
         * Returns true when the device's SSH port accepted a TCP connection, or the callback
         * reported success, before the time budget ran out.
         */
        boolean waitForConnect(Device device, long timeoutMillisDefault, int timeoutMillisConnect, ConnectAttemptCallback connectAttemptCallback) throws InterruptedException;


        DeviceGroupPoliciesJson.ConnectionSettingsJson getConnectionSettings(Device device);
    }

    public static class SshConnectionFactoryJSchImpl implements ApplicationListener, SshConnectionFactory {
        final IdentitySource defaultIdentity;
        final SystemSettings systemSettings;

        /**
         * Holds enabled policies that have connection settings, in JSON order.
         * getConnectionSettings returns the first one whose group contains the device.
         */
        private List<DeviceGroupPoliciesJson.DeviceGroupPolicyJson> groupPolicies=Collections.emptyList();
        /**
         * Open connections keyed by Device. All access is synchronized on this map, including
         * refCount changes in SshConnectionImpl.close.
         */
        private Map<Device, SshConnectionImpl> connections=new HashMap<>();

        @Override
        public InetSocketAddress resolveAddress(SshConnection connection, Device device) {
            SshConnectionImpl sshConnection=(SshConnectionImpl)connection;
            Integer mcServerPort = systemSettings.getMcServerHttpPort();
            if (mcServerPort == null) {
                mcServerPort = systemSettings.getHttpPort();
            }
            final DeviceGroupPoliciesJson.ConnectionSettingsJson connectionSettings = getConnectionSettings(device);
            if (connectionSettings!=null && connectionSettings.heartbeatAddress!=null) {
                return parseAddress(connectionSettings.heartbeatAddress, mcServerPort);
            }
            String mcServerAddress=systemSettings.getMcServerAddress();
            if (StringUtils.hasLength(mcServerAddress)) {
                return InetSocketAddress.createUnresolved(mcServerAddress, mcServerPort);
            } else {
                Session session=sshConnection.session;
                // A tunneled main session points at the local end of a forward, so the tunnel's
                // own session supplies the remote host to probe.
                if (sshConnection.tunnel!=null) {
                    session=sshConnection.tunnel.session;
                }
                try {
                    // Opens a TCP connection with a 5-second limit and takes the local interface
                    // address the operating system chose for it.
                    mcServerAddress = getLocalAddressIfReachable(session.getHost(), session.getPort());
                    if (mcServerAddress!=null) {
                        return InetSocketAddress.createUnresolved(mcServerAddress, mcServerPort);
                    }
                } catch (Exception e) {
                    // swallow
                }
                // Every fallback failed, so the error names the host and port that were probed.
                String errMsg=unnamed.a.a("")+session.getHost()+unnamed.a.a("")+session.getPort();
                throw new RuntimeException(errMsg);
            }
        }

        @Override
        public IdentitySource getIdentity() {
            return defaultIdentity;
        }

        @Override
        public SshConnection connect(Device device, IdentitySource identity) {
            synchronized (connections) {
                final SshConnectionImpl connection = connections.get(device);
                // A registered connection whose session has dropped is not reused. The new
                // connection made below replaces it in the map.
                if (connection != null && connection.getSession().isConnected()) {
                    connection.refCount++;
                    return connection;
                }
            }
            SshTunnelRule tunnel = findTunnelRule(device);
            Session mainSession = null;
            // The device's own SSH port if it has one, otherwise the default port from settings.
            int remotePort = getSshPort(device);
            InetSocketAddress remoteSocketAddress = InetSocketAddress
                    .createUnresolved(device.getIpaddr(), remotePort);

            try {
                if (identity == null) {
                    identity = defaultIdentity;
                }
                if (tunnel != null) {
                    // connect through SSH tunnel
                    InetSocketAddress tunnelAddress = tunnel.openForward(remoteSocketAddress);
                    try {
                        mainSession = openSession(tunnelAddress.getHostName(), tunnelAddress.getPort(), identity);
                        tunnel.forwardedPorts.put(mainSession, mainSession);
                    } finally {
                        // If openSession threw, mainSession is still null, and the forward is
                        // removed here so it does not linger.
                        if (mainSession == null) {
                            tunnel.closeForward(tunnelAddress.getPort());
                        }
                    }
                } else {
                    mainSession = openSession(remoteSocketAddress.getHostName(), remoteSocketAddress.getPort(), identity);

                }

            } catch (Exception e) {
                String exceptionMessage = e.getMessage();
                // When the cause is a socket error, its message is more specific than the
                // wrapper's message, so it is used instead.
                if (e.getCause() instanceof SocketException) {
                    exceptionMessage = e.getCause().getMessage();
                }
                String errorMessage=String.format(unnamed.a.a(""),
                        remoteSocketAddress, exceptionMessage);
                // When the tunnel session itself is down, the error names the tunnel address
                // instead of the device address.
                if (tunnel!= null && !tunnel.isConnected()) {
                    errorMessage=String.format(unnamed.a.a(""),
                            tunnel.address, exceptionMessage);
                }
                throw new RuntimeException(errorMessage, e);
            }
            SshConnectionImpl sshConnection = new SshConnectionImpl(device, mainSession, tunnel);
            synchronized (connections) {
                connections.put(device, sshConnection);
            }
            return sshConnection;
        }

        /**
         * Splits the string into a host and an optional port. The first part is the host. A second
         * part, when present, is parsed as the port and throws NumberFormatException if it is not
         * numeric. Otherwise defaultPort is used.
         */
        private InetSocketAddress parseAddress(String hostPort, int defaultPort) {
            final String[] elements = hostPort.trim().split(unnamed.a.a(":"));
            final String hostString = elements[0];
            final int port = elements.length > 1 ? Integer.parseInt(elements[1]) : defaultPort;
            return InetSocketAddress.createUnresolved(hostString, port);
        }

        /**
         * Returns the local IP used to reach the given host and port within 5 seconds. An
         * unreachable target throws an IOException instead of returning null.
         */
        public static String getLocalAddressIfReachable(final String hostname,
                                                        final int port) throws IOException {

            String address = null;
            InetSocketAddress socketAddress=new InetSocketAddress(hostname, port);
            Socket socket=new Socket();
            socket.connect(socketAddress, 5000);
            if (socket.isConnected()) {
                address = socket.getLocalAddress().getHostAddress();
                socket.close();
            }
            return address;
        }

        /**
         * Builds fresh lists and assigns both fields only at the end. A parse error thrown before
         * that point leaves the previous rules and policies in place.
         */
        private void loadPolicies(final String json) throws Exception {
            final List<DeviceGroupPoliciesJson.DeviceGroupPolicyJson> policies = new ArrayList<>();
            final List<SshTunnelRule> tunnelRules=new ArrayList<>();

            for (DeviceGroupPoliciesJson.DeviceGroupPolicyJson policy : DeviceGroupPoliciesJson.unmarshal(json)) {
                // Disabled policies and policies without connection settings are skipped entirely.
                // Policies without a tunnel are kept for getConnectionSettings but get no
                // SshTunnelRule.
                if (!policy.enabled) continue;
                if (policy.connectionSettings==null) continue;
                policies.add(policy);

                // check tunnel settings
                final DeviceGroupPoliciesJson.ConnectionSettingsJson settings = policy.connectionSettings;
                if (settings.tunnel==null) continue;

                final SshTunnelRule sshTunnelRule=new SshTunnelRule();
                sshTunnelRule.deviceGroup = policy.getDeviceGroup();
                // A tunnel address without a port uses the default device SSH port.
                sshTunnelRule.address=parseAddress(settings.tunnel.address, systemSettings.getDefaultDeviceSshPort());

                // remote ports
                {
                    sshTunnelRule.remoteHttpPort = settings.tunnel.remoteHttpPort;
                }

                // Tunnels log in with the configured user, or the default identity's username when
                // none is given.
                String user = settings.tunnel.user != null ? settings.tunnel.user : defaultIdentity.username;
                sshTunnelRule.identity = new IdentitySource(user, defaultIdentity.privateKey, defaultIdentity.publicKey);
                // A default identity without a private key is a password identity, so the tunnel
                // falls back to that password.
                if (sshTunnelRule.identity.privateKey == null) {
                    sshTunnelRule.identity = new IdentitySource(user, defaultIdentity.password);
                }
                // Java escapes in the configured text are turned into real characters, so an
                // escaped newline becomes the line separator that SshTunnelRule.connect splits on.
                // A null shellInput stays null, and the shell step is then skipped.
                sshTunnelRule.shellInput = StringEscapeUtils.unescapeJava(settings.tunnel.shellInput);
                tunnelRules.add(sshTunnelRule);
            }
            this.tunnelRules=tunnelRules;
            this.groupPolicies=policies;
        }

        /**
         * Replaced as a whole list by loadPolicies and onApplicationEvent, never changed in place.
         */
        private List<SshTunnelRule> tunnelRules = Collections.emptyList();

        @Override
        public boolean waitForConnect(Device device, long timeoutMillisDefault, int timeoutMillisConnect, ConnectAttemptCallback connectAttemptCallback) throws InterruptedException {

            InetSocketAddress remoteSocketAddress = new InetSocketAddress(device.getIpaddr(), getSshPort(device));

            SshTunnelRule tunnel = findTunnelRule(device);
            int timeCount = 0;

            boolean connected = false;

            if (tunnel != null) {
                try {
                    remoteSocketAddress = tunnel.openForward(remoteSocketAddress);
                } catch (Exception e) {
                    // A failure to open the tunnel forward is surfaced as an InterruptedException
                    // carrying the original message.
                    throw new InterruptedException(e.getMessage());
                }
            }

            try {
                long startTimer = System.currentTimeMillis();
                final long origTimeoutMillis=timeoutMillisDefault;

                while (!connected && timeoutMillisDefault > 0) {
                    if (connectAttemptCallback != null) {
                        // The callback is checked before each attempt. A true result returns at
                        // once, and the finally block still removes any forward.
                        if (connectAttemptCallback.hasReportedIn(timeoutMillisDefault, origTimeoutMillis, timeCount)) {
                            connected = true;
                            return connected;
                        }
                    }
                    long currTime = System.currentTimeMillis();
                    try {
                        Socket socket = new Socket();
                        socket.connect(remoteSocketAddress, timeoutMillisConnect);
                        if (socket.isConnected()) {
                            socket.close();
                            connected = true;
                        }
                    } catch (IOException e) {
                        if (timeoutMillisConnect > 0) {
                            // Waits at least one second between failed attempts, or as long as the
                            // last attempt took if that was longer. A refusal after 20 ms waits
                            // 1000 ms, and an attempt that timed out after 3000 ms waits 3000 ms.
                            // There is no wait when the per-attempt timeout is not positive.
                            Thread.sleep(Math.max(System.currentTimeMillis() - currTime, 1000));
                        }
                        // Counts failed attempts and passes the count to the callback.
                        timeCount++;
                    }
                    // The remaining budget is recomputed from the wall clock and floored at 0.
                    // With 60000 and 61 seconds gone, it becomes 0 and the loop ends.
                    timeoutMillisDefault = Math.max(startTimer + origTimeoutMillis - System.currentTimeMillis(), 0);
                    LOG.info(String.format(unnamed.a.a(""),
                            device, timeoutMillisDefault / 1000));
                }
            } finally {
                if (tunnel != null) {
                    tunnel.closeForward(remoteSocketAddress.getPort());
                }
            }
            return connected;
        }

        @Override
        public List<RemoteNetwork> getRemoteNetworks() {
            // Returns a new list, so callers cannot change the factory's rule list.
            final List<RemoteNetwork> result = new ArrayList<>();
            for (SshTunnelRule tunnelRule:this.tunnelRules) {
                result.add(tunnelRule);
            }
            return result;
        }

        /**
         * ctor
         * @param defaultIdentity
         * @param systemSettings
         */
        public SshConnectionFactoryJSchImpl(IdentitySource defaultIdentity,
                                            SystemSettings systemSettings) {
            // Policies come from settings at construction. A parse error is only logged, and the
            // factory then starts with no policies and no tunnels.
            this.defaultIdentity = defaultIdentity;
            this.systemSettings = systemSettings;

            // apply configuration policies
            final String policiesJson = systemSettings.getDeviceGroupPolicies();
            if (policiesJson != null) {
                try {
                    loadPolicies(policiesJson);
                } catch (Exception e) {
                    LOG.error(unnamed.a.a("")+policiesJson, e);
                }
            }

        }


        @Override
        public DeviceGroupPoliciesJson.ConnectionSettingsJson getConnectionSettings(Device device) {
            for (DeviceGroupPoliciesJson.DeviceGroupPolicyJson groupPolicy:this.groupPolicies) {
                // Group order in the policies JSON decides which settings apply when a device
                // belongs to several groups.
                if (ServiceLocator.getDeviceGroupService().isMember(groupPolicy.deviceGroup, device)) {
                    return groupPolicy.connectionSettings;
                }
            }
            return null;
        }

        @Override
        public void onApplicationEvent(ApplicationEvent applicationEvent) {
            // Only a change to the device group policies property is handled. Every other event is
            // ignored.
            if (!(applicationEvent instanceof ConfigEvents.ConfigPropertyChangeEvent)) return;
            ConfigEvents.ConfigPropertyChangeEvent event = (ConfigEvents.ConfigPropertyChangeEvent)applicationEvent;
            if (ConfigEvents.ConfigPropertyChangeEvent.ConfigPropertyName.deviceGroupPolicies!=event.propertyName) return;

            LOG.warn(unnamed.a.a(""));
            // Keeps the old tunnels so their sessions can be dropped after the new rules take
            // effect.
            List<SshTunnelRule> oldTunnels=this.tunnelRules;
            final String policiesJson = (String)event.value;
            if (policiesJson!=null && policiesJson.length()>0) {
                try {
                    loadPolicies(policiesJson);
                } catch (Exception e) {
                    LOG.error(unnamed.a.a("")+policiesJson, e);
                    // On a parse error it returns before disconnecting anything, so the old
                    // tunnels and policies stay in use.
                    return;
                }
            } else {
                tunnelRules=Collections.emptyList();
                groupPolicies=Collections.emptyList();
            }
            // Disconnecting old tunnel sessions also ends the forwards that existing connections
            // through them depend on.
            for (SshTunnelRule oldTunnel:oldTunnels) {
                if (oldTunnel.session!=null) {
                    oldTunnel.session.disconnect();
                }
            }
        }

        private SshTunnelRule findTunnelRule(Device device) {
            // Rules whose group name no longer resolves are skipped. The first rule whose group
            // contains the device decides the result.
            for (SshTunnelRule tunnelRule:this.tunnelRules) {
                DeviceGroupView deviceGroup = ServiceLocator.getDeviceGroupService()
                        .findDeviceGroupByName(tunnelRule.deviceGroup);
                if (deviceGroup==null) continue;
                if (!deviceGroup.isMember(device)) continue;

                // if device has the same IP address, no need to use tunnel
                if (tunnelRule.address.getHostName().equals(device.getIpaddr())) {
                    return null;
                }

                return tunnelRule;
            }
            return null;
        }


        @Override
        public int getSshPort(Device device) {
            return (device.getSshPort() != null)?device.getSshPort().intValue():systemSettings.getDefaultDeviceSshPort();
        }


        //==========================================================================
        //                  SshTunnelRule Inner class
        //==========================================================================

        private class SshTunnelRule implements RemoteNetwork {
            String deviceGroup;
            /**
             * One session shared by all forwards and scans of this rule. It is created on first
             * use and recreated in openForward when a keepalive fails.
             */
            Session session;
            IdentitySource identity;
            /**
             * Main sessions opened through this tunnel. Entries are added by connect and removed
             * when those connections close.
             */
            ConcurrentHashMap<Session, Session> forwardedPorts = new ConcurrentHashMap<>();
            /**
             * Scripted shell text, one step per line. Each step is a prompt to wait for,
             * optionally followed by input to send.
             */
            String shellInput;
            InetSocketAddress address;
            /**
             * When set, SshTunnelRule.connect opens a reverse forward from this port on the tunnel
             * host to the server's HTTP port.
             */
            Integer remoteHttpPort;

            @Override
            public List<LiteStationDevice> scanDevices(List<String> addresses, int[] progress, boolean[] stop) {
                if (!this.isConnected()) {
                    // Double-checked locking on the rule, so concurrent scans or forwards create
                    // only one tunnel session.
                    synchronized (SshTunnelRule.this) {
                        if (!this.isConnected()) {
                            try {
                                this.session=connect();
                            } catch (Exception e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                }
                final List<LiteStationDevice> result=new ArrayList<>();
                try {
                    String scanCommand = unnamed.a.a("ubnt-discover -r %s");
                    final boolean isExtendedFormat;
                    ByteArrayOutputStream output=new ByteArrayOutputStream();
                    // Asks the discovery tool for its help text. If the help mentions a particular
                    // option, the JSON-output command template is used. Exit code 255 is accepted
                    // alongside 0 for this probe.
                    int exitCode=execCommand(this.session, unnamed.a.a("ubnt-discover -h"), output, output, 30000);
                    if ((exitCode==0xff || exitCode==0) && output.toString().contains(unnamed.a.a("-j"))) {
                        isExtendedFormat=true;
                        scanCommand=unnamed.a.a("ubnt-discover -j %s");
                    } else {
                        isExtendedFormat=false;
                    }

                    for (String addr : addresses) {

                        ByteArrayOutputStream stdout=new ByteArrayOutputStream();
                        ByteArrayOutputStream stderr=new ByteArrayOutputStream();
                        exitCode = execCommand(this.session, String.format(scanCommand, addr),
                                stdout, stderr, 30000);
                        // The first positive exit code stops the whole scan. Devices already found
                        // are still returned.
                        if (exitCode > 0) {
                            // finish scanning upon exiting program not 0
                            String message = String.format(unnamed.a.a(""),
                                    scanCommand, exitCode, stderr.toString(), stdout.toString());
                            LOG.error(message);
                            break;
                        }
                        byte[] data = stdout.toByteArray();
                        LiteStationDevice device = null;
                        if (data != null && data.length > 0) {
                            // When the JSON template was not chosen, the output is handed to
                            // LiteStationDiscovery.parseExtendedResponse as raw bytes.
                            if (!isExtendedFormat) {
                                device = LiteStationDiscovery.parseExtendedResponse(InetAddress.getByName(addr), data, data.length);
                            } else {
                                final JSONObject json = new JSONObject(new String(data));
                                final JSONArray ifacesJson = json.getJSONArray(unnamed.a.a("devices"));
                                // Only the first entry of the devices array becomes a device. An
                                // empty array yields nothing for this address.
                                if (ifacesJson != null && ifacesJson.length()>0) {
                                    final JSONObject ifaceJson = ifacesJson.getJSONObject(0);
                                    device = new LiteStationDevice();
                                    device.setHwaddr(ifaceJson.getString("hwaddr"));
                                    device.setIpaddr(addr);
                                    device.setHostname(ifaceJson.getString("hostname"));
                                    device.setEssid(ifaceJson.getString("essid"));
                                    device.setVersion(ifaceJson.getString(unnamed.a.a("fwversion")));
                                    device.setProduct(LiteStationDevice.getProductName(ifaceJson.getString("product")));
                                }
                            }
                            if (device != null) {
                                result.add(device);
                            }
                        }
                        // Progress advances once per address, even when no device was found. The
                        // stop flag is checked after each address.
                        progress[0]++;
                        if (stop[0]) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    LOG.error(unnamed.a.a(""), e);
                }
                return result;
            }

            /**
             * Makes sure the tunnel session is alive and adds a local forward to remoteAddress. A
             * live session is tested with a keepalive. If the keepalive fails, the tunnel host's
             * TCP port is probed: an unreachable host raises ConnectException, otherwise a new
             * session replaces the old one. Forwards held by the old session are lost when it
             * disconnects.
             */
            private InetSocketAddress openForward(InetSocketAddress remoteAddress) throws Exception {

                if (!this.isConnected()) {
                    synchronized (SshTunnelRule.this) {
                        if (!this.isConnected()) {
                            this.session = connect();
                        }
                    }
                } else {
                    try {
                        this.session.sendKeepAliveMsg();
                    } catch (Exception e) {
                        // try to refresh the session
                        synchronized (SshTunnelRule.this) {
                            try {
                                getLocalAddressIfReachable(this.address.getHostName(), this.address.getPort());
                            } catch (Exception ee) {
                                throw new ConnectException(String.format(unnamed.a.a(""), this.address));
                            }
                            Session oldSession = this.session;
                            this.session = connect();
                            oldSession.disconnect();
                        }
                    }
                }

                // Asking for local port 0 lets JSch pick a free port. The caller connects to the
                // returned local address on that port.
                int assignedPort = session.setPortForwardingL(0, remoteAddress.getHostName(), remoteAddress.getPort());
                return new InetSocketAddress(unnamed.a.a("127.0.0.1"), assignedPort);
            }

            /**
             * establish a SSH connection with tunnel rule's settings.
             * @return
             * @throws Exception
             */
            private Session connect() throws Exception {
                Session session = openSession(this.address.getHostName(), this.address.getPort(), this.identity);
                // 1800000 ms gives tunnel sessions a 30-minute read timeout, compared with 30
                // seconds for ordinary sessions.
                session.setTimeout(1800000);
                session.setServerAliveCountMax(1);
                if (remoteHttpPort != null) {
                    try {
                        session.setPortForwardingR(remoteHttpPort, unnamed.a.a("127.0.0.1"),
                                systemSettings.getHttpPort());
                    } catch (Exception e) {
                        // Failing to set up the reverse forward disconnects the session and
                        // rethrows, so no half-configured tunnel is kept.
                        String message = String.format(unnamed.a.a(""),
                                this.address, remoteHttpPort);
                        LOG.error(message);
                        session.disconnect();
                        session = null;
                        throw e;
                    }
                }

                if (this.shellInput != null) {
                    Channel channel=session.openChannel(unnamed.a.a("shell"));
                    PipedOutputStream commands=new PipedOutputStream();
                    channel.setInputStream(new PipedInputStream(commands));
                    // All shell output piles up in this buffer and is never cleared, so each step
                    // searches everything received since the shell started.
                    ByteArrayOutputStream channelOutput=new ByteArrayOutputStream();
                    channel.setOutputStream(channelOutput);
                    channel.connect();

                    for (String stepCommandPair : shellInput.split(unnamed.a.a("\n"))) {
                        String prompt = stepCommandPair;
                        String input = EMPTY_STRING;
                        // Empty lines are skipped. A line that splits into one part only waits for
                        // that text. A line with two or more parts waits for the first part and
                        // then sends the second. Further parts are ignored.
                        if (stepCommandPair.length()>0) {
                            // get commands to execute first, if exists
                            final String[] pair = stepCommandPair.split(unnamed.a.a("=>"));
                            if (pair.length>1) {
                                prompt=pair[0];
                                input=pair[1];
                            }
                            // wait until the expected text shows up in the shell output
                            if (prompt.length()>0) {
                                long timeCount = System.currentTimeMillis();
                                while (!channelOutput.toString().contains(prompt)) {
                                    long spentTime = System.currentTimeMillis() - timeCount;
                                    // Each prompt gets about 2 seconds, polled every 500 ms. On
                                    // timeout the session is dropped and a ConnectException
                                    // carries the prompt and the output seen so far.
                                    if (spentTime > 2000) {
                                        String errorMessage = unnamed.a.a("");
                                        errorMessage = String.format(errorMessage, prompt, spentTime,
                                                shellInput,
                                                channelOutput.toString());
                                        session.disconnect();
                                        session = null;
                                        throw new ConnectException(errorMessage);
                                    }
                                    Thread.sleep(500);
                                }
                            }
                            // write command to ssh channel
                            if (input.length() > 0) {
                                // The input is written exactly as configured, with no newline
                                // added, so any newline the remote shell needs must be part of the
                                // configured text.
                                commands.write(input.getBytes());
                                commands.flush();
                            }
                        }
                    }

                    // The shell channel is closed after the script runs, and the session stays
                    // open for forwarding.
                    channelOutput.close();
                    commands.close();
                    channel.disconnect();
                }
                return session;
            }

            /**
             * check whereas the ssh session of this tunnel connected and functioning
             * @return
             */
            boolean isConnected() {
                return this.session!=null && this.session.isConnected();
            }

            /**
             * Removes a local forward by its local port. Errors are logged rather than thrown, so
             * cleanup paths never fail because of it.
             */
            private void closeForward(int remotePort) {
                try {
                    session.delPortForwardingL(remotePort);
                } catch (Exception e) {
                    String message=unnamed.a.a("");
                    LOG.error(String.format(message, remotePort), e);
                }
            }

            @Override
            public String getDeviceGroup() {
                return deviceGroup;
            }
        }

        //==========================================================================
        //          SshConnectionImpl Inner Class
        //==========================================================================

        private class SshConnectionImpl implements SshConnection {
            private final Session session;
            private final Device device;
            private final SshTunnelRule tunnel;
            /**
             * Starts at 1 for the caller that created the connection. Every change happens while
             * holding the connections lock.
             */
            int refCount=1;

            SshConnectionImpl(Device device, Session session, SshTunnelRule tunnel) {
                this.tunnel = tunnel;
                this.session = session;
                this.device = device;
            }

            @Override
            public void close() {
                synchronized (connections) {
                    if (--refCount>0) {
                        return;
                    }
                    connections.remove(device);
                }
                if (session != null) {
                    session.disconnect();
                }
                if (tunnel != null) {
                    // A tunneled main session was opened to the local forwarded port, so
                    // session.getPort() names the forward to remove.
                    tunnel.closeForward(session.getPort());
                    tunnel.forwardedPorts.remove(session);
                }
            }

            @Override
            public Session getSession() {
                return session;
            }
        }


    }

    public interface ConnectAttemptCallback {
        /**
         * Called once per loop in waitForConnect with the remaining time, the original budget and
         * the count of failed attempts. Returning true ends the wait as connected.
         */
        boolean hasReportedIn(long timeoutMillisDefault, long origTimeoutMillis, int timeCount);
    }

    protected class ConnectAttemptListener implements ConnectAttemptCallback {
        final String target;
        final long timeoutMillis;
        final DeviceHeartbeatListener heartbeatListener;
        /**
         * Elapsed time is measured from construction, not from the first hasReportedIn call.
         */
        final long startTime=System.currentTimeMillis();

        public ConnectAttemptListener(DeviceHeartbeatListener heartbeatListener, String target, long timeoutMillis) {
            this.target = target;
            this.timeoutMillis = timeoutMillis;
            this.heartbeatListener = heartbeatListener;
        }

        @Override
        public boolean hasReportedIn(long timeoutMillisDefault, long origTimeoutMillis, int timeCount) {
            // Elapsed time as a percentage of timeoutMillis. After 30 s of a 120000 ms budget the
            // value is 25, and it keeps climbing past 100 once the budget is exceeded.
            int progress = (int)((System.currentTimeMillis()-startTime)*100/timeoutMillis);
            updateProgress(progress, target);
            // The parameters from waitForConnect are ignored. Success means only that the
            // heartbeat listener has recorded at least one updated device.
            if (heartbeatListener!=null && !heartbeatListener.updatedDevices.isEmpty()) {
                return true;
            }
            return false;
        }
    }

}
