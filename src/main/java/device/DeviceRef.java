package device;

import Quarch.QChangeHandler;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;
import dalmeMex.IFCommsIO;

import lanviTra.IDNInfo;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Represents one physical device, identified by its comms serial number, that may be reachable
 * over several comms interfaces at once. All IFCommsIO calls go to the currently selected
 * interface. As a Runnable, it also probes each interface in turn and drops the ones that stop
 * answering.
 */
public class DeviceRef implements IFCommsIO, Runnable {
	// Device Instances:
	static int uniqueId = 0;

	// Supported comms interfaces (have in priority order):
	static List<DalmeMexType> defaultCommsPriority = Arrays.asList(
		DalmeMexType.USB,
		DalmeMexType.ETHTCP,
		DalmeMexType.ETHREST,
		DalmeMexType.ETHTELNET,
		DalmeMexType.SERIAL,
		DalmeMexType.CONTROLLER
	);

	/**
	 * Null until createDevice runs. Every IFCommsIO method dereferences it, so calling one before
	 * an interface is selected throws NullPointerException.
	 */
	private DalmeMexBase currentDalmeMexBase = null;
	private boolean lockDalmeMexType = false;

	private Map<DalmeMexType, Boolean> deviceInterfaceScanMap = new HashMap<DalmeMexType, Boolean>();

	// Identity stuff:
	// //////////////////////////////////////////////////////////////////////////////

	int idNo;

	/**
	 * Stays null when both constructors are given a null interface and no device. Most methods
	 * dereference it without a check.
	 */
	private DeviceBase deviceBase;

	// Set when a comms interface could not be added to this device
	private volatile boolean isCommsConflict = false;

	// Change notification:
	// //////////////////////////////////////////////////////////////////////////////

	private ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue;

	private QChangeHandler<DeviceChangeEventData> changeHandler;

	// record if device is streaming
	private boolean isStreaming = false;

	/**
	 * Joins an interface's text and its unique id in asString, giving entries of the form
	 * "<interface>::<id>".
	 */
	static String commsSeperator = "::";
	private String productStr = "";

	/**
	 * Constructor
	 * @param deviceChangeQueue
	 * @param changeHandler
	 * @param descriptor proto device info
	 */
	public DeviceRef(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue, QChangeHandler<DeviceChangeEventData> changeHandler, DalmeMexBase descriptor) {
		basicInit(deviceChangeQueue, changeHandler, descriptor);
	}

	/**
	 * Constructor
	 * @param deviceChangeQueue
	 * @param changeHandler
	 * @param dalmeMex proto device info
	 */
	public DeviceRef(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue, QChangeHandler<DeviceChangeEventData> changeHandler, DalmeMexBase dalmeMex, DeviceBase device) {
		// basicInit has already built a DeviceBase from dalmeMex. This replaces it with the
		// given device, while the current interface stays the one passed in.
		basicInit(deviceChangeQueue, changeHandler, dalmeMex);
		setDeviceBase(device);
	}

	/**
	 * Basic Initialization
	 * @param deviceChangeQueue
	 * @param changeHandler local copy. 
	 * @param dalmeMex
	 */
	private void basicInit(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue, QChangeHandler<DeviceChangeEventData> changeHandler, DalmeMexBase dalmeMex) {
		// initialize the device interface scan map
		for (DalmeMexType cit : DalmeMexType.values()) {
			// scanning is off by default for every type
			deviceInterfaceScanMap.put(cit, false);
		}

		this.deviceChangeQueue = deviceChangeQueue;
		// and the local copy of the change handler
		this.changeHandler = changeHandler;
		if (dalmeMex != null) {
			createDevice(dalmeMex);
		}
		// Each instance takes the next value of the static counter, starting at 0. The id is
		// assigned after createDevice has run.
		idNo = uniqueId++;
	}

	/**
	 * Called to begin the device interface scan
	 */
	public void startDeviceInterfaceScan() {
		// start the scanner thread
		startScan();
	}

	/**
	 * Called to stop the device interface scan
	 * Triggers the scanner thread to terminate as soon as idle
	 */
	public void stopDeviceInterfaceScan() {
		// teminate the scanner at next opportunity
		setTerminate(true);
	}

	/**
	 * Returns the state of the RunInterfaceScan flag for the specified commType
	 * @param cit
	 * @return state of the RunInterfaceScan flag for the specified commType
	 */
	public boolean getDeviceInterfaceScanFlag(DalmeMexType cit) {
		boolean retVal = false;
		// basicInit puts an entry for every enum value, so get never returns null here and the
		// unboxing cannot throw.
		synchronized (deviceInterfaceScanMap) {
			// return the type of State setting
			retVal = deviceInterfaceScanMap.get(cit);
		}
		return retVal;
	}

	/**
	 * Sets the RunInterfaceScan flag for the specified commType (ignored for VIRTUAL)
	 * @param cit
	 * @param value
	 */
	public void setDeviceInterfaceScanFlag(DalmeMexType cit, boolean value) {
		// VIRTUAL entries keep their initial false, so the scan thread never probes a virtual
		// interface.
		if (cit != DalmeMexType.VIRTUAL) {
			synchronized (deviceInterfaceScanMap) {
				// set the type of State setting
				deviceInterfaceScanMap.put(cit, Boolean.valueOf(value));
			}
		}
	}

	/**
	 * @return The EnumSet of DalmeMexType for all registered interfaces to this device
	 */
	public EnumSet<DalmeMexType> getDalmeMexTypes() {
		// no interfaces to start with
		EnumSet<DalmeMexType> retVal = EnumSet.noneOf(DalmeMexType.class);
		// list the interfaces
		for (DalmeMexBase ci : getDeviceBase().getCommsInterfaces()) {
			// add each interface in turn
			retVal.add(ci.getDalmeMexType());
		}
		return retVal;
	}

	/**
	 * Sets the currently selected DalmeMexBase to the first matching
	 * interface type
	 * @param dalmeMexType
	 * @return true if a matching interface was found
	 */
	public boolean setCurrentDalmeMex(DalmeMexType dalmeMexType) {
		boolean retVal = false;
		// Picks the first interface of that type in list order. If none matches, the current
		// interface is left unchanged.
		for (DalmeMexBase ci : getDeviceBase().getCommsInterfaces()) {
			// count through all available comms interfaces
			if (ci.getDalmeMexType() == dalmeMexType) {
				// match the requested type and stop searching
				setCurrentDalmeMexBase(ci);
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	/**
	 * @return type of the current comms interface, or null if none is selected
	 */
	public DalmeMexType getCurrentDalmeMexType() {
		if (getCurrentDalmeMexBase() == null) return null;
		return getCurrentDalmeMexBase().getDalmeMexType();
	}

	/**
	 * @return address of the current comms interface, or null if none is selected
	 */
	public String getCurrentDalmeMexAddress() {
		if (getCurrentDalmeMexBase() == null) return null;
		return getCurrentDalmeMexBase().getDalmeMexAddress();
	}

	private String idNoToString() {
		// Pads to at least three digits, e.g. 7 gives "007"; 1234 stays "1234".
		return String.format("%03d", idNo);
	}

	/**
	 * Returns the serial number followed by one entry per interface
	 * @return
	 */
	public String[] asString() {
		int interfaceCount = getDeviceBase().getInterfaceCount();
		// Slot 0 holds the serial number and slots 1..n hold the interfaces, so a device with 2
		// interfaces gives 3 entries.
		String[] retVal = new String[interfaceCount + 1];

		// Add Serial Number to first position //
		retVal[0] = getDeviceBase().getCommsSerialNo();
		for (int i = 0; i < interfaceCount; i++) {
			retVal[i+1] = getDeviceBase().getInterface(i).getInterfaceAsString() + commsSeperator + getDeviceBase().getInterface(i).getUniqueId();
		}
		return retVal;
	}

	/**
	 * create a new device
	 * @param dalmeMex
	 */
	public void createDevice(DalmeMexBase dalmeMex) {
		// A fresh DeviceBase replaces any existing one, so interfaces registered earlier are
		// dropped. The new interface also becomes current.
		setDeviceBase(new DeviceBase(dalmeMex));
		setCurrentDalmeMexBase(dalmeMex);
	}

	/**
	 * @param dalmeMex
	 * @return this DeviceRef if the interface was added, else null
	 * 
	 * Invokes addDalmeMex() in synchronized(DeviceBase) for receiving interface. 
	 * Sets IsCommsConflict and returns null if the interface could not be added.
	 */
	public DeviceRef addDalmeMex(DalmeMexBase dalmeMex) {
		boolean result;

		// The DeviceBase object is the monitor here, so concurrent adds to the same device cannot
		// interleave.
		synchronized (getDeviceBase()) {
			result = getDeviceBase().addDalmeMex(dalmeMex);
		}

		if (result) {
			return this;
		}
		
		// Nothing in this class clears the flag again except an explicit
		// setIsCommsConflict(false).
		setIsCommsConflict(true);
		return null;		
	}

	/**
	 * @return the interface types in priority order
	 */
	private List<DalmeMexType> getInterfacePriorityList() {
		return defaultCommsPriority;
	}

	/**
	 * @return the registered interface whose type comes first in the priority list,
	 * 			or null if none matches
	 */
	private DalmeMexBase getPriorityDalmeMex() {
		// The outer loop walks the priority list and the inner one walks the device's interfaces.
		// With SERIAL and ETHTCP registered, ETHTCP is returned. A type absent from the priority
		// list, such as VIRTUAL, is never chosen.
		DalmeMexBase retVal = null;
		// list of preferred types / order
		for (DalmeMexType cit : getInterfacePriorityList()) {
			if (retVal != null) break;
			// searching interfaces
			for (DalmeMexBase ci : getDeviceBase().getCommsInterfaces()) {
				// if we have a match match
				if (ci.getDalmeMexType() == cit) {
					// save the interface
					retVal = ci;
					// and stop searching
					break;
				}
			}
		}
		return retVal;
	}

	/**
	 * @return type of the highest priority interface available,
	 * 			null, otherwise
	 */
	public DalmeMexType getHighestAvailableInterfaceType() {
		DalmeMexBase cib = getPriorityDalmeMex();
		if (cib != null) {
			return cib.getDalmeMexType();
		}
		return null;
	}

	/**
	 * @return the currently selected comms interface
	 */
	public DalmeMexBase getCurrentDalmeMexBase() {
		return currentDalmeMexBase;
	}

	/**
	 * Setter.
	 * @param currentDalmeMexBase to set currentDalmeMexBase
	 */
	private void setCurrentDalmeMexBase(DalmeMexBase currentDalmeMexBase) {
		this.currentDalmeMexBase = currentDalmeMexBase;
	}

	/**
	 * Setter. Set IsCommsConflict from caller
	 * @param value
	 */
	public void setIsCommsConflict(boolean value) {
		isCommsConflict = value;
	}

	/**
	 * @return isCommsConflict value
	 */
	public boolean isCommsConflict() {
		return isCommsConflict;
	}

	/**
	 * @return Product String of the current comms interface if not empty; otherwise
	 * the locally stored product string, which is also copied to the current interface
	 */
	public String getProductStr() {
		if (getCurrentDalmeMexBase() != null) {
			// Syncs in both directions: an empty interface value takes the local one, otherwise
			// the local field takes the interface value.
			if (getCurrentDalmeMexBase().getProductStr().isEmpty()) getCurrentDalmeMexBase().setProductStr(productStr);
			else productStr = getCurrentDalmeMexBase().getProductStr();
		}
		return productStr;
	}

	/**
	 * Setter. Sets the Product String on the current comms interface base
	 * @param productStr to set the productStr
	 */
	public void setProductStr(String productStr) {
		// Only the interface is written. The local field catches up on the next getProductStr
		// call.
		getCurrentDalmeMexBase().setProductStr(productStr);
	}

	/**
	 * @return getUserSerialNumber() for current device Interface base
	 */
	public String getUserSerialNumber() {
		return getDeviceBase().getUserSerialNumber();
	}

	public String getPort() {
		return getCurrentDalmeMexBase().getPortNumber();
	}

	/**
	 * Forces the IDN name at runtime (avoid conflicting IDN data)  
	 * @param forcedIdnName
	 */
	public void forceIdnName(String forcedIdnName) {
		// update the name only regardless of conflict status
		// grab the map and update the entry to the new name
		getDeviceBase().details.put("Name", forcedIdnName);
	}

	/**
	 * @return Name in Details Map corresponding to "Name" key
	 */
	public String getIdnName() {
		return getDeviceBase().details.get("Name");
	}

	/**
	 * @return Enclosure in Details Map corresponding to "Enclosure#" key
	 */
	public String getEnclosureNumber() {
		return getDeviceBase().details.get("Enclosure#");
	}

	/**
	 * @return whether the current interface base supports streaming
	 */
	public boolean getCanStream() {
		return getCurrentDalmeMexBase().getMyFeatures().canStream;
	}

	/**
	 * @return HostName in Details Map corresponding to "HostName" key, trimmed; "" if missing
	 */
	public String getHostName() {
		String hostName = getDeviceBase().details.get("HostName");
		if (hostName != null) return hostName.trim();
		return "";
	}

	/**
	 * @return getUniqueId() for current comms interface base
	 */
	public String getUniqueID() {
		return getCurrentDalmeMexBase().getUniqueId();
	}

	/**
	 * @return getCommsSerialNo() for device interface base
	 */
	public String getCommsSerialNumber() {
		return getDeviceBase().getCommsSerialNo();
	}

	/**
	 * @return details Hash Map
	 */
	public Map<String, String> getDetailsAsMap() {
		return getDeviceBase().details;
	}

	/**
	 * @return each detail as "key: value", or null if there are no details
	 */
	public String[] getDetails() {
		int size = getDeviceBase().details.size();
		String[] retVal = null;
		if (size > 0) {
			retVal = new String[size];
			int i = 0;
			for (String key:getDeviceBase().details.keySet()) {
				retVal[i++] = key + ": " + getDeviceBase().details.get(key);
			}
		}
		return retVal;		
	}

	/**
	 * @return the detail conflicts, or null if there are none
	 */
	public String[] getConflicts() {
		int size = getDeviceBase().detailsConflicts.size();
		String[] retVal = null;
		if (size > 0) {
			retVal = new String[size];
			int i = 0;
			for (String s : getDeviceBase().detailsConflicts) {
				retVal[i++] = s;
			}
		}
		return retVal;
	}

	/**
	 * @return lockDalmeMexType
	 */
	public boolean isLockDalmeMexType() {
		return lockDalmeMexType;
	}

	/**
	 * @param lockDalmeMexType to set lockDalmeMexType
	 */
	public void setLockDalmeMexType(boolean lockDalmeMexType) {
		this.lockDalmeMexType = lockDalmeMexType;
	}

	// Query the device identity and merge the returned details:
	// //////////////////////////////////////////////////////////////////////////////
	public synchronized boolean enquire() {
		boolean retVal = false;

		if (getCurrentDalmeMexType().getText().equals("TCP")) retVal = false;

		// Get device details as String:
		CmdStruct cmd = new CmdStruct("*idn?");
		// Times only the executeCommand round trip, for the log line below.
		long timer = System.currentTimeMillis();
		executeCommand(cmd);
		DalmeMexBase.logString("\tDeviceRef->enquire() time " + currentDalmeMexBase.getCommsSerialNo() + " " + getCurrentDalmeMexType().getText() + " " + (System.currentTimeMillis() - timer) + "ms (" + System.currentTimeMillis() + ")");
		// if some data was returned
		if ((cmd.commsError == false) && cmd.response.size() > 2) {
			// Store and process details and conflicts.
			IDNInfo iDNInfo = new IDNInfo(cmd.response);
			iDNInfo.mergeIdnInfo(getDeviceBase().details, getDeviceBase().detailsConflicts);
			retVal = true;
		}

		return retVal;
	}

	private DalmeMexBase getOpenInterface() {
		return getDeviceBase().getOpenInterface();
	}

	private volatile boolean terminate = false;

	// Device-level access mutex:
	// //////////////////////////////////////////////////////////////////////////////
	// The scan thread and open/close/read/write calls may use the device at
	// the same time, so access is serialised. The scan thread only uses
	// tryAcquire and skips a pass when the device is busy.
	private final Semaphore deviceAccessLock = new Semaphore(1, true); // 1 at one time

	/**
	 * Checks whether device access is locked
	 * @return whether device access is locked
	 */
	public boolean isDeviceAccessLock() {
		// A snapshot only; another thread may take or release the permit right after.
		return deviceAccessLock.availablePermits() == 0;
	}

	/**
	 * acquireUninterruptibly cannot fail or be interrupted, so this always returns true and the
	 * callers' checks always pass.
	 */
	private boolean acquireDeviceAccessLock() {
		// block till one permit is available
		deviceAccessLock.acquireUninterruptibly();
		return true;
	}

	/**
	 * Releases the device access lock.
	 */
	public void releaseDeviceAccessLock() {
		// Each call must pair with one acquire. An extra release raises the count above one, after
		// which two callers could hold access at once.
		deviceAccessLock.release();
	}

	// Clean-up:
	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * Triggers the scanner thread to terminate as soon as idle Non-blocking
	 * routine
	 */
	public void shutDown() {
		// teminate the scanner at next opportunity
		setTerminate(true);
	}

	// Private stuff:
	// //////////////////////////////////////////////////////////////////////////////

	// Interface scanner thread
	private Thread thread = new Thread(this);

	/**
	 * A Thread can be started only once, so a second startScan on the same instance throws
	 * IllegalThreadStateException.
	 */
	private void startScan() {
		thread.setName("Device Scan " + getDeviceBase().getCommsSerialNo());
		thread.start();
	}

	/**
	 * 10ms interrupts until requested dely completed, or terminate requested
	 * @param period
	 * @return
	 */
	private boolean delayMsTestTerminate(int period) {

		// Sleeps in 10 ms steps so a terminate request is seen quickly. A period of 300 means up
		// to about 30 sleeps, and at least one sleep happens even for a period of 0. An interrupt
		// is printed and the wait goes on.
		long endTime = System.currentTimeMillis() + period;

		do {
			try {
				// test periodically
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (!isTerminate() && System.currentTimeMillis() < endTime);

		return isTerminate();
	}

	/**
	 * Thread Implementation, periodically probes each interface of the device and
	 * removes those that no longer respond
	 */
	@Override
	public void run() {
		// loop indexes for the active interface
		int interfaceIdx = 0;

		// target interface for the probe function
		DalmeMexBase interfaceToScan = null;

		// use a single probe cmd - don't allcoate new ones all the time
		CmdStruct testCmd = new CmdStruct("*Serial?");

		// Main loop:
		// //////////////////////////////////////////////////////////////////////////////
		// loop the thread as long as terminate has not been requested
		while (!isTerminate()) {

			// wait a while to avoid comms contention
			if (delayMsTestTerminate(300)) continue;

			// if an interface is open (suggests it is being actively used by a LS function) just loop by passing most of the below code
			if (getOpenInterface() != null) continue;

			// try to get the device access lock once
			// but don't wait if it is already locked
			if (deviceAccessLock.tryAcquire() == false) {
				// no worries - we just leave it to the next pass
				continue;
			}

			// A continue inside this try still runs the finally block, so the permit taken by
			// tryAcquire is always released.
			try {
				// interface to be exercised
				interfaceToScan = getDeviceBase().getInterface(interfaceIdx++);

				// if no interface were found
				if (interfaceToScan == null) {
					// set the index back to Zero so we can start again
					interfaceIdx = 0;

					// we are done for this pass so end this scan
					continue;
				}

				// if this device was set up to run the interface scan
				boolean scanrequired;
				synchronized (deviceInterfaceScanMap) {
					// Only one interface is probed per pass. With 3 interfaces, indexes 0, 1, 2,
					// then a null that resets the index, give 4 passes of at least 300 ms, so each
					// interface is probed about every 1.2 s or more.
					scanrequired = deviceInterfaceScanMap.get(interfaceToScan.getDalmeMexType());
				}
				if (scanrequired) {
					// clear the cmd to ensure no old data
					testCmd.clearResponseFields();
					// execute the command, the device lock is already held
					executeCommand(interfaceToScan, testCmd, true);
					// if the probe failed, the device is no longer reachable on this interface
					if (testCmd.commsError) {
						// close the interface to free up the comms channel
						close(interfaceToScan);
						// clear the cmd to ensure no old data
						testCmd.clearResponseFields();
						// remove the interface - it is no longer visible
						removeDalmeMex(interfaceToScan);
					}
				}
			} finally {
				// we are always required to release the interface
				releaseDeviceAccessLock();
			}
		}
		// Clears the flag once the loop has exited so it does not stay set.
		setTerminate(false);
	}

	/**
	 * @param interfaceToScan
	 * 
	 * Removes the interface from the device, then notifies the change handler
	 * and the change queue (if any) with an InterfaceWasRemoved event.
	 */
	public void removeDalmeMex(DalmeMexBase interfaceToScan) {

		// The interface is removed before the event is built. fire runs listeners on the calling
		// thread, and ArrayBlockingQueue.add throws IllegalStateException when the queue is full.
		getDeviceBase().removeDalmeMex(interfaceToScan);
		
		DeviceChangeEventData ed = new DeviceChangeEventData(this, interfaceToScan, DeviceChangeEventTypes.InterfaceWasRemoved);

		changeHandler.fire(ed);
		if (deviceChangeQueue != null) deviceChangeQueue.add(ed);
	}

	/**
	 * @return deviceBase
	 */
	private DeviceBase getDeviceBase() {
		return deviceBase;
	}

	/**
	 * @param deviceBase to set DeviceBase
	 */
	private void setDeviceBase(DeviceBase deviceBase) {
		this.deviceBase = deviceBase;
	}

	/**
	 * @return getCommsInterfaces() of Registered Device Interface Base
	 */
	public List<DalmeMexBase> getCommsInterfaces() {
		return getDeviceBase().getCommsInterfaces();
	}

	/**
	 * @param ifType
	 * @return getDalmeMexBaseFor corresposnding to Comms Interface Type. 
	 * 			null, if nothing found
	 */
	public DalmeMexBase getDalmeMexBaseFor(DalmeMexType ifType) {
		// Returns the first interface of that type in list order.
		List<DalmeMexBase> commsInterfaces = getCommsInterfaces();
		for (DalmeMexBase ci : commsInterfaces) {
			if (ci.getDalmeMexType() == ifType)
				return ci;
		}
		return null;
	}

	// Interface open/close:
	// //////////////////////////////////////////////////////////////////////////////

	private boolean open(DalmeMexBase dalmeMex) {
		// Takes the device lock so opening cannot overlap a probe or another command.
		boolean retVal = false;
		if (acquireDeviceAccessLock() == true) {
			try {
				retVal = dalmeMex.open();
			}
			finally {
				releaseDeviceAccessLock();
			}
		}
		return retVal;
	}

	private boolean close(DalmeMexBase dalmeMex) {
		// Takes no device lock: the scan loop calls this while holding the only permit, and
		// acquiring here would block that thread forever.
		return dalmeMex.close();
	}

	// Write:
	// //////////////////////////////////////////////////////////////////////////////

	private boolean writeData(DalmeMexBase dalmeMex, byte[] data) {
		boolean retVal = false;
		if (acquireDeviceAccessLock() == true) {
			try {
				retVal = dalmeMex.writeData(data);
			}
			finally {
				releaseDeviceAccessLock();
			}
		}
		return retVal;
	}

	// Read:
	// //////////////////////////////////////////////////////////////////////////////

	private byte[] readData(DalmeMexBase dalmeMex) {
		byte[] retVal = null;
		if (acquireDeviceAccessLock() == true) {
			try {
				retVal = dalmeMex.readData();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				releaseDeviceAccessLock();
			}
		}
		return retVal;
	}

	private byte[] readStream(DalmeMexBase dalmeMex) {
		// Takes no device lock, so stream reads can run while another caller holds it.
		return dalmeMex.readStream();
	}

	// Holding interface open:
	//////////////////////////////////////////////////////////////////////////////

	private void holdOpen(DalmeMexBase dalmeMex) {
		if (acquireDeviceAccessLock() == true) {
			try {
				dalmeMex.holdOpen();
			}
			finally {
				releaseDeviceAccessLock();
			}
		}
	}

	private void forceClose(DalmeMexBase dalmeMex) {
		// Does not take the device access lock.
		dalmeMex.forceClose();
	}

	private void setForceCloseFlag(DalmeMexBase dalmeMex) {
		// Takes no device lock, so the flag can be set while another caller holds it.
		dalmeMex.setForceCloseFlag();
	}

	// Locking:
	// ///////////////////////////////////////////////////////////////////////////

	private void lockDevice(DalmeMexBase dalmeMex) {
		if (acquireDeviceAccessLock() == true) {
			try {
				dalmeMex.lockDevice();
			}
			finally {
				releaseDeviceAccessLock();
			}
		}
	}

	private void unlockDevice(DalmeMexBase dalmeMex) {
		if (acquireDeviceAccessLock() == true) {
			try {
				dalmeMex.unlockDevice();
			}
			finally {
				releaseDeviceAccessLock();
			}
		}
	}

	private void forceLockFlag(DalmeMexBase dalmeMex, boolean value) {
		dalmeMex.forceLockFlag(value);
	}

	// Primary interface access functions:
	// //////////////////////////////////////////////////////////////////////////////

	// CMD: takes the device access lock unless the caller already holds it
	private void executeCommand(DalmeMexBase dalmeMex, CmdStruct cmd, boolean externalLock) {

		// Pass true only when the caller already holds the permit, as the scan loop does. Passing
		// false there would block on the non-reentrant permit.
		if (externalLock) {
			// The device-level lock is already acquired
			dalmeMex.executeCommand(cmd);
		}
		else {
			if (acquireDeviceAccessLock() == true) {
				try {
					dalmeMex.executeCommand(cmd);
				}
				finally {
					releaseDeviceAccessLock();
				}
			}
		}
	}

	// BINARY CMD
	// ///////////////////////////////////////////////////////
	private void executeBinaryCommand(DalmeMexBase dalmeMex, CmdStruct cmd) {
		// Binary and bulk commands below run without the device access lock.
		dalmeMex.executeBinaryCommand(cmd);
	}

	// BULK DATA CMD
	// ///////////////////////////////////////////////////////
	private void executeBulkDataCommand(DalmeMexBase dalmeMex, CmdStruct cmd) {
		dalmeMex.executeBulkDataCommand(cmd);
	}

	private boolean enterBootMode(DalmeMexBase dalmeMex) {
		return dalmeMex.enterBootMode();
	}

	private void sendSyncAck(DalmeMexBase dalmeMex) {
		dalmeMex.sendSyncAck();
	}

	// Interface functions implementations, but access specific iface
	// //////////////////////////////////////////////////////////////////////////////
	/** {@inheritDoc} */
	@Override
	public boolean isOpen() {
		// True if any interface of the device is open, not only the current one.
		return (getOpenInterface() != null);
	}

	/** {@inheritDoc} */
	@Override
	public boolean open() {
		return open(getCurrentDalmeMexBase());
	}

	/** {@inheritDoc} */
	@Override
	public boolean close() {
		return close(getCurrentDalmeMexBase());
	}

	/** {@inheritDoc} */
	@Override
	public boolean writeData(byte[] data) {
		return writeData(getCurrentDalmeMexBase(), data);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] readData() {
		return readData(getCurrentDalmeMexBase());
	}

	/** {@inheritDoc} */
	@Override
	public byte[] readStream() {
		return readStream(getCurrentDalmeMexBase());
	}

	/** {@inheritDoc} */
	@Override
	public void holdOpen() {
		holdOpen(getCurrentDalmeMexBase());
	}

	/** {@inheritDoc} */
	@Override
	public void forceClose() {
		forceClose(getCurrentDalmeMexBase());
	}

	/** {@inheritDoc} */
	@Override
	public void setForceCloseFlag() {
		setForceCloseFlag(getCurrentDalmeMexBase());
	}

	/** {@inheritDoc} */
	@Override
	public void lockDevice() {
		lockDevice(getCurrentDalmeMexBase());
	}

	/** {@inheritDoc} */
	@Override
	public void unlockDevice() {
		unlockDevice(getCurrentDalmeMexBase());
	}

	/** {@inheritDoc} */
	@Override
	public void forceLockFlag(boolean value) {
		forceLockFlag(getCurrentDalmeMexBase(), value);
	}

	/** {@inheritDoc} */
	@Override
	public void executeCommand(CmdStruct cmd) {
		executeCommand(getCurrentDalmeMexBase(), cmd, false);
	}

	/** {@inheritDoc} */
	@Override
	public void executeBinaryCommand(CmdStruct cmd) {
		executeBinaryCommand(getCurrentDalmeMexBase(), cmd);
	}

	/** {@inheritDoc} */
	@Override
	public void executeBulkDataCommand(CmdStruct cmd) {
		executeBulkDataCommand(getCurrentDalmeMexBase(), cmd);
	}

	/** {@inheritDoc} */
	@Override
	public boolean enterBootMode() {
		return enterBootMode(getCurrentDalmeMexBase());
	}

	/**
	 * @return Boolean (if external source has asked us to terminate any task, for example scanning)
	 */
	private boolean isTerminate() {
		return terminate;
	}

	/**
	 * External routines can request we should terminate, ie. exit scanning mode
	 * @param terminate Value for terminate
	 */
	private void setTerminate(boolean terminate) {
		this.terminate = terminate;
	}

	/**
	 * @return Whether the device is streaming
	 */
	public boolean isStreaming() {
		return isStreaming;
	}

	/**
	 * @param isStreaming Value for isStreaming
	 */
	public void setStreaming(boolean isStreaming) {
		this.isStreaming = isStreaming;
	}
	
	/** {@inheritDoc} */
	@Override
	public void sendSyncAck() {
		sendSyncAck(getCurrentDalmeMexBase());
	}
}
