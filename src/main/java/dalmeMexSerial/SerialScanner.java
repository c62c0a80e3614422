package dalmeMexSerial;

import Quarch.CIGlobals;

import Scan.DeviceScanState;
import Scan.DeviceScannerBase;

import com.fazecast.jSerialComm.SerialPort;

import commandBase.CmdStruct;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds modules on the machine's serial ports. Each port that appears is asked *serial? once and,
 * when it answers, added as a SERIAL interface; a port that goes away is removed.
 */
public class SerialScanner extends DeviceScannerBase {

	// Each port seen, by path, with its interface, or null when it did not answer; scan thread only
	private final Map<String, DalmeMexSerial> knownPorts = new HashMap<String, DalmeMexSerial>();

	public SerialScanner(String appName) {
		super("SerialScanner", appName);
		setScanState(DeviceScanState.NA);
		setScanSleepTime(1000);
		setContinuousScan(true);
	}

	@Override
	protected void doScan() {
		scanRunning = true;
		setScanState(DeviceScanState.INPROGRESS);

		Set<String> presentPorts = new HashSet<String>();
		for (SerialPort port : SerialPort.getCommPorts()) {
			String path = port.getSystemPortPath();
			presentPorts.add(path);
			if (!knownPorts.containsKey(path)) {
				knownPorts.put(path, probe(port));
			}
		}

		knownPorts.entrySet().removeIf(entry -> {
			if (presentPorts.contains(entry.getKey())) return false;
			if (entry.getValue() != null) {
				entry.getValue().forceClose();
				removeFromDeviceList(entry.getValue());
			}
			return true;
		});
		scanRunning = false;
	}

	/**
	 * @return the port's interface, added to the detected list, or null when no module answered
	 */
	private DalmeMexSerial probe(SerialPort port) {
		DalmeMexSerial serial = new DalmeMexSerial(port, appName);
		CmdStruct serialNoCmd = new CmdStruct("*serial?");
		serial.executeCommand(serialNoCmd);
		if (serialNoCmd.commsError || serialNoCmd.response.size() < 2
				|| serialNoCmd.response.getFirst().toUpperCase().startsWith("FAIL")) {
			return null;
		}
		serial.setCommsSerialNo(serialNoCmd.response.getFirst());
		getInterfaceInformation(serial);
		addToDeviceList(serial);
		return serial;
	}

	/**
	 * How long a probe waits for a port to answer, in ms.
	 */
	@Override
	public int getScanTimeout() {
		return CIGlobals.defaultTCPTimeout;
	}
}
