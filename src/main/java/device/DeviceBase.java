package device;

import dalmeMex.DalmeMexBase;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The comms interfaces of one physical device, and the details they report about it.
 */
public class DeviceBase {

	// The device scan thread removes interfaces while others walk the list
	private final List<DalmeMexBase> commsInterfaces = new CopyOnWriteArrayList<DalmeMexBase>();

	/**
	 * Serial number of the first interface; kept once all interfaces are gone.
	 */
	private final String commsSerialNo;

	/**
	 * Each interface's details, merged as it is added; a differing value goes to detailsConflicts.
	 */
	public final Map<String, String> details = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	public final List<String> detailsConflicts = new CopyOnWriteArrayList<String>();

	public DeviceBase(DalmeMexBase dalmeMex) {
		commsSerialNo = dalmeMex.getCommsSerialNo();
		addDalmeMex(dalmeMex);
	}

	public List<DalmeMexBase> getCommsInterfaces() {
		return commsInterfaces;
	}

	public int getInterfaceCount() {
		return commsInterfaces.size();
	}

	/**
	 * @return the interface at index, or null past the end
	 */
	public DalmeMexBase getInterface(int index) {
		try {
			return commsInterfaces.get(index);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * @return false when the interface is already held
	 */
	public synchronized boolean addDalmeMex(DalmeMexBase dalmeMex) {
		if (commsInterfaces.contains(dalmeMex)) return false;
		commsInterfaces.add(dalmeMex);
		dalmeMex.setAssignedToDevice(true);
		dalmeMex.mergeDetails(details, detailsConflicts);
		return true;
	}

	public synchronized void removeDalmeMex(DalmeMexBase dalmeMex) {
		if (commsInterfaces.remove(dalmeMex)) dalmeMex.setAssignedToDevice(false);
	}

	/**
	 * @return the first open interface, or null when none is open
	 */
	public DalmeMexBase getOpenInterface() {
		for (DalmeMexBase ci : commsInterfaces) {
			if (ci.isOpen()) return ci;
		}
		return null;
	}

	public String getCommsSerialNo() {
		return commsSerialNo;
	}

	/**
	 * @return the first user serial number that an interface holds, or null
	 */
	public String getUserSerialNumber() {
		for (DalmeMexBase ci : commsInterfaces) {
			if (ci.getUserSerialNumber() != null) return ci.getUserSerialNumber();
		}
		return null;
	}
}
