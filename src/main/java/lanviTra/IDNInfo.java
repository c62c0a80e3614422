package lanviTra;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A module's identity, as its reply to *idn? gives it in "Key: Value" lines, or as a locate reply
 * or mDNS record fills it field by field.
 */
public class IDNInfo {

	static final String NAME = "Name";
	static final String SERIAL_NO = "Serial#";
	static final String ENCLOSURE_SERIAL_NO = "Enclosure#";
	static final String ENCLOSURE_POSITION = "Position";
	static final String FW = "FW";
	static final String BOOTLOADER = "Bootloader";
	static final String FPGA_1 = "FPGA 1";
	static final String ALIAS = "Alias";

	private final Map<String, String> info = new LinkedHashMap<String, String>();

	public IDNInfo() {
	}

	/**
	 * Takes every "Key: Value" line; the value runs from the first colon to the end of the line.
	 * Lines without a key, such as the ">" prompt, are skipped.
	 */
	public IDNInfo(List<String> idnReply) {
		for (String line : idnReply) {
			int colon = line.indexOf(':');
			if (colon <= 0) continue;
			String key = line.substring(0, colon).trim();
			if (!key.isEmpty()) info.put(key, line.substring(colon + 1).trim());
		}
		postSetup();
	}

	/**
	 * Drops the fields that came empty, so that an empty field reads as not given.
	 */
	public void postSetup() {
		info.values().removeIf(String::isEmpty);
	}

	private void set(String key, String value) {
		if (value == null) info.remove(key); else info.put(key, value);
	}

	public void setFw(String fw) {
		set(FW, fw);
	}

	public void setBootLoader(String bootLoader) {
		set(BOOTLOADER, bootLoader);
	}

	public void setFpga_1(String fpga_1) {
		set(FPGA_1, fpga_1);
	}

	public String getSerialNo() {
		return info.get(SERIAL_NO);
	}

	public void setSerialNo(String serialNo) {
		set(SERIAL_NO, serialNo);
	}

	public String getEnclosureSerialNo() {
		return info.get(ENCLOSURE_SERIAL_NO);
	}

	public void setEnclosureSerialNo(String enclosureSerialNo) {
		set(ENCLOSURE_SERIAL_NO, enclosureSerialNo);
	}

	public void setEnclosurePosition(String enclosurePosition) {
		set(ENCLOSURE_POSITION, enclosurePosition);
	}

	public void setAlias(String alias) {
		set(ALIAS, alias);
	}

	public String getProdString() {
		return info.get(NAME);
	}

	public void setProdString(String prodString) {
		set(NAME, prodString);
	}

	/**
	 * @return the port as a number, or -1 when the string holds none
	 */
	public int getPortAsInt(String portStr) {
		try {
			return Integer.parseInt(portStr.trim());
		} catch (NullPointerException | NumberFormatException e) {
			return -1;
		}
	}

	public void mergeIdnInfo(Map<String, String> details, List<String> detailsConflicts) {
		for (Map.Entry<String, String> entry : info.entrySet()) {
			mergeDetail(details, detailsConflicts, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Adds a detail that is not held yet; an empty value is not a detail. A differing value for a key already held is noted once
	 * in the conflicts as "key: held / new", and the held value stays.
	 */
	static void mergeDetail(Map<String, String> details, List<String> detailsConflicts, String key, String value) {
		if (value == null || value.isEmpty()) return;
		synchronized (details) {
			String held = details.putIfAbsent(key, value);
			if (held != null && !held.equals(value)) {
				String conflict = key + ": " + held + " / " + value;
				if (!detailsConflicts.contains(conflict)) detailsConflicts.add(conflict);
			}
		}
	}
}
