/*
 * Keeps the system settings as JSON in a Settings row, checks an update site for a newer WAR, and
 * installs it by swapping the deployed ROOT.war and restarting the server. checkForUpdates reads
 * updates.json and stores the chosen channel in availableUpdate. startUpdate runs applyUpdate on a
 * background thread, and applyUpdate downloads the WAR, checks its hash, renames the files and
 * calls restartServer. loadInitData creates the instance key pair when its data is absent or
 * unreadable; it then creates a keystore, restarts connectors and reports an "install" check.
 * availableUpdate, updateDeferred, status, pendingActions and currentTask are plain fields shared
 * by request threads and the update thread.
 */
package com.alvavia.service.system;

import com.app.util.NetworkUtils;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.alvavia.mc.EventLog;
import com.alvavia.mc.Settings;
import com.alvavia.service.device.job.DeviceTask;
import com.alvavia.service.eventlog.EventLogService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.config.java.valuesource.PropertiesValueResolver;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileCopyUtils;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateIssuerName;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateSubjectName;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

import unnamed.Messages;

public class UpdateManager implements SystemSettingsProvider {

    @PersistenceContext
    private EntityManager entityManager;

    private final Logger logger = LoggerFactory.getLogger(UpdateManager.class);

    /**
     * Parsed on first use from the "version" property by getCurrentVersion and cached;
     * checkForUpdates assigns it before any channel is compared, so applyUpdate can rely on it
     * being set.
     */
    private Version currentVersion;
    /**
     * Created in the constructor over bootProperties; getSettings overlays it with the stored JSON
     * and setSettings overlays it with the caller's values.
     */
    protected SystemSettings systemState;
    /**
     * Set by checkForUpdates when a qualifying channel is found, refreshed when the same version
     * reappears, and cleared only after applyUpdate has swapped the WAR.
     */
    private UpdateInfo availableUpdate;
    /**
     * Set by deferUpdate; while true the same version is not announced again and
     * getPendingUpdateVersion returns null. It is reset whenever a new update is selected.
     */
    private boolean updateDeferred;
    protected Properties bootProperties;
    protected Properties properties;
    @Autowired(required = true)
    private EventLogService eventLogService;

    /**
     * Holds a random instanceId until getSettings replaces it with one derived from the public
     * key.
     */
    private SystemStatus status;
    /**
     * Numeric action ids from the last "report" condition; checkForUpdates sends their values on
     * the next check and then replaces the array.
     */
    private JSONArray pendingActions;
    /**
     * Non-null exactly while an update thread started by startUpdate is running; the task's own
     * status is derived from it.
     */
    private DeviceTask currentTask;
    /**
     * The updateSite value captured at construction, written back into properties whenever a check
     * fails.
     */
    private String defaultUpdateSite;

    @Override
    @Transactional
    public SystemSettings getSettings() {
        // Settings are refreshed from the database on every call, so a change saved by another
        // instance is picked up here.
        logger.info(Messages.get(""));

        // Load settings from database
        Settings settings = Settings.findByNameOpt(entityManager, Messages.get("systemSettings"));
        // Any parse or import failure is only logged; systemState then keeps whatever values it
        // already had.
        try {
            if (settings != null) {
                JSONObject json = new JSONObject(settings.getValue());
                Map<String, Object> map = new HashMap<String, Object>(json.length());
                for (Iterator<String> i = json.keys(); i.hasNext(); ) {
                    String next = i.next();
                    // JSON nulls become Java nulls, so importState never sees the library's null
                    // sentinel object.
                    map.put(next, json.isNull(next) ? null : json.get(next));
                }
                systemState.importState(map);
            }
        } catch (Throwable t) {
            logger.error(Messages.get(""), t);
        }

        // load ignores a null status string and leaves the previous lastCheck and version in
        // place.
        status.load(systemState.getSystemStatus());
        // calculate the instance ID
        try {
            // nameUUIDFromBytes gives the same UUID for the same public key bytes, so the id stays
            // stable across restarts. The call may generate keys and run first-install work; on
            // failure the earlier id is kept.
            status.instanceId = UUID.nameUUIDFromBytes(loadInitData().pubKey).toString();
        } catch (Exception e) {
            logger.warn(Messages.get(""), e);
        }

        return systemState;
    }

    private String getKeyDir() {
        // Resolves to the same directory as getConfigDir; the keystore and catalina.properties are
        // written there.
        return getDataDir() + Messages.get("/conf");
    }

    @Override
    public void deferUpdate() {
        // Has no effect on availableUpdate itself; it only changes what getPendingUpdateVersion
        // and the next checkForUpdates do with it.
        updateDeferred = true;
    }

    /**
     * Builds the restart script text from the caller's first line, a fixed body with one line
     * ending in the pid, and the caller's last line. The flush is required because PrintWriter
     * buffers; without it toString would return an incomplete script.
     */
    private String buildRestartScript(String pid, String firstLine, String lastLine) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pout = new PrintWriter(baos);
        pout.println(firstLine);
        pout.println(Messages.get(""));
        pout.println(Messages.get("") + pid);
        pout.println(Messages.get(""));
        pout.println(Messages.get(""));
        pout.println(Messages.get(""));
        pout.println(Messages.get(""));
        pout.println(Messages.get(""));
        pout.println(Messages.get(""));
        pout.println(Messages.get(""));
        pout.println(Messages.get(""));
        pout.println(Messages.get(""));
        pout.println(Messages.get(""));
        pout.println(Messages.get(""));
        pout.println(Messages.get(""));
        pout.println(Messages.get(""));
        pout.println(Messages.get(""));
        pout.println(Messages.get(""));
        pout.println(lastLine);
        pout.flush();
        return baos.toString();
    }

    /**
     * Throws IllegalArgumentException when the property is missing, and Version throws when it
     * can't be parsed. Only a successful parse is cached, so a failing call is retried next time.
     */
    private Version getCurrentVersion() {
        if (currentVersion == null) {
            String version = properties.getProperty("version");
            if (version == null) {
                throw new IllegalArgumentException(Messages.get(""));
            }
            currentVersion = new Version(version);
        }
        return currentVersion;
    }

    @Override
    public void restartServer() {

        // When a system property contains a configured marker, a separate path runs an external
        // command, checks its output and either runs a second command or logs, then returns
        // without writing any script.
        if (System.getProperty(Messages.get(""), "").toLowerCase().contains(Messages.get(""))) {
            try {
                Process p = Runtime.getRuntime().exec(Messages.get(""));
                String pid = new String(FileCopyUtils.copyToByteArray(p.getInputStream()));
                if (pid.contains(Messages.get(""))) {
                    String cmd = Messages.get("");
                    logger.error(Messages.get("") + cmd);
                    p = Runtime.getRuntime().exec(cmd);
                    String err = new String(FileCopyUtils.copyToByteArray(p.getInputStream()));
                    logger.error(Messages.get("") + err);
                } else {
                    logger.warn(Messages.get("") + pid);
                    logger.error(Messages.get(""));
                }
            } catch (IOException e) {
                logger.error(Messages.get(""), e);
            }
            return;
        }

        // 1. Get pid
        String pid = ManagementFactory.getRuntimeMXBean().getName().split(Messages.get(""))[0];
        String ps = null;
        try {
            // The command's output is read to the end before waitFor, so the child can't block on
            // a full output pipe while this thread waits.
            Process p = Runtime.getRuntime().exec(String.format(Messages.get(""), pid));
            ps = new String(FileCopyUtils.copyToByteArray(p.getInputStream()));
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                // Ignore
            }
            // Empty output or a non-zero exit is logged as an error, but the restart still goes on
            // with whatever was captured.
            if (ps.trim().length() == 0 || p.exitValue() != 0) {
                logger.error(String.format(Messages.get(""), pid, p.exitValue(), ps));
            }
            logger.warn(String.format(Messages.get(""), pid, ps));
        } catch (IOException e) {
            // Try environment variable instead
        }
        // ps is null only when exec threw IOException; the environment variable then takes its
        // place for the marker test.
        String environment = ps == null ? System.getenv(Messages.get("")) : ps;
        File workDir = null;
        String scriptText;
        // When the marker is present, the script is framed by lines that reference a fixed path.
        // If that path is not an existing regular file, the script is rebuilt with an empty first
        // line and the captured output as its last line.
        if (environment != null && environment.contains(Messages.get(""))) {
            File f = new File(Messages.get(""));
            scriptText = buildRestartScript(pid, f + Messages.get(""), f + Messages.get(""));
            if (!f.isFile() || !f.exists()) {
                scriptText = buildRestartScript(pid, "", ps);
            }
        } else {
            // workDir becomes the working directory of the launched shell; it stays null in the
            // other branch, so exec inherits this process's directory.
            workDir = new File(getDataDir() + Messages.get(""));
            File s2 = new File(workDir, Messages.get(""));
            scriptText = buildRestartScript(pid, s2.getAbsolutePath() + Messages.get(""), s2.getAbsolutePath() + Messages.get(""));
        }
        File script = createTempFile(Messages.get(""), Messages.get(""));

        try {
            // FileCopyUtils.copy closes the stream. The text is encoded with the platform charset,
            // and on failure the restart is abandoned after logging.
            FileCopyUtils.copy(scriptText.getBytes(), new FileOutputStream(script));
        } catch (IOException e) {
            logger.error(Messages.get(""));
            return;
        }
        logger.warn(String.format(Messages.get(""), script, scriptText));

        File log = createTempFile(Messages.get(""), Messages.get(""));
        String defaultCommand = Messages.get("") + script.getAbsolutePath() + Messages.get("") + log.getAbsolutePath() + Messages.get("");
        // A system property, when set, replaces the whole generated command line, script and log
        // paths included.
        defaultCommand = System.getProperty(Messages.get(""), defaultCommand);
        // The command line is passed as one argument, so the shell parses redirections and quoting
        // itself.
        String[] command = { Messages.get(""), Messages.get(""), defaultCommand };
        logger.warn(Messages.get("") + Arrays.toString(command));

        try {
            // exec returns without waiting for the child, so the log read next holds only what was
            // written by that moment; an empty log is not reported.
            Runtime.getRuntime().exec(command, null, workDir);
            String restartLog = new String(FileCopyUtils.copyToByteArray(log));
            if (restartLog.length() > 0) {
                logger.warn(Messages.get("") + restartLog);
            }
        } catch (Exception e) {
            logger.error(Messages.get("") + Arrays.toString(command), e);
        }
    }

    @Override
    public String getDataDirectory() {
        return getDataDir();
    }

    /**
     * catalina.base wins over catalina.home. When neither is set, all system properties are
     * printed to stdout before the IllegalStateException, and every path helper here fails the
     * same way.
     */
    protected String getDataDir() {

        final String CATALINA_BASE = Messages.get("catalina.base");
        final String CATALINA_HOME = Messages.get("catalina.home");

        String result = System.getProperty(CATALINA_BASE);
        if (result == null) {
            result = System.getProperty(CATALINA_HOME);
        }
        if (result == null) {
            System.getProperties().list(System.out);
            throw new IllegalStateException(String.format(Messages.get(""), Arrays.asList(CATALINA_BASE, CATALINA_HOME)));
        }
        return result;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    private File getDeployedWar() {
        // Update checks and applyUpdate both run only when this path exists as a regular file.
        return new File(getDataDir() + Messages.get("/webapps/ROOT.war"));
    }

    /**
     * Parsed from one entry of the "channels" array. version and url are required, while
     * minVersion and hash may be absent and are then null. Any failure becomes
     * IllegalArgumentException, which ends the whole check in checkForUpdates.
     */
    private static class UpdateInfo {

        String url;
        UpdateManager.Version version;
        UpdateManager.Version minVersion;
        String hash;

        UpdateInfo(JSONObject object) {
            String minVersion = object.optString(Messages.get("minVersion"), null);
            if (minVersion != null) {
                this.minVersion = new UpdateManager.Version(minVersion);
            }
            try {
                this.version = new UpdateManager.Version(object.getString(Messages.get("version")));
            } catch (Exception ex) {
                throw new IllegalArgumentException(Messages.get(""), ex);
            }
            try {
                this.url = object.getString(Messages.get("url"));
                this.hash = object.optString(Messages.get("hash"), null);
            } catch (Exception ex) {
                throw new IllegalArgumentException(String.format(Messages.get(""), Messages.get("")));
            }
        }

    }

    @Override
    public SystemSettings getDefaultSettings() {
        // The current state is exported and imported into a new SystemSettings whose resolver
        // reads bootProperties, so values missing from the map resolve from the boot
        // configuration.
        Map<String, Object> m = new HashMap<String, Object>();
        systemState.exportState(m);
        SystemSettings defaultSystemSettings = new SystemSettings(new PropertiesValueResolver(bootProperties));
        defaultSystemSettings.importState(m);
        return defaultSystemSettings;
    }

    /**
     * Order and equality use only major, minor and patch; text keeps the raw string and suffix the
     * trailing rest. For example, "2.3.1-beta" gives 2, 3, 1 and "-beta", and "2.3" gives 2, 3, 0
     * and "".
     */
    public static class Version implements Comparable<Version> {

        public final int major;
        public final int minor;
        public final int patch;
        public final String text;
        public final String suffix;

        public Version(String versionString) {
            this.text = versionString;
            // find, not matches, is used, so leading text is skipped: "v1.4" parses as 1.4.0 with
            // an empty suffix. Digit groups longer than int range make parseInt throw
            // NumberFormatException.
            Matcher m = Pattern.compile(Messages.get("(\\d+)\\.(\\d+)(\\.(\\d+))?(.*)")).matcher(versionString);
            if (!m.find()) {
                throw new IllegalArgumentException(Messages.get("") + versionString);
            }
            this.major = Integer.parseInt(m.group(1));
            this.minor = Integer.parseInt(m.group(2));
            if (m.group(3) != null) {
                this.patch = Integer.parseInt(m.group(4));
            } else {
                this.patch = 0;
            }
            String suffix = m.group(5);
            this.suffix = (suffix == null) ? "" : suffix;
        }

        @Override
        public int compareTo(Version version) {
            int c;
            // Each field is compared only when the previous ones are equal, and signum limits the
            // result to -1, 0 or 1.
            c = this.major - version.major;
            c = (c == 0) ? this.minor - version.minor : c;
            c = (c == 0) ? this.patch - version.patch : c;
            return Integer.signum(c);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Version)) {
                return false;
            }
            // Consistent with compareTo, so "1.2", "1.2.0" and "1.2.0-rc" are all equal.
            return this.compareTo((Version) obj) == 0;
        }

    }

    public UpdateManager(Properties properties, Properties bootProperties) {
        // installDate inside SystemStatus is set at this moment, and daysSinceInstall and the
        // report values measure from it.
        this.status = new SystemStatus(UUID.randomUUID().toString());
        this.availableUpdate = null;
        this.currentVersion = null;
        this.updateDeferred = false;
        this.currentTask = null;
        this.pendingActions = new JSONArray();
        this.properties = properties;
        this.defaultUpdateSite = properties.getProperty("updateSite");
        this.bootProperties = bootProperties;
        // systemState is built here over bootProperties, before any stored settings have been
        // loaded.
        systemState = new ConfigEvents(new PropertiesValueResolver(bootProperties));
    }

    @Override
    public DeviceTask startUpdate() {
        // A second call while an update runs returns the running task instead of starting another
        // one.
        if (currentTask != null) {
            return currentTask;
        }
        if (availableUpdate == null) {
            throw new IllegalStateException(Messages.get(""));
        }
        // One-shot task: it logs the start, applies the update and clears currentTask in finally,
        // so a failed update can be started again. A failure is logged and recorded, not rethrown.
        DeviceTask task = new DeviceTask() {

            @Override
            public void run() {
                try {
                    eventLogService.recordEvent(EventLog.EventType.SYSTEM_UPDATE,
                            Messages.get("") + availableUpdate.version.text, null);
                } catch (Exception e) {
                    logger.error(Messages.get(""), e);
                }
                try {
                    applyUpdate();
                } catch (Exception e) {
                    logger.error(Messages.get(""), e);
                    eventLogService.recordEventWithException(EventLog.EventType.SYSTEM_UPDATE,
                            Messages.get("") + e.getMessage(), e, null);
                } finally {
                    currentTask = null;
                }
            }

            @Override
            public TaskStatus getStatus() {
                // Status comes from the shared field, so after the run ends the task reports
                // COMPLETED whether it succeeded or failed.
                return currentTask == null ? TaskStatus.COMPLETED : TaskStatus.IN_PROGRESS;
            }

            @Override
            public ConcurrencyMode getConcurrencyMode() {
                return ConcurrencyMode.UNBOUNDED;
            }
        };

        // The field is set before the thread starts, so getStatus reports IN_PROGRESS from the
        // start and repeated calls see the running task.
        currentTask = task;
        new Thread(task).start();
        return task;
    }

    /**
     * config is the check reason; its first "major.minor" pair, if any, feeds the major and minor
     * tests, otherwise both stay -1. Each criterion present in the object is counted and ANDed in.
     * The result is true only if at least one criterion was present and all of them passed.
     */
    private boolean matchesCondition(JSONObject jsonObject, String config) {
        boolean result;
        int maj = -1;
        int min = -1;
        Matcher m;
        if ((m = Pattern.compile(Messages.get("(\\d+)\\.(\\d+)")).matcher(config)).find()) {
            maj = Integer.parseInt(m.group(1));
            min = Integer.parseInt(m.group(2));
        }

        result = true;
        int pass = 0;

        JSONObject next;
        String instanceId;
        if ((instanceId = jsonObject.optString(Messages.get("instanceId"), null)) != null) {
            pass++;
            // instanceId is always set, since the constructor assigns it and getSettings only
            // replaces it with a UUID string.
            result &= status.instanceId.equals(instanceId);
        }

        // Range on the major number
        if ((next = jsonObject.optJSONObject(Messages.get("major"))) != null) {
            pass++;
            boolean passed = false;
            // A missing bound defaults just outside the parsed value, so both bounds must be
            // given. With reason "3.4", {"min":2,"max":5} passes, while {"min":2} gets max 2 and
            // fails. A reason with no number fails this test.
            if (maj > 0) {
                int min1 = next.optInt("min", maj + 1);
                int max = next.optInt("max", maj - 1);
                if (min1 <= maj && max >= maj) {
                    passed = true;
                }
            }
            result &= passed;
        }

        // Range on the minor number
        if ((next = jsonObject.optJSONObject(Messages.get("minor"))) != null) {
            pass++;
            boolean passed = false;
            // Unlike the major test, 0 is accepted here, so reason "2.0" can match
            // {"min":0,"max":0}.
            if (min >= 0) {
                int min1 = next.optInt("min", min + 1);
                int max = next.optInt("max", min - 1);
                if (min1 <= min && max >= min) {
                    passed = true;
                }
            }
            result &= passed;
        }

        // Range on the current version (exclusive bounds)
        if ((next = jsonObject.optJSONObject(Messages.get("version"))) != null) {
            pass++;
            // Both bounds are exclusive: with min "2.5" the current 2.5 fails and 2.5.1 passes.
            // The defaults 0.0 and 9999.0 leave the range open.
            Version current = getCurrentVersion();
            Version vmin = new Version(next.optString("min", Messages.get("0.0")));
            Version vmax = new Version(next.optString("max", Messages.get("9999.0")));
            result &= current.compareTo(vmin) > 0;
            result &= current.compareTo(vmax) < 0;
        }

        // Range on days since the last check
        if ((next = jsonObject.optJSONObject(Messages.get("daysSinceCheck"))) != null) {
            pass++;
            boolean passed = false;
            // The test fails while no check time has been recorded. Days are whole days rounded
            // down, so 47 hours counts as 1, and min defaults to 30.
            if (status.lastCheck > 0) {
                long sinceLastCheck = (System.currentTimeMillis() - status.lastCheck) / 86400000;
                int vmin = next.optInt("min", 30);
                int vmax = next.optInt("max", Integer.MAX_VALUE);
                if (vmin <= sinceLastCheck && vmax >= sinceLastCheck) {
                    passed = true;
                }
            }
            result &= passed;
        }

        // Range on days since install
        if ((next = jsonObject.optJSONObject(Messages.get("daysSinceInstall"))) != null) {
            pass++;
            boolean passed = false;
            // installDate is the construction time of the status object, and load never changes
            // it.
            long sinceInstall = (System.currentTimeMillis() - status.installDate.getTime()) / 86400000;
            int vmin = next.optInt("min", 0);
            int vmax = next.optInt("max", Integer.MAX_VALUE);
            if (vmin <= sinceInstall && vmax >= sinceInstall) {
                passed = true;
            }
            result &= passed;
        }

        // An object with no recognised criterion gives false, so an empty condition never fires.
        return result &= pass > 0;
    }

    @Override
    public InitData loadInitData() throws Exception {
        File initFile;
        // A file that exists but can't be read falls through and is recreated with new keys.
        if ((initFile = new File(getConfigDir() + Messages.get("/initdata.bin"))).exists()) {
            try {
                return InitData.read(FileCopyUtils.copyToByteArray(initFile));
            } catch (Exception ex) {
                // assume broken file, recreate again
            }
        }

        InitData initData = new InitData();
        JSch jsch = new JSch();
        // A new DSA key pair is created with JSch; the public key is written in its public-key
        // format with a comment, and its fingerprint is kept with both keys.
        KeyPair kpair = KeyPair.genKeyPair(jsch, KeyPair.DSA);

        ByteArrayOutputStream prvKey = new ByteArrayOutputStream();
        kpair.writePrivateKey(prvKey);
        ByteArrayOutputStream pubKey = new ByteArrayOutputStream();
        kpair.writePublicKey(pubKey, Messages.get(""));

        initData.prvKey = prvKey.toByteArray();
        initData.pubKey = pubKey.toByteArray();
        initData.keyFP = kpair.getFingerPrint();

        // dispose clears the key material held by JSch once the bytes have been copied out.
        kpair.dispose();

        try {
            InitData.write(initData, new FileOutputStream(initFile));
            logger.info(Messages.get(""));
        } catch (Exception ex) {
            // A write failure stops here, before the certificate, connector restart and install
            // report are done.
            throw new RuntimeException(Messages.get("") + initFile, ex);
        }

        // The remaining steps run only after a fresh key pair; their failures are logged so the
        // new key data is still returned.
        createCertificate();

        try {
            restartServices();
        } catch (Exception e) {
            logger.error(Messages.get(""), e);
        }

        try {
            checkForUpdates(Messages.get("install"));
        } catch (Exception e) {
            logger.error(Messages.get(""), e);
        }

        // The result is read back from disk, so callers get the same form that later calls will
        // load.
        return InitData.read(FileCopyUtils.copyToByteArray(initFile));
    }

    @Override
    public void checkForUpdates(String reason) {

        // Purge old logs
        try {
            // Purging runs first because it also updates status.lastCheck and stores the status
            // into systemState before the report values are computed.
            purgeOldLogs();
        } catch (Throwable e) {
            logger.error(Messages.get(""), e);
        }

        File war;
        // With no deployed ROOT.war nothing is checked, because applyUpdate could not swap the WAR
        // anyway.
        if (!(war = getDeployedWar()).exists() || !war.isFile()) {
            logger.info(Messages.get(""));
            return;
        }

        currentVersion = getCurrentVersion();
        try {
            Resource updateResource = getUpdateResource();
            if (updateResource == null) {
                return;
            }
            Resource updateInfo = updateResource.createRelative(Messages.get("updates.json"));
            byte[] bytes;
            // Only plain "http" URLs get the custom User-Agent and report; any other protocol,
            // https included, is read as a bare resource.
            if (Messages.get("http").equals(updateInfo.getURL().getProtocol())) {
                // The report is the reason followed by "&id=value" pairs. For reason "install" and
                // actions [0,2] it reads "install&0=<instanceId>&2=<seconds since last check>".
                // Ids other than 0, 1 and 2 are skipped, and any error while building it keeps the
                // part built so far.
                StringBuilder query = new StringBuilder(reason);
                try {
                    if (pendingActions != null && pendingActions.length() > 0) {
                        for (int i = 0; i < pendingActions.length(); i++) {
                            int actionId = pendingActions.getInt(i);
                            Object val = null;
                            if (actionId == 0) {
                                val = status.instanceId;
                            } else if (actionId == 1) {
                                val = (System.currentTimeMillis() - status.installDate.getTime()) / 1000;
                            } else if (actionId == 2) {
                                val = (System.currentTimeMillis() - status.lastCheck) / 1000;
                            }
                            if (val != null) {
                                query.append(Messages.get("&"));
                                query.append(actionId);
                                query.append(Messages.get("="));
                                query.append(val);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Ignore
                }
                URLConnection urlConnection = updateInfo.getURL().openConnection();
                urlConnection.setUseCaches(false);
                // The report travels in the last slot of the User-Agent header, after version, OS
                // name, architecture, Java version and default locale.
                String ua = String.format(Messages.get("MC/%s (%s; %s; Java %s; %s) %s"),
                        currentVersion.text, System.getProperty(Messages.get("os.name"), Messages.get("")), System
                                .getProperty(Messages.get("os.arch"), Messages.get("")), System.getProperty(
                                Messages.get("java.version"), Messages.get("")), Locale.getDefault(), query);
                urlConnection.setRequestProperty(Messages.get("User-Agent"), ua);
                // Read response
                bytes = FileCopyUtils.copyToByteArray(urlConnection.getInputStream());
            } else {
                bytes = FileCopyUtils.copyToByteArray(updateInfo.getInputStream());
            }
            JSONObject updates = new JSONObject(new String(bytes, Charset.forName("UTF-8")));
            JSONArray channels = updates.getJSONArray(Messages.get("channels"));

            // Channels are read from last to first, so the last listed qualifying channel wins.
            // For current 1.2.0 with channels [1.3.0, 1.2.1], 1.2.1 is chosen.
            for (int i = channels.length() - 1; i >= 0; --i) {
                UpdateInfo ui = new UpdateInfo(channels.getJSONObject(i));
                // Channels that require a newer installed version than the current one are
                // skipped.
                if (ui.minVersion != null && currentVersion.compareTo(ui.minVersion) < 0) {
                    continue;
                }
                int cmp = ui.version.compareTo(currentVersion);
                // A channel qualifies if it is newer, or has equal numbers and a different suffix.
                // It is still skipped when it is the deferred update already known, which leaves
                // the deferral in effect.
                if (((cmp > 0) || ((cmp == 0) && (ui.version.suffix.compareTo(currentVersion.suffix) != 0)))
                        && (availableUpdate == null || !ui.version.equals(availableUpdate.version) || !updateDeferred)) {
                    this.availableUpdate = ui;
                    this.updateDeferred = false;
                    eventLogService.recordEvent(EventLog.EventType.SYSTEM_UPDATE, Messages.get("") + this.availableUpdate.version.text,
                            null);
                    // Returning here skips the condition handling below, and pendingActions keeps
                    // its old value for the next check.
                    return;
                } else if (availableUpdate != null && availableUpdate.version.equals(ui.version)) {
                    // Just update download link
                    this.availableUpdate = ui;
                }
            }

            // The report actions are used once: they are cleared and set again only when a
            // "report" condition is present.
            pendingActions = new JSONArray();
            // Check if there's anything to do
            JSONObject conds;
            if ((conds = updates.optJSONObject(Messages.get("conditions"))) != null) {
                JSONObject next;
                // reinstall and autoUpdate exclude each other: when a reinstall block is present,
                // autoUpdate is never looked at, even if the reinstall condition doesn't match.
                if ((next = conds.optJSONObject(Messages.get("reinstall"))) != null) {
                    if (matchesCondition(next, reason)) {
                        File f = getDeployedWar();
                        // Deleting the deployed WAR also makes later checks and applyUpdate skip
                        // until a WAR is present again.
                        f.delete();
                    }
                } else if ((next = conds.optJSONObject(Messages.get("autoUpdate"))) != null) {
                    // availableUpdate may have been set by an earlier check; startUpdate returns
                    // the running task if one exists.
                    if (availableUpdate != null) {
                        if (matchesCondition(next, reason)) {
                            startUpdate();
                        }
                    }
                }
                if ((next = conds.optJSONObject(Messages.get("report"))) != null) {
                    // getJSONArray throws when "actions" is missing, which sends control to the
                    // catch below.
                    pendingActions = next.getJSONArray(Messages.get("actions"));
                }
            }

        } catch (Exception e) {
            logger.error(Messages.get(""), e);
            // Restores the update site captured at construction, so an overridden site is reverted
            // after any failed check.
            properties.setProperty("updateSite", defaultUpdateSite);
        }
    }

    /**
     * Inner class so it can use the manager's logger. Only lastCheck and version round-trip
     * through JSON; instanceId and installDate are neither loaded nor saved.
     */
    private class SystemStatus {

        Date installDate = new Date();
        String instanceId;
        long lastCheck;
        String version;

        private void load(String data) {
            if (data != null) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // A missing key gives 0 for lastCheck and an empty string for version.
                    this.lastCheck = jsonObject.optLong(Messages.get("lastCheck"));
                    this.version = jsonObject.optString(Messages.get("version"));

                } catch (Exception e) {
                    logger.warn(Messages.get(""), e);
                }
            }
        }

        SystemStatus(String instanceId) {
            this.instanceId = instanceId;
        }

        private String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(Messages.get("lastCheck"), lastCheck);
                jsonObject.put(Messages.get("version"), version);
            } catch (Exception e) {
                // Should not occur
            }
            return jsonObject.toString();
        }

    }

    private void purgeOldLogs() {

        final int LOG_LIFETIME_MIN = 7;
        final int LOG_LIFETIME_MAX = 31;

        // The configured lifetime is clamped to 7..31 days: 3 becomes 7, 90 becomes 31 and 14
        // stays 14.
        int days = systemState.getLogPurgeAfterDays();
        days = Math.max(days, LOG_LIFETIME_MIN);
        days = Math.min(days, LOG_LIFETIME_MAX);

        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -1 * days);
        logger.info(Messages.get("") + c.getTime());

        boolean hasValidLog = false;

        // Delete old log records
        File[] logs = getTempDir().listFiles();
        if (logs != null) {
            for (File l : logs) {
                if (l.lastModified() < c.getTimeInMillis()) {
                    l.delete();
                } else if (l.getName().startsWith(Messages.get(""))
                        && l.lastModified() > System.currentTimeMillis() - 86400000 // modified within the last day
                        && l.length() == 0) {
                    hasValidLog = true;
                }
            }
        }

        // When no empty, recently modified file with the log prefix exists, the current time
        // becomes lastCheck, which resets daysSinceCheck and the action 2 report value.
        if (!hasValidLog) {
            status.lastCheck = System.currentTimeMillis();
        }
        systemState.setSystemStatus(status.toJson());
    }

    private void createCertificate() {
        logger.warn(Messages.get(""));
        try {
            logger.warn(Messages.get(""));

            // Builds a self-signed RSA 2048 certificate, with subject equal to issuer and signed
            // with SHA256withRSA, for the HTTPS connector keystore.
            KeyPairGenerator kgen = KeyPairGenerator.getInstance(Messages.get("RSA"));
            kgen.initialize(2048);
            java.security.KeyPair pair = kgen.genKeyPair();
            PrivateKey prvKey = pair.getPrivate();
            PublicKey pubKey = pair.getPublic();

            X500Name owner = new X500Name(Messages.get(""), "",
                    Messages.get(""), Messages.get(""), Messages.get(""), Messages.get(""));

            Date now = new Date();

            // Long arithmetic is required: 10 × 365 days in milliseconds is 315,360,000,000,
            // beyond int range. Leap days are not counted.
            CertificateValidity interval = new CertificateValidity(now, new Date(now.getTime() + 10L * 365L * 24L * 60L * 60L * 1000L));

            // Add all mandatory attributes
            String algorithmName;
            Signature signature = Signature.getInstance(algorithmName = Messages.get("SHA256withRSA"));
            signature.initSign(prvKey);

            X509CertInfo info = new X509CertInfo();
            info.set("version", new CertificateVersion(CertificateVersion.V3));
            // The serial number is the creation time in whole seconds, cast to int.
            info.set(Messages.get("serialNumber"), new CertificateSerialNumber((int) (now.getTime() / 1000)));
            AlgorithmId algorithmID = AlgorithmId.get(algorithmName);
            info.set(Messages.get("algorithmID"), new CertificateAlgorithmId(algorithmID));
            info.set(Messages.get("subject"), owner);
            info.set(Messages.get("key"), new CertificateX509Key(pubKey));
            info.set(Messages.get("validity"), interval);
            info.set(Messages.get("issuer"), owner);

            X509CertImpl cert = new X509CertImpl(info);
            cert.sign(prvKey, algorithmName);

            char[] pass = Messages.get("changeit").toCharArray();

            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);

            X509Certificate[] chain = new X509Certificate[1];
            chain[0] = cert;

            // The same password protects the key entry and the store, and the single-element chain
            // holds only the self-signed certificate.
            ks.setKeyEntry(Messages.get("tomcat"), prvKey, pass, chain);

            File output = new File(getKeyDir(), Messages.get(".keystore"));
            ks.store(new FileOutputStream(output), pass);
            logger.warn(Messages.get("") + output + Messages.get(""));
        } catch (Exception e) {
            // Failures are logged and not thrown, so loadInitData goes on to restart services
            // without a new keystore.
            logger.error(Messages.get(""), e);
        }

    }

    @Override
    public String getAvailableUpdateVersion() {
        return availableUpdate != null ? availableUpdate.version.text : null;
    }

    private void writeUpdateProperties(Properties properties) throws IOException {
        // The properties go through a temporary file given to ConfigFileFilter as its map file;
        // the filter writes conf/catalina.properties relative to the conf directory, and the
        // temporary file is deleted after processing.
        File tmp = File.createTempFile(Messages.get("") + this.availableUpdate.version.text, "");
        FileOutputStream os = new FileOutputStream(tmp);
        properties.store(os, null);
        os.close();
        File out = new File(getKeyDir() + Messages.get("/catalina.properties"));
        logger.warn(Messages.get("") + out);
        ConfigFileFilter ff = new ConfigFileFilter();
        ff.setOutputFile(out);
        ff.setMapFile(tmp);
        ff.setBaseDir(new File(getKeyDir()));
        ff.process();
        tmp.delete();
    }

    @Override
    public String getPendingUpdateVersion() {
        // A deferred update is hidden here but still returned by getAvailableUpdateVersion.
        return updateDeferred ? null : getAvailableUpdateVersion();
    }

    private File getTempDir() {
        return new File(getDataDir(), Messages.get("temp"));
    }

    @Override
    public String getConfigDir() {
        return getDataDir() + Messages.get("/conf");
    }

    @Override
    @Transactional
    public void setSettings(SystemSettings data) {
        Map<String, Object> m = new HashMap<String, Object>();
        data.exportState(m);
        systemState.importState(m);
        // The same exported map is both imported into systemState and saved as JSON, so the stored
        // row and the in-memory state match.
        String json = new JSONObject(m).toString();

        Settings s = Settings.findByNameOpt(entityManager, Messages.get("systemSettings"));
        // Upsert by name: the first save persists a new row, and later saves change the managed
        // entity, which is written when the transaction commits.
        if (s == null) {
            s = new Settings(Messages.get("systemSettings"), json);
            entityManager.persist(s);
        } else {
            s.setValue(json);
        }
    }

    private Resource getUpdateResource() {
        final String RESOURCE_PATH = "updateSite";
        String updateUrl = properties.getProperty(RESOURCE_PATH);
        // DefaultResourceLoader accepts URLs and "classpath:" locations. A missing updateSite
        // disables update checks and makes applyUpdate fail.
        return updateUrl == null ? null : new DefaultResourceLoader().getResource(updateUrl);
    }

    private File createTempFile(String prefix, String suffix) {
        try {
            // The timestamp makes clashes unlikely; if the name already exists, the system temp
            // directory is used instead. A missing temp directory makes createNewFile throw, which
            // ends up as a RuntimeException.
            File f = new File(getTempDir(), prefix + System.currentTimeMillis() + suffix);
            if (f.createNewFile()) {
                return f;
            }
            return File.createTempFile(prefix, suffix);
        } catch (IOException e) {
            throw new RuntimeException(Messages.get(""), e);
        }
    }

    /**
     * Two object-name patterns built around the HTTPS port locate the connector MBeans. The first
     * server holding a match is used, and operations are invoked in a fixed order with a
     * one-second pause before the HTTPS connector is looked up. With no match, server stays null
     * and the call throws; loadInitData logs that.
     */
    private void restartServices() throws Exception {
        int port = systemState.getHttpsPort();
        ObjectName mbeanHttps = new ObjectName(Messages.get("") + port + Messages.get(""));
        ObjectName mbean = new ObjectName(Messages.get("") + port + Messages.get(""));
        MBeanServer server = null;
        ObjectName on = null;
        for (Iterator<MBeanServer> iterator = MBeanServerFactory.findMBeanServer(null).iterator(); iterator.hasNext();) {
            MBeanServer next = iterator.next();
            if (next.queryNames(mbean, null).size() > 0) {
                server = next;
                on = (ObjectName) next.queryNames(mbean, null).toArray()[0];
                break;
            }
        }
        server.invoke(on, Messages.get(""), null, null);
        server.invoke(on, Messages.get(""), null, null);
        Thread.sleep(1000);
        ObjectName onHttps = (ObjectName) server.queryNames(mbeanHttps, null).toArray()[0];
        server.invoke(onHttps, Messages.get(""), null, null);
        server.invoke(on, Messages.get(""), null, null);
        server.invoke(on, Messages.get(""), null, null);

    }

    private void applyUpdate() {

        // Unless the running JVM already has this class-loader flag set to "false", the value is
        // written to catalina.properties first. This step runs before the availableUpdate check,
        // so it happens even when there is nothing to install.
        String key = Messages.get("org.apache.catalina.loader.WebappClassLoader.ENABLE_CLEAR_REFERENCES");
        if (!String.valueOf(false).equals(System.getProperty(key))) {
            Properties updateProperties = new Properties();
            updateProperties.put(key, String.valueOf(false));
            try {
                writeUpdateProperties(updateProperties);
            } catch (IOException e) {
                String msg = String.format(Messages.get(""));
                throw new RuntimeException(msg, e);
            }
        }

        if (availableUpdate == null) {
            return;
        }

        Resource baseResource = getUpdateResource();
        if (baseResource == null) {
            throw new RuntimeException(Messages.get(""));
        }
        // A hash is required, so every download below is verified against it.
        if (availableUpdate.hash == null) {
            throw new RuntimeException(Messages.get(""));
        }

        Resource upgradeFile = null;
        try {
            String url = this.availableUpdate.url;
            URI uri = new URI(url);
            // An absolute URL is loaded directly; a relative one such as "files/app.war" is
            // resolved against the update site resource.
            if (uri.isAbsolute()) {
                upgradeFile = new DefaultResourceLoader().getResource(url);
            } else {
                upgradeFile = baseResource.createRelative(url);
            }
        } catch (Exception e) {
            String msg = String.format(Messages.get(""), baseResource, this.availableUpdate);
            throw new RuntimeException(msg, e);
        }

        File webappDir;
        File war;
        if ((war = getDeployedWar()).exists() && war.isFile()) {
            // The download goes to a timestamped sibling of ROOT.war, so the deployed WAR is
            // untouched until the hash has been checked. A file left after a failure is not
            // removed.
            File tempFile = new File(war.getAbsoluteFile() + Messages.get(".download") + System.currentTimeMillis());
            try {
                InputStream is = upgradeFile.getInputStream();
                MessageDigest md = null;
                if (availableUpdate.hash != null) {
                    md = MessageDigest.getInstance(Messages.get("SHA-256"));
                    is = new DigestInputStream(is, md);
                }

                FileCopyUtils.copy(is, new FileOutputStream(tempFile));

                if (md != null) {
                    // The hex digest must equal the channel's hash string exactly, letter case
                    // included.
                    String hash = NetworkUtils.toHexString(md.digest());
                    if (!hash.equals(availableUpdate.hash)) {
                        throw new RuntimeException(Messages.get("") + tempFile);
                    }
                }

            } catch (Exception e) {
                String msg = String.format(Messages.get(""), upgradeFile.getDescription(),
                        tempFile);
                throw new RuntimeException(msg, e);
            }

            // Any backup for the same version is removed first, because renameTo may fail when the
            // target exists.
            File oldFile = new File(war.getAbsolutePath() + Messages.get(".") + currentVersion.text);
            oldFile.delete();

            war.renameTo(oldFile);

            if (war.exists()) {
                String msg = String.format(Messages.get(""),
                        war, oldFile);
                throw new RuntimeException(msg);
            }

            // The exploded directory is the WAR path without ".war". It is polled every 2 seconds
            // and the update gives up after 60 seconds, leaving the old WAR renamed and the
            // download in place.
            webappDir = new File(war.getAbsolutePath().replace(Messages.get(".war"), ""));

            long t = System.currentTimeMillis();
            while (webappDir.exists()) {
                logger.warn(String.format(Messages.get(""), webappDir));
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                    // Ignore
                }
                if (System.currentTimeMillis() - t > 60000) {
                    String msg = String.format(Messages.get(""),
                            webappDir, tempFile, war);
                    logger.error(msg);
                    throw new RuntimeException(msg);
                }
            }

            // The verified download becomes ROOT.war only after the old exploded directory is
            // gone. The rename is checked by testing that the temporary file no longer exists.
            tempFile.renameTo(war);

            if (tempFile.exists()) {
                String msg = String.format(Messages.get(""),
                        tempFile, war);
                throw new RuntimeException(msg);
            }

            // restartServer only launches the restart script, so control comes back and
            // availableUpdate is cleared afterwards; a throw before this point keeps the update
            // available for another attempt.
            restartServer();
            // Reset the pending update
            this.availableUpdate = null;
        } else {
            String msg = String.format(Messages.get(""),
                    war);
            throw new RuntimeException(msg);
        }
    }

}
