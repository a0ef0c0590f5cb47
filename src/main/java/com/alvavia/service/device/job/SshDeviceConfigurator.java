/*
 * Implements FirmwareChannel by running shell commands on a device over SSH and collecting the
 * combined stdout and stderr into byte arrays. Most reads call SshDeviceConnector.execCommand on
 * the connection's session, while runCommand, reboot and writeConfig go through
 * context.execOnConnection. An exit status above zero becomes an Exception that carries the
 * command, the status and the output; readBoardFiles fails on any non-zero status. getConfig
 * builds a ConfigContext from the board files, the current config, a channel list chosen from
 * board features and a script bundled as a resource. writeConfig uploads a new config, has the
 * device copy, save and reboot, and then waits for it to reconnect. sshConnection, device and
 * context are only read here, and every command dereferences them, so they must be set before use.
 */
package com.alvavia.service.device.job;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.FirmwareVersion;
import com.alvavia.service.device.heartbeat.DeviceMessageProcessorImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.springframework.util.FileCopyUtils;

public class SshDeviceConfigurator implements FirmwareChannel
{
    protected SshDeviceConnector.SshConnectionFactory.SshConnection sshConnection;
    /**
     * Keys kept by parseProperties in addition to those that start with the radio prefix. The set
     * is filled once in the static initializer.
     */
    private final static Set<String> allowedKeys;

    static {
        allowedKeys = new HashSet<String>(Arrays.asList(
                unnamed.a.a("board_id"), unnamed.a.a("board_name"),
                unnamed.a.a("board_shortname"), unnamed.a.a("board_features"),
                unnamed.a.a("feature_ap"), unnamed.a.a("feature_outdoor"), 
                unnamed.a.a("feature_ht40"), unnamed.a.a("feature_mimo"), 
                unnamed.a.a("ccode"), unnamed.a.a("version"), 
                unnamed.a.a("build"), unnamed.a.a("radio_outdoor")));
    }
    protected Device device;
    private static final String EMPTY = "";
    /**
     * The leading space separates this path from the command it is appended to in readBoardFiles.
     */
    private static final String VERSION_FILE_ARG = " /etc/version.inc";
    private static LogProvider LOG = Logging.getLogProvider(SshDeviceConfigurator.class);
    protected DeviceContext context;

    @Override
    public void runCommand(String command, OutputStream os) throws Exception
    {
        // A command whose trimmed text starts with the rejected prefix throws before anything
        // runs. A null command passes this check and reaches execOnConnection.
        if (command != null && command.trim().startsWith(unnamed.a.a("reboot")))
        {
            throw new IllegalArgumentException(unnamed.a.a("") + command);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // stdout and stderr go into the same buffer, so the output copied to os, or put into the
        // exception message, is the two streams interleaved.
        int status = context.execOnConnection(sshConnection, command, baos, baos, 0);
        if (os != null)
        {
            // Copied before the status check, so the caller receives the output even when an
            // exception follows.
            FileCopyUtils.copy(baos.toByteArray(), os);
        }
        
        if (status > 0)
        {
            throw new Exception(String.format(unnamed.a.a(""),
                    command, status, new String(baos.toByteArray())));
        }
    }

    @Override
    public byte []getStationList() throws Exception
    {
        String command = unnamed.a.a("wstalist");
        // The firmware major version chooses the command: below 5 the older command is used, so
        // for example a major version of 4 gets the alternative.
        if (FirmwareVersion.parse(device.getVersion()).getMajor() < 5)
        {
            command = unnamed.a.a("wlanconfig ath0 list");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int status = SshDeviceConnector.execCommand(sshConnection.getSession(),
                command, baos, baos, 0);
        if (status > 0)
        {
            throw new Exception(String.format(unnamed.a.a(""),
                    command, status, new String(baos.toByteArray())));
        }
        return baos.toByteArray();
    }

    @Override
    public void writeConfig(byte []config) throws Exception
    {
        writeConfig(config, null);
    }
    /**
     * extraFiles is appended to the command as it is. EMPTY reads only the board file, and
     * VERSION_FILE_ARG adds the version file.
     */
    private byte []readBoardFiles(String extraFiles) throws Exception
    {
        String command = unnamed.a.a("cat /etc/board.inc") + extraFiles;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int status;
        if ((status = SshDeviceConnector.execCommand(sshConnection.getSession(),
                command, baos, baos, 0)) != 0)
        {
            throw new Exception(String.format(unnamed.a.a(""),
                    command, status, new String(baos.toByteArray())));
        }
        return baos.toByteArray();
    }
    /**
     * The path is built as prefix, country code, feature suffixes, version suffix and extension,
     * optionally followed by an extra file. For example, ht40, outdoor, twoChains and legacy all
     * set with code 840 gives: prefix + 840 + ht40 suffix + outdoor suffix + legacy suffix +
     * extension, then the outdoor extra file.
     */
    private String buildChannelsCommand(String countryCode, boolean outdoor, boolean ht40, boolean twoChains, boolean legacyDevice)
    {
        String command = unnamed.a.a("cat /etc/ccode/");
        String featureSuffix = EMPTY;
        String extraFile = EMPTY;
        String versionSuffix;
        if (legacyDevice)
        {
            versionSuffix = unnamed.a.a(".v3");
        }
        else
        {
            versionSuffix = unnamed.a.a("");
        }
        
        
        if (ht40)
        {
            featureSuffix += unnamed.a.a("_ht40");
            if (twoChains)
            {
                extraFile = unnamed.a.a(" /etc/ccode/ht40.inc");
            }
        }
        // Outdoor is checked after ht40. When both are set, featureSuffix carries both suffixes in
        // that order, and with twoChains the outdoor extra file replaces the ht40 one.
        if (outdoor)
        {
            featureSuffix += unnamed.a.a("_outdoor");
            if (twoChains)
            {
                extraFile = unnamed.a.a(" /etc/ccode/outdoor.inc");
            }
        }
        
        command += countryCode;
        command += featureSuffix;
        command += versionSuffix;
        command += unnamed.a.a(".inc");
        command += extraFile;
        return command;
    }
    
    @Override
    public void reboot() throws Exception
    {
        String command = unnamed.a.a("reboot");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int status;
        // The reboot command goes through execOnConnection directly; runCommand refuses commands
        // with that prefix.
        if ((status = context.execOnConnection(sshConnection, command, baos, baos, 0)) > 0)
        {
            throw new Exception(String.format(unnamed.a.a(""),
                    command, status, new String(baos.toByteArray())));
        }
        // The current connection is closed first; waitForProvisioning then waits, for up to 120 s,
        // for a new connection through the connection factory.
        sshConnection.close();
        waitForProvisioning(unnamed.a.a(""));
    }
    /**
     * A line is kept only when the marker found by the second indexOf is at position 0 and the
     * separator sits after it. The key is the text from index 1 up to the separator with the
     * matched characters removed, and it must start with the radio prefix or be in allowedKeys.
     * Because the key is assigned inside the condition, it is only computed once the first two
     * tests pass. For a repeated key, the later line overwrites the earlier one.
     */
    public static Properties parseProperties(String input, boolean legacy)
    {
        Properties props = new Properties();
        String []propertyLines = input.split(unnamed.a.a("\\r?\\n"));
        for (int i = 0; i < propertyLines.length; i++)
        {
            int kvIndex = propertyLines[i].indexOf(unnamed.a.a("="));
            int variableIndex = propertyLines[i].indexOf(unnamed.a.a("$"));
            String key; 
            if (kvIndex > 0 && variableIndex == 0
                    && ((key = propertyLines[i].substring(1, kvIndex).replaceAll(unnamed.a.a("\\s"), EMPTY)).startsWith(unnamed.a.a("radio"))
                            || allowedKeys.contains(key)))
            {
                String value = EMPTY;
                // A separator at the last character leaves the value empty instead of calling
                // substring past the end.
                if (kvIndex + 1 < propertyLines[i].length())
                {
                    value = propertyLines[i].substring(kvIndex + 1);
                }
                value = value.replaceAll(unnamed.a.a("^\\s*\"?|\"?;?\\s*$"), EMPTY);
                props.put(key, value);
            }
        }
        if (legacy)
        {
            if (unnamed.a.a("2").equals(props.getProperty(unnamed.a.a("radio1_chains"))))
            {
                props.put(unnamed.a.a("feature_mimo"), unnamed.a.a("1"));
            }
            // Bits of the board features value set derived flags: (v & 1) sets the AP feature and
            // (v & 2) sets the outdoor feature, so 3 sets both and 2 sets only outdoor. A
            // non-numeric value throws NumberFormatException.
            if ((Integer.parseInt(props.getProperty(unnamed.a.a("board_features"), unnamed.a.a("0"))) & 1) == 1)
            {
                props.put(unnamed.a.a("feature_ap"), unnamed.a.a("1"));
            }
            if ((Integer.parseInt(props.getProperty(unnamed.a.a("board_features"), unnamed.a.a("0"))) & 2) == 2)
            {
                props.put(unnamed.a.a("feature_outdoor"), unnamed.a.a("1"));
            }
        }
        String shortname = props.getProperty(unnamed.a.a("board_shortname"));
        if (shortname == null)
        {
            // Without a short board name the input is rejected, because the integrated-radio flag
            // below is derived by comparing against it.
            throw new IllegalArgumentException(unnamed.a.a(""));
        }
        String integratedRadio = unnamed.a.a("0");
        String radio1Board = props.getProperty(unnamed.a.a("radio1_board"));
        if (radio1Board != null && radio1Board.equals(shortname))
        {
            integratedRadio = unnamed.a.a("1");
        }
        props.put(unnamed.a.a("board_integrated_radio"), integratedRadio);
        return props;
    }
    /**
     * Registers a heartbeat listener both in pendingDevices and with the event log, then waits up
     * to 120000 ms for a new connection. The finally block removes both registrations even when
     * the wait throws. On failure the elapsed time is reported in whole seconds through integer
     * division, so 119500 ms reports 119.
     */
    private void waitForProvisioning(String message) throws InterruptedException 
    {        
        long timeout = 120000L;
        long start = System.currentTimeMillis();
        AbstractDeviceOperation.DeviceHeartbeatListener l = new AbstractDeviceOperation.DeviceHeartbeatListener(device);
        SshDeviceConnector.ConnectAttemptListener listener = context.new ConnectAttemptListener(l, 
                unnamed.a.a(""), timeout);
        boolean connected;
        try 
        {
            DeviceMessageProcessorImpl.pendingDevices.put(l.device, l.device);
            ServiceLocator.getEventLogService().addListener(l);
            connected = context.sshConnectionFactory.waitForConnect(l.device, timeout, 
                    2000, listener);
        } 
        finally 
        {
            DeviceMessageProcessorImpl.pendingDevices.remove(l.device);
            ServiceLocator.getEventLogService().removeListener(l);
        }
        if (connected)
        {
            context.reportEvent(EventLog.EventType.DEVICE_PROVISIONING_SUCCESS, message);
        }
        else
        {
            String msg = String.format(unnamed.a.a(""), (System.currentTimeMillis() - start)/1000);
            context.reportEvent(EventLog.EventType.DEVICE_PROVISIONING_FAILURE, msg);
        }
    }

    @Override
    public byte []readChannels(String countryCode, boolean outdoor, boolean ht40, boolean twoChains) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FirmwareVersion fv = FirmwareVersion.parse(device.getVersion());
        String command = buildChannelsCommand(countryCode, outdoor, ht40, twoChains
                , fv.getMajor() < 5);
        int status;
        if ((status = SshDeviceConnector.execCommand(sshConnection.getSession(), command, baos, baos, 0)) > 0)
        {
            throw new Exception(String.format(unnamed.a.a(""), 
                    command, status, new String(baos.toByteArray())));
        }
        return baos.toByteArray();
    }

    @Override
    public byte []readConfig() throws Exception
    {
        // Copies the live config to a temporary file named after the connection token, prints it
        // and deletes it, all in one command.
        String filename = unnamed.a.a("/tmp/mc-") + context.getOrCreateToken(sshConnection);
        String command = String.format(unnamed.a.a("cp /tmp/system.cfg %s; cat %s; rm -f %s"), 
                filename, filename, filename);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int status;
        if ((status = SshDeviceConnector.execCommand(sshConnection.getSession(), command, baos, baos, 0)) > 0)
        {
            throw new Exception(String.format(unnamed.a.a(""), 
                    command, status, new String(baos.toByteArray())));
        }
        return baos.toByteArray();
    }

    @Override
    public void rebootAsync() throws Exception
    {
        // Delegates to reboot, so it blocks for as long as reboot does, including the reconnect
        // wait.
        reboot();
    }
    
    @Override
    public ConfigContext getConfig() throws Exception
    {
        FirmwareVersion fv = FirmwareVersion.parse(device.getVersion());
        // Accepts major 3 with minor above 5, or major 5 with minor below 5. For example 3.6 and
        // 5.4 pass, while 3.5, any 4.x and 5.5 throw.
        boolean supported = fv.getMajor() == 3 && fv.getMinor() > 5;
        supported |= fv.getMajor() == 5 && fv.getMinor() < 5;
        if (!supported)
        {
            throw new RuntimeException(String.format(unnamed.a.a("Firmware %s is not supported by the configuration editor"), fv.getVersionNumber()));
        }
        String boardText = new String(readBoardFiles(EMPTY));
        boardText += unnamed.a.a("") + new String(readBoardFiles(VERSION_FILE_ARG));

        Properties board = parseProperties(boardText, fv.getMajor() < 5);
        board.setProperty(unnamed.a.a("legacy"), String.valueOf(fv.getMajor() < 5));
        ConfigContext ctx = new ConfigContext();
                           
        ctx.payload = readConfig();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Properties.store writes a leading comment line with a timestamp; the replaceAll below
        // strips every line that starts with #.
        board.store(baos, null);

        ctx.boardProperties = baos.toString();
        ctx.boardProperties = ctx.boardProperties.replaceAll(unnamed.a.a("(?m)^#.*\\r?\\n"), unnamed.a.a(""));
        
        String outdoor;
        // Legacy firmware reads the outdoor, ht40 and chain flags from the board feature keys;
        // newer firmware reads radio keys and uses a fixed chain value.
        if (fv.getMajor() < 5)
        {
            outdoor = board.getProperty(unnamed.a.a("feature_outdoor")); 
        }
        else
        {
            outdoor = board.getProperty(unnamed.a.a("radio_outdoor"));
        }
        
        String ht40;
        if (fv.getMajor() < 5)
        {
            ht40 = board.getProperty(unnamed.a.a("feature_ht40"));
        }
        else
        {
            ht40 = board.getProperty(unnamed.a.a("radio1_ht40"));
        }
        String chains;
        if (fv.getMajor() < 5)
        {
            chains = board.getProperty(unnamed.a.a("radio1_chains"));
        }
        else
        {
            chains = unnamed.a.a("1");
        }
        if (chains == null)
        {
            chains = board.getProperty(unnamed.a.a("radio1_chains"));
        }
        boolean isOutdoor = outdoor != null && outdoor.equals(unnamed.a.a("1")); 
        boolean isHt40 = ht40 != null && ht40.equals(unnamed.a.a("1"));
        boolean twoChains = chains != null && chains.equals(unnamed.a.a("2"));
        String countryCode = board.getProperty(unnamed.a.a("ccode"));
        
        // When the config payload has a line matching this pattern, its first capture group
        // overrides the board's country code; (?m) makes ^ match at the start of every line.
        Pattern p = Pattern.compile(unnamed.a.a("(?m)^radio\\.1\\.countrycode=(\\d+)"));
        Matcher m = p.matcher(new String(ctx.payload, "UTF-8"));
        if (m.find())
        {
            countryCode = m.group(1);
        }
        if (countryCode == null)
        {
            throw new IllegalArgumentException(unnamed.a.a(""));
        }
        
        ctx.channels = new String(readChannels(countryCode, isOutdoor, isHt40, twoChains));        
        // Looked up as a classpath resource relative to this class's package; a missing resource
        // throws instead of returning a context without a script.
        InputStream is = getClass().getResourceAsStream(unnamed.a.a("SshDeviceConfigurator.js"));
        if (is == null)
        {
            throw new RuntimeException(unnamed.a.a(""));
        }
        ctx.script = FileCopyUtils.copyToString(new InputStreamReader(is));
        return ctx;
    }

    @Override
    public void writeConfig(byte []config, BatchSynchronization s) throws Exception
    {
        String filename = unnamed.a.a("/tmp/mc-") + context.getOrCreateToken(sshConnection);
        context.updateProgress(0, unnamed.a.a("") + filename);
        // The new config is uploaded by SCP to a temporary file named after the connection token
        // before any command runs.
        SshDeviceConnector.scpUploadBytes(sshConnection.getSession(), config, filename, null);
        String command = String.format(unnamed.a.a("cp %s /tmp/system.cfg; rm -f %s"), filename, filename);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int waitTime = 5;
        if (s != null)
        {
            // Integer division adds one second for every two devices in the batch, so 5 devices
            // give 5 + 2 = 7 and 10 devices give 10.
            waitTime += s.getDeviceCount() / 2;
        }
        if (s != null)
        {
            // Reports how many devices in the batch are still not completed: getDeviceCount minus
            // getCompletedCount.
            String status = String.format(unnamed.a.a(""), 
                   (s.getDeviceCount() - s.getCompletedCount()));
            s.reportProgress(context, status);
        }

        // The device sleeps waitTime seconds, then copies the uploaded file into place, saves the
        // config and reboots, all in one command string.
        command = String.format(unnamed.a.a("sleep %d; cp %s /tmp/system.cfg; cfgmtd -w -p /etc/; reboot"), waitTime, filename);
        int status;
        if ((status = context.execOnConnection(sshConnection, command, baos, baos, 0)) > 0)
        {
            throw new Exception(String.format(unnamed.a.a(""), command, 
                    status, new String(baos.toByteArray())));
        }
        LOG.info(baos.toString());
        baos.close();
        sshConnection.close();
        // The local wait is waitTime seconds plus 2 s, for example 12000 ms when waitTime is 10,
        // before waiting for reconnection.
        Thread.sleep(waitTime * 1000 + 2000);        
        waitForProvisioning(unnamed.a.a(""));
    }
    

}
