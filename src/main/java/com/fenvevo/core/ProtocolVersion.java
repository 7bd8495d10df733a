/*
 * Holds the protocol type number the server returns at startup; the connection keeps one instance.
 */
package com.fenvevo.core;

public class ProtocolVersion {
	private final int protocolType;

	public ProtocolVersion(int protocolType) {
		this.protocolType = protocolType;
	}

	public int getProtocolType() {
		return protocolType;
	}
}
