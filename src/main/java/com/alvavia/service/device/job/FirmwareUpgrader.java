/*
 * Upgrades the firmware on one device through its HTTP interface, then checks that the device can
 * be reached over SSH. doOperation gets a client from createHttpClient, which probes the device
 * URL and follows one permanent redirect to an https address. Devices older than 3.3 are first
 * rebooted by requestReboot; then uploadFirmware posts the image, triggers flashing and polls
 * until the device stops reporting its old version. If no firmware info was given, only the SSH
 * check runs, and a failed SSH connect falls back to enableSsh over HTTP. The stage and totalSteps
 * counters are raised along the way and reported as progress.
 */
package com.alvavia.service.device.job;

import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.service.device.FirmwareVersion;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.persistence.EntityManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.contrib.ssl.EasySSLProtocolSocketFactory;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

import unnamed.Messages;

public class FirmwareUpgrader extends
		AbstractDeviceOperation {
    
    /**
     * Base URL of the device web interface, built in the constructor; createHttpClient may replace
     * it with a redirect target, and each CGI request URL is formed by appending a path to it.
     */
    private URL firmwareUrl;
    
    private static final LogProvider log = Logging.getLogProvider(FirmwareUpgradeTask.class);
	/**
	 * Grows as doOperation reaches each phase, so its final value depends on the path taken:
	 * firmware for a 3.2 device gives 1 (reboot) + 1 (upload) + 1 (SSH check) + 1 (end) = 4, and
	 * no firmware info gives 2.
	 */
	private int totalSteps = 0;
	private FirmwareFileInfo firmwareInfo;
	/**
	 * Starts at 2 and is raised only in the firmware branch of doOperation: to 3 on entry and to 4
	 * if a reboot is needed.
	 */
	private int stage = 2;
    private EntityManager entityManager;
	private DeviceContext context;
	
	@Override
	protected void doOperation() throws Exception {
		HttpClient httpClient = null;
		// With null firmwareInfo the upgrade is skipped and only the SSH reachability check and
		// context.run happen.
		if (firmwareInfo != null) {
			if (firmwareInfo.getVersion() == null)
				throw new IllegalArgumentException(Messages.get(""));
			stage++;
			httpClient = createHttpClient();
			FirmwareVersion deviceVersion = FirmwareVersion.parse(getDevice().getVersion());
			int devMajorVersion = deviceVersion.getMajor();
			int devMinorVersion = deviceVersion.getMinor();

			// Reboot is needed when the device version is below 3.3: for example 2.9 and 3.2
			// match, while 3.3 and 4.0 do not.
			if (devMajorVersion < 3 || devMajorVersion == 3 && devMinorVersion < 3 ) {
				stage++;
				totalSteps++;
				requestReboot(httpClient);
			}

			// Reloads the entity by id so the upload reads the persisted record; an info object
			// without an id is used as passed in.
			if (firmwareInfo.getId() != null) {
				// Refresh
				firmwareInfo = entityManager.find(FirmwareFileInfo.class, firmwareInfo.getId());

			}
			totalSteps++;
			uploadFirmware(httpClient, firmwareInfo,
				context.identitySource.username, context.identitySource.password);

		}

		totalSteps++;
		// Verify over SSH that the device is up again; fall back to HTTP otherwise
		try {
			updateProgress(getProgress(), Messages.get(""));
			// The connection is opened and closed at once; it serves only to prove the device
			// accepts SSH logins with the context identity.
			SshDeviceConnector.SshConnectionFactory.SshConnection connection = context.sshConnectionFactory.connect(getDevice(),
					context.identitySource);
			connection.close();
			log.info(Messages.get("") + getDevice());
		} catch (Exception e) {
			log.warn(Messages.get(
					"")
					+ getDevice()
					+ Messages.get(""), e);
			// The client is null here when the firmware branch was skipped, so it is created only
			// when the HTTP fallback is needed.
			if (httpClient == null)
				httpClient = createHttpClient();
			updateProgress(getProgress(), Messages.get(""));
			enableSsh(httpClient, context.sshConnectionFactory.getSshPort(getDevice()));
		}
		updateProgress(1, Messages.get(""));
		totalSteps++;
		// Runs the shared context only after the upgrade and SSH check have finished without
		// throwing.
		context.run();
	}

    private HttpClient createHttpClient() {
        HttpClient httpClient = new HttpClient();
        // Credentials are scoped to the device IP and the URL port; for a URL without an explicit
        // port getPort returns -1, which AuthScope treats as any port.
        httpClient.getState().setCredentials(
            new AuthScope(getDevice().getIpaddr(), firmwareUrl.getPort(), null),
            new UsernamePasswordCredentials(context.identitySource.username, context.identitySource.password));

        try {
            // Protocol.registerProtocol updates a static registry, so this https registration
            // affects every HttpClient in the JVM, not just this one.
            if (firmwareUrl.getProtocol().equals(Messages.get("https")) ) {
                ProtocolSocketFactory psf = new EasySSLProtocolSocketFactory();
                Protocol httpsProtocol = new Protocol(Messages.get("https"), psf, firmwareUrl.getPort());
                Protocol.registerProtocol(Messages.get("https"), httpsProtocol);

            }

            GetMethod gm = new GetMethod(firmwareUrl.toExternalForm());
            // Redirects are not followed so that a 301 response can be inspected and its target
            // adopted below.
            gm.setFollowRedirects(false);

            // A probe request: only the status code and Location header are used, and the body is
            // never read.
            httpClient.executeMethod(gm);
            // On a permanent redirect, switch to the redirected URL and register its protocol and port
            if (gm.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
                Header redirect = gm.getResponseHeader(Messages.get("Location"));

                if (redirect == null) {
                    log
                        .error(Messages.get("")
                            + gm.getStatusCode() + Messages.get(""));
                }
                String redir = redirect.getValue();
                URL newUrl = new URL(redir);

                if (newUrl.getProtocol().equals(Messages.get("https")) ) {

                    log.debug(Messages.get("") + redir + Messages.get(""));

                    // Update firmwareUrl
                    firmwareUrl = newUrl;
                    ProtocolSocketFactory psf = new EasySSLProtocolSocketFactory();

                    // A redirect URL without a port uses the https default 443, and the same port
                    // is used for the protocol and the new credential scope.
                    int port = (newUrl.getPort() != -1 ? newUrl.getPort() : 443);
                    Protocol httpsProtocol = new Protocol(Messages.get("https"), psf, port);
                    Protocol.registerProtocol(Messages.get("https"), httpsProtocol);
                    httpClient.getState().setCredentials(
                        new AuthScope(getDevice().getIpaddr(), port, null),
                        new UsernamePasswordCredentials(context.identitySource.username, context.identitySource.password));
                }
            }

        }
        catch (Exception e) {
            // Any failure during the probe or redirect handling is wrapped in an unchecked
            // exception that names the URL.
            throw new RuntimeException(Messages.get("") + firmwareUrl + Messages.get(""), e);
        }
        return httpClient;
    }

	/**
	 * Device, system settings and the initial URL all come from the given context, so the context
	 * must already hold a device.
	 */
	public FirmwareUpgrader(EntityManager entityManager, DeviceContext context, FirmwareFileInfo firmwareInfo) throws Exception {
		this.context = context;
		this.firmwareInfo = firmwareInfo;
        this.entityManager = entityManager;
		systemSettings = context.systemSettings;
		setDevice(context.getDevice());
        firmwareUrl = DeviceHeartbeatTask.buildUrl(context.getDevice());
	}

	@Override
	public String getDisplayName() {
		return getClass().getName();
	}

    /**
     * Reports stage, not totalSteps, so the completed count starts at 2 even before doOperation
     * runs.
     */
    @Override
    public int getCompletedSteps() {
        return stage;
    }

    /**
     * Posts a multipart reboot request; a non-200 status raises an IOException carrying the
     * response body.
     */
    protected void requestReboot(HttpClient httpClient) throws Exception {
        PostMethod post = new PostMethod(firmwareUrl + Messages.get("/reboot.cgi"));
        Part[] parts = { new StringPart("reboot", Messages.get("yes")) };

        post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));

        httpClient.executeMethod(post);

        String response = post.getResponseBodyAsString();

        if (post.getStatusCode() != HttpStatus.SC_OK)
            throw new IOException(Messages.get("") + response);

        // If successful, sleep for 10 seconds before polling
        Thread.sleep(10000);
        // pollUntil multiplies these into its budget: 6000 × 20 = 120 000 ms, and with no patterns
        // the first 200 response ends the wait.
        int timeout = 20;
        int connectTimeout = 6000;

        updateProgress(1, Messages.get(""));
        pollUntil(httpClient, firmwareUrl.toExternalForm(), connectTimeout, timeout, null, null);

    }

    @Override
    public int getTotalSteps() {
        return totalSteps;
    }


    /**
     * Holds the whole image in memory, uploads it, triggers flashing, then polls until the device
     * no longer shows its old version, and finally records the new version on the device object.
     */
    public void uploadFirmware(HttpClient httpClient, FirmwareFileInfo info, String username,
        String password) throws Exception {
        byte[] downloadedFirmware = info.getFirmwareFile().getData();
        PostMethod postMethod = null;
        try {

            postMethod = new PostMethod(firmwareUrl + Messages.get("/upgrade.cgi"));
            // Expect-continue lets the device answer before the large body is sent.
            postMethod.getParams().setBooleanParameter(Messages.get("http.protocol.expect-continue"), true);

            ByteArrayPartSource partSource = new ByteArrayPartSource(Messages.get("fwupdate.bin"), downloadedFirmware);
            Part[] parts = { new StringPart(Messages.get("action"), Messages.get("upload")),
                new StringPart(Messages.get("fwname"), info.getFileName()), new FilePart(Messages.get("fwfile"), partSource) };

            // Devices with major version 3 or above receive the action and fwname fields along
            // with the file; older ones get only the file part.
            int majorVersion = FirmwareVersion.parse(getDevice().getVersion()).getMajor();
            if (majorVersion < 3) {
                parts = new Part[] { new FilePart(Messages.get("fwfile"), partSource) };
            }

            // Set the request entity
            MultipartRequestEntity requestEntity = new MultipartRequestEntity(parts, postMethod
                    .getParams());
        postMethod.setRequestEntity(requestEntity);

                // This 30 s connect timeout is set on the shared connection manager, so it stays
                // in force for later requests until pollUntil overrides it.
                httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
                updateProgress(1,Messages.get(""));
                int status = httpClient.executeMethod(postMethod);
                if (postMethod.getStatusCode() != HttpStatus.SC_OK)
                    throw new Exception(String.format(
                        Messages.get(""),
                            HttpStatus.getStatusText(status)));

                String response = postMethod.getResponseBodyAsString();

                // Search the response for the firmware version
                String versionString = info.getVersion();

                // The upload counts as accepted only if the response text contains the expected
                // version string.
                if (response.indexOf(versionString) <= 0) {
                    throw new Exception(String.format(
                        Messages.get(""),
                        versionString, response));
                }

                log.debug(Messages.get("") + response);
            } catch (IOException e) {
                throw new Exception(String.format(
                    Messages.get(""),
                    e.getMessage()), e);
            }
            finally {
                // Drop the request so the firmware data can be collected
                postMethod = null;
                Runtime.getRuntime().gc();
            }

            // The flash trigger is a separate post with an empty multipart body, sent after the
            // upload succeeds.
            PostMethod resetMethod = new PostMethod(firmwareUrl + Messages.get("/fwflash.cgi"));
            Part[] parts = new Part[] {};
            MultipartRequestEntity requestEntity = new MultipartRequestEntity(parts, resetMethod
                    .getParams());
            resetMethod.setRequestEntity(requestEntity);

            // Disable retries for the reset request
            httpClient.getParams().setParameter(Messages.get("http.method.retry-handler"),
                new DefaultHttpMethodRetryHandler(0, false));
            try {
                updateProgress(2,Messages.get(""));
                log.debug(resetMethod + Messages.get(""));
                httpClient.executeMethod(resetMethod);

                String resp = resetMethod.getResponseBodyAsString();
                String respMessage = Messages.get("flashing");

                // The response must contain the flashing marker; otherwise the marker and the full
                // response go into the exception.
                if (resp.indexOf(respMessage) <= 0) {
                    throw new Exception(String.format(Messages.get(""), respMessage,
                            resp));
                }
                log.debug(resetMethod.getURI() + Messages.get("") + resp);
            } catch (IOException e) {
                throw new Exception(String.format(Messages.get(""), e.getMessage()), e);
            }
            // The status is checked only after the body has been read and tested, so a missing
            // marker is reported ahead of a bad status.
            if (resetMethod.getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception(String.format(Messages.get(""),
                    resetMethod.getStatusCode()));
            }
            updateProgress(1, Messages.get(""));
            Thread.sleep(10000);
            // Drops the first character of the stored version string before it is used as the
            // expected response pattern.
            String expectedVersion = info.getVersion().substring(1);
            String url = firmwareUrl.toExternalForm() + Messages.get("/login.cgi");
            int connectTimeout = 10000;

            // The budget is 10 000 × 120 = 1 200 000 ms. Passing the old device version as the
            // rejected pattern keeps polling while the login page still shows it.
            int timeout = 120;
            pollUntil(httpClient, url, connectTimeout, timeout, expectedVersion, getDevice().getVersion());
            // The new version is set on the device object only after polling returns; nothing here
            // persists it.
            getDevice().setVersion(info.getVersion());

    }

    /**
     * Posts the sshd settings with the given port, then requests apply.cgi, whose status is only
     * logged. It then waits through waitForConnect; an interruption there is logged and not
     * rethrown.
     */
    protected void enableSsh(HttpClient httpClient, int sshPort) throws IOException {
        PostMethod postStatus = new PostMethod(firmwareUrl + Messages.get("/sshd.cgi"));
        Part[] parts = {
            new StringPart("sshd.status", Messages.get("enabled")),
                new StringPart(Messages.get("action"), Messages.get("apply")),
            new StringPart(Messages.get("sshd.port"), String.valueOf(sshPort)) };

        postStatus.setRequestEntity(new MultipartRequestEntity(parts, postStatus.getParams()));

                httpClient.executeMethod(postStatus);

                String response = postStatus.getResponseBodyAsString();

                if (postStatus.getStatusCode() != HttpStatus.SC_OK)
                    throw new IOException(Messages.get("") + response);
                // Log the progress
            GetMethod getMethod = new GetMethod(firmwareUrl + Messages.get("/apply.cgi"));
            httpClient.executeMethod(getMethod);
                    log.info(getMethod.getURI() + Messages.get("") + getMethod.getStatusCode());

            try {
                context.sshConnectionFactory.waitForConnect(getDevice(), 15000L, 3000, null);
            } catch (InterruptedException e) {
                log.error(Messages.get(""), e);
            }
    }

    /**
     * Polls url until it answers 200 within a budget of connectTimeout × timeout milliseconds,
     * counted from the first call.
     */
    private void pollUntil(HttpClient httpClient, String url, int connectTimeout, int timeout,
            String expectedResponsePattern, String rejectedResponsePattern) throws Exception {
        long startTime = System.currentTimeMillis(); // We use the initial
                // starting point of the
                // operation
        long timeoutIn = connectTimeout * timeout;

        while ((System.currentTimeMillis() - startTime) < timeoutIn) {
            // Progress is elapsed time as a percentage of the budget, at least 1: 30 000 ms of 120
            // 000 gives 25.
            int percent = (int) (100L * (System.currentTimeMillis() - startTime) / timeoutIn);
            updateProgress(Math.max(1, percent), getMessage2());
            try {
                GetMethod get = new GetMethod(url);
                httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(
                    connectTimeout);
                // The timeout argument is also used as the retry count, and retries are allowed
                // even for requests already sent.
                DefaultHttpMethodRetryHandler httpRetryHandler = new DefaultHttpMethodRetryHandler(
                    timeout, true);
                httpClient.getParams().setParameter(Messages.get("http.method.retry-handler"), httpRetryHandler);
                httpClient.executeMethod(get);
                // A non-200 status throws a plain Exception, not an IOException, so it is not
                // caught below and ends polling at once.
                if (get.getStatusCode() != HttpStatus.SC_OK)
                    throw new Exception(String.format(Messages.get(""),
                            HttpStatus.getStatusText(get.getStatusCode()), url));

                String response;
                // A body that contains the rejected pattern sends the loop straight to its next
                // request, with no pause in between.
                if (rejectedResponsePattern != null) {
                    response = get.getResponseBodyAsString();
                    if (response.indexOf(rejectedResponsePattern) >= 0)
                        continue;
                }

                // When an expected pattern is given, a 200 response that lacks it throws at once
                // instead of polling again.
                if (expectedResponsePattern != null) {
                    response = get.getResponseBodyAsString();
                    if (response.indexOf(expectedResponsePattern) <= 0)
                        throw new Exception(String.format(Messages.get(""),
                                expectedResponsePattern, response));
                }

                return; // Complete
            }
            catch (IOException ioex) {
                // Past the budget, the IOException is rethrown; before that, a timeout exception
                // retries silently, and any other IOException is logged and then retried.
                long currentRunTime = System.currentTimeMillis() - startTime;
                if (currentRunTime > timeoutIn) {
                    throw ioex;
                }

                if (ioex instanceof ConnectTimeoutException || ioex instanceof SocketTimeoutException) {
                    // Timeouts are retried without logging
                    continue;
                }

                String message = String.format(Messages.get(""), timeoutIn, ioex.getMessage());
                log.warn(message, ioex);
            }
        }
    }
}
