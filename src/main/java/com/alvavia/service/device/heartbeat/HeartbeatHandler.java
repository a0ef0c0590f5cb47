package com.alvavia.service.device.heartbeat;

/**
 * abstract Heartbeat handler
 * 
 */
abstract class HeartbeatHandler {

	/** handled MessageType */
	protected int messageType;

	/** handled messageVersion */
	protected int messageVersion;

	/**
	 * constructor
	 * 
	 * @param messageType
	 *            handled message type
	 * @param messageVersion
	 *            handled message version
	 */
	public HeartbeatHandler(int messageType, int messageVersion) {
		this.messageType = messageType;
		this.messageVersion = messageVersion;
	}

	/**
	 * handle received Message
	 */
	public abstract void handle(byte[] msgBody) throws IllegalArgumentException;
}
