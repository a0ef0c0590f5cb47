/*
 * Receives heartbeat messages over HTTP and hands valid ones to a HeartbeatProcessor bean. The
 * body is read up to the declared length, its first eight bytes give a magic number and a message
 * type, and only type 0 is processed. Each outcome maps to a status code: 200 on success, 406 for
 * rejected input, 417 for security failures and 500 for anything else. A single empty line is then
 * written as the body.
 */
package com.alvavia.service.device.heartbeat;

import com.app.util.NetworkUtils;
import com.alvavia.service.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.config.java.context.JavaConfigApplicationContext;

import unnamed.Messages;

public class HeartbeatServlet extends HttpServlet {

	public final static int MAGIC_NUMBER = 0x544E4255;

	private final Logger log = LoggerFactory.getLogger(HeartbeatServlet.class);

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) {
		int statusCode;
		try {
			int contentLength = request.getContentLength();
			// Eight bytes is the least that holds the magic number and the type. An unknown
			// length, reported as -1, is rejected as well.
			if (contentLength < 8) {
				throw new IllegalArgumentException(
						Messages.getMessage(""));
			}

			byte[] buffer = readBody(request.getInputStream(), contentLength);
			// Checked again because the stream can end before the declared length.
			if (buffer.length < 8) {
				throw new IllegalArgumentException(
						Messages.getMessage(""));
			}

			byte[] intBuffer = new byte[4];

			// Get the Magic Number
			System.arraycopy(buffer, 0, intBuffer, 0, intBuffer.length);
			// The magic number comes from bytes 0 to 3.
			int magic = NetworkUtils.bytesToInt(intBuffer);
			if (magic != MAGIC_NUMBER) {
				throw new IllegalArgumentException(
						Messages.getMessage(""));
			}

			// Get the Message Type
			System.arraycopy(buffer, 4, intBuffer, 0, intBuffer.length);
			// The message type comes from bytes 4 to 7, read into the same scratch array.
			int msgType = NetworkUtils.bytesToInt(intBuffer);
			HeartbeatProcessor processor = null;
			switch (msgType) {
			case 0:	
				JavaConfigApplicationContext context = ServiceLocator.getContext();
				// The processor is fetched from the application context on each request and
				// receives the whole buffer, header bytes included.
				processor = context.getBean(HeartbeatProcessor.class);
			    processor.process(buffer, magic, msgType, InetAddress.getByName(request.getRemoteAddr()));
				statusCode = HttpServletResponse.SC_OK;
				break;
			default:
				throw new IllegalArgumentException(
						Messages.getMessage("") + msgType);
			}

		} catch (IllegalArgumentException e) {
			statusCode = HttpServletResponse.SC_NOT_ACCEPTABLE;
			log.error(Messages.getMessage("")
					+ request.getRemoteAddr()
					+ Messages.getMessage(""), e);
		} catch (GeneralSecurityException e) {
			statusCode = HttpServletResponse.SC_EXPECTATION_FAILED;
			log.error(Messages.getMessage("")
					+ request.getRemoteAddr()
					+ Messages.getMessage(""), e);
		} catch (Exception e) {
			statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			log.error(Messages.getMessage("")
					+ request.getRemoteAddr()
					+ Messages.getMessage(""), e);
		}

		// The status is set before any body is written, since writing and flushing commits the
		// response.
		response.setStatus(statusCode);
		try {		
			response.getOutputStream().println();
			response.getOutputStream().flush();
			response.getOutputStream().close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Reads at most length bytes in chunks of 4096 and stops early at end of stream. For a length
	 * of 10000, the reads ask for 4096, 4096 and 1808 bytes when each read fills its request.
	 */
	private static byte[] readBody(InputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int remaining = length;
		int read;
		while (remaining > 0
				&& (read = in.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
			out.write(chunk, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}
}
