/*
 * Maps each client attribute to an EDNS option code and a string name, with codes running
 * consecutively from 65002 to 65013. EDNSIdentifierModifier uses the ClientID code to attach the
 * 16 UUID bytes to outgoing DNS queries.
 */
package com.elnerix.androidfilter.proxymodifier;

public enum EDNSFields {
	GUID(65002, "client_guid"),
	Username(65003, "username"),
	Domain(65004, "domain"),
	IPv4Address(65005, "local_ipv4_address"),
	IPv6Address(65006, "local_ipv6_address"),
	HostName(65007, "hostname"),
	Version(65008, "os_version"),
	Name(65009, "os_name"),
	ClientType(65010, "client_type"),
	ClientVersion(65011, "client_version"),
	ClientID(65012, "client_id"),
	CLientMAC(65013, "client_mac");


	final int opCode;
	final String encodedName;

	EDNSFields(int opCode, String encodedName) {
		this.opCode = opCode;
		this.encodedName = encodedName;
	}

	public int getOptionCode() {
		return opCode;
	}

	public String getEncodedName() {
		return encodedName;
	}

}
