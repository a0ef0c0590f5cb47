/*
 * Contract for handling one heartbeat body, given its magic number, message type and sender
 * address, with a result that can be read afterwards.
 */
package com.alvavia.service.device.heartbeat;

import java.net.InetAddress;
import java.security.GeneralSecurityException;

public interface HeartbeatProcessor {
	public void process(byte[] buffer, int magic, int msgType, InetAddress inetAddress) throws IllegalArgumentException,
			GeneralSecurityException;

	public Object getResult();
}
