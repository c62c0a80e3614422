package lanviTra;

import dalmeMex.DalmeMexType;

import java.util.List;
import java.util.Map;

/**
 * What a locate reply, an mDNS record or an identify tells of where a module is reached: its
 * address, host name, MAC and the port of each of its interfaces.
 */
public class LocateDataBlock {

	private String ipAddr;
	private String restPortStr;
	private String tcpPortStr;
	private String telnetPortStr;
	private String hostName;
	private String macAddress;
	private String macType;
	private boolean manualIdentify = false;

	/**
	 * How long the module took to answer the locate request, in ms.
	 */
	public long prevTimeToLocate;
	/**
	 * Set when the reply was badly formed; such a module is not used.
	 */
	public boolean packetError = false;

	public String getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	public String getRestPortStr() {
		return restPortStr;
	}

	public void setRestPortStr(String restPortStr) {
		this.restPortStr = restPortStr;
	}

	public String getTcpPortStr() {
		return tcpPortStr;
	}

	public void setTcpPortStr(String tcpPortStr) {
		this.tcpPortStr = tcpPortStr;
	}

	public String getTelnetPortStr() {
		return telnetPortStr;
	}

	public void setTelnetPortStr(String telnetPortStr) {
		this.telnetPortStr = telnetPortStr;
	}

	public boolean hasRestPort() {
		return hasPort(restPortStr);
	}

	public boolean hasTCPPort() {
		return hasPort(tcpPortStr);
	}

	public boolean hasTelnetPort() {
		return hasPort(telnetPortStr);
	}

	private static boolean hasPort(String portStr) {
		return portStr != null && !portStr.isEmpty();
	}

	/**
	 * @return the port string of that interface type, or "" when the module has none
	 */
	public String getPortStr(DalmeMexType commsType) {
		String portStr = null;
		switch (commsType) {
			case ETHREST: portStr = restPortStr; break;
			case ETHTCP: portStr = tcpPortStr; break;
			case ETHTELNET: portStr = telnetPortStr; break;
			default: break;
		}
		return portStr == null ? "" : portStr;
	}

	public void setPort(DalmeMexType commsType, int port) {
		switch (commsType) {
			case ETHREST: restPortStr = String.valueOf(port); break;
			case ETHTCP: tcpPortStr = String.valueOf(port); break;
			case ETHTELNET: telnetPortStr = String.valueOf(port); break;
			default: break;
		}
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setMacType(String macType) {
		this.macType = macType;
	}

	/**
	 * Set for a module found by identify rather than by a locate reply.
	 */
	public boolean isManualIdentify() {
		return manualIdentify;
	}

	public void setManualIdentify(boolean manualIdentify) {
		this.manualIdentify = manualIdentify;
	}

	public void mergeLocateInfo(Map<String, String> details, List<String> detailsConflicts) {
		IDNInfo.mergeDetail(details, detailsConflicts, "IP Address", ipAddr);
		IDNInfo.mergeDetail(details, detailsConflicts, "HostName", hostName);
		IDNInfo.mergeDetail(details, detailsConflicts, "MAC Address", macAddress);
		IDNInfo.mergeDetail(details, detailsConflicts, "MAC Type", macType);
	}
}
