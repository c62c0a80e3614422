package device;

import Quarch.QChangeHandler;
import Quarch.QChangeListener;

import dalmeMex.DalmeMexBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

public class DeviceRefCollection {

	// The collection of detected instruments being maintained:
	// //////////////////////////////////////////////////////////////////////////////

	private final List<DeviceRef> list = new ArrayList<DeviceRef>();

	// Manage change-synchronised access to the list:
	// //////////////////////////////////////////////////////////////////////////////

	private final Semaphore collectionAccessLock = new Semaphore(1, true);

	// Change notification:
	// //////////////////////////////////////////////////////////////////////////////
	//
	// A blocking queue (i.e. no need to poll)
	private ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue = null;

	// and a changeHandler object
	private QChangeHandler<DeviceChangeEventData> changeHandler = new QChangeHandler<DeviceChangeEventData>();

	// Constructor:
	// //////////////////////////////////////////////////////////////////////////////

	public DeviceRefCollection(ArrayBlockingQueue<DeviceChangeEventData> deviceChangeQueue) {
		// record reference to the blocking queue so we know where to push changed devices
		this.deviceChangeQueue = deviceChangeQueue;
	}

	public List<DeviceRef> getList() {
		// Returns the internal list itself, not a copy. The methods here guard it with
		// synchronized(list).
		return list;
	}

	// Adding and removing listeners:
	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * Adds new listener 
	 * @param cl new listener to set
	 */
	public void addListener(QChangeListener<DeviceChangeEventData> cl) {
		changeHandler.addListener(cl);
	}

	/**
	 * Removes listener
	 * @param cl listener interface
	 */
	public void removeListener(QChangeListener<DeviceChangeEventData> cl) {
		changeHandler.removeListener(cl);
	}

	// Locating and listing instruments::
	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * @param sNo
	 * @return Device Ref matching the serial number (case-insensitive) from the list if exists
	 * 			else Returns Null
	 */
	public DeviceRef getDeviceByCommsSerialNo(String sNo) {
		DeviceRef retVal = null;

		// Monitors are reentrant, so callers already holding the list lock, such as
		// addDeviceEntry, can call this. A null sNo matches nothing and gives null.
		synchronized (list) {

			for (DeviceRef dr : list) {
				// compare serial numbers
				String dSNo = dr.getCommsSerialNumber();
				// if we have matches
				if (dSNo.equalsIgnoreCase(sNo)) {
					// keep a copy
					retVal = dr;
					break;
				}
			}

			return retVal;
		}
	}

	/**
	 * @param dalmeMex
	 * 
	 * Ignored while shutting down or for a null interface.
	 * If a device with the same serial number exists, the interface is added to it
	 * when its interface list is empty or lacks this interface type.
	 * Otherwise a new device is added.
	 */
	public void addDeviceEntry(DalmeMexBase dalmeMex) {

		// Set by shutDown, so discoveries arriving during shutdown do not re-populate the list.
		if (shuttingDown == true) {
			return;
		}
		if (dalmeMex != null) {
			// Synch it - don't want more than one test running in parallel
			synchronized (list) {
				// fetch the serial number string based on type
				String sNo = dalmeMex.getCommsSerialNo();
				// check if we already have this serial number
				DeviceRef dr = getDeviceByCommsSerialNo(sNo);
				// if this is a new interface
				if (dr == null) {
					addNewDevice(dalmeMex);
				} else {
					if (dr.getDalmeMexTypes().isEmpty()) {
						addInterfaceToExisting(dalmeMex, dr);
					}
					// A type already on the device is not added again, so rediscovering the same
					// interface produces no event.
					if (dr.getDalmeMexTypes().contains(dalmeMex.getDalmeMexType()) == false) {
						addInterfaceToExisting(dalmeMex, dr);
					}
				}
			}
		}
	}

	/**
	 * @param dalmeMex new interface to be added
	 * @param dr existing DeviceRef
	 * 
	 * Registers the comms interface with the DeviceRef, then notifies the change handler
	 * and the change queue (if any) with an InterfaceWasAdded event.
	 */
	public void addInterfaceToExisting(DalmeMexBase dalmeMex, DeviceRef dr) {

		// A rejected interface sets the device's conflict flag; the event below is fired in either
		// case.
		dr.addDalmeMex(dalmeMex);

		DeviceChangeEventData ed = new DeviceChangeEventData(dr, dalmeMex, DeviceChangeEventTypes.InterfaceWasAdded);
		changeHandler.fire(ed);
		// The queue receives its own event object, distinct from the one given to listeners.
		if (deviceChangeQueue != null) deviceChangeQueue.add(new DeviceChangeEventData(dr, dalmeMex, DeviceChangeEventTypes.InterfaceWasAdded));
	}

	/**
	 * @param dalmeMex
	 * 
	 * Creates a new Device based on interface passed and appends it to the list,
	 * then notifies the change handler and the change queue (if any) with a
	 * DeviceWasAdded event.
	 */
	private void addNewDevice(DalmeMexBase dalmeMex) {

		// The new device shares this collection's queue and handler. Its scan thread is not
		// started here.
		DeviceRef dr = new DeviceRef(deviceChangeQueue, changeHandler, dalmeMex);
		// Called only from addDeviceEntry, which already holds the list lock.
		list.add(dr);

		DeviceChangeEventData ed = new DeviceChangeEventData(dr, dalmeMex, DeviceChangeEventTypes.DeviceWasAdded);
		changeHandler.fire(ed);
		if (deviceChangeQueue != null) deviceChangeQueue.add(ed);
	}

	/**
	 * @param commsDescriptor
	 * 
	 * Synchronised Method and Block. Removes the interface from the matching device;
	 * the device is removed from the list once it has no interfaces left
	 */
	public synchronized void removeDeviceEntry(DalmeMexBase commsDescriptor) {

		synchronized (list) {
			String sNo = commsDescriptor.getCommsSerialNo();
			// check if we already have this serial number
			DeviceRef dr = getDeviceByCommsSerialNo(sNo);
			// if we know this device
			if (dr != null) {
				// Fires InterfaceWasRemoved through the shared handler and queue before any
				// device-level event.
				dr.removeDalmeMex(commsDescriptor);
				// if there are no more interfaces left on the device
				if (dr.getDalmeMexTypes().size() == 0) {
					// remove from list
					list.remove(dr);
					DeviceChangeEventData ed = new DeviceChangeEventData(dr, commsDescriptor, DeviceChangeEventTypes.DeviceWasRemoved);
					changeHandler.fire(ed);
					if (deviceChangeQueue != null) deviceChangeQueue.add(ed);
				}
			}
		}
	}

	private volatile boolean shuttingDown = false;

	// CLean up:
	// //////////////////////////////////////////////////////////////////////////////
	public void shutDown() {
		// update the state to shutting down
		shuttingDown = true;
		// Under the list lock, so no entry is added or removed while the devices shut down
		synchronized (list) {
			// shut down each device in sequence
			for (DeviceRef dr: list) {
				try {
					// Only requests termination; each scan thread exits at its next check. Exceptions
					// are swallowed so one failing device does not stop the others.
					dr.shutDown();
				}
				catch (Exception e) {
					// be tolerant if there is a problem shutting down
				}
			}
			// clear the list
			list.clear();
		}
	}
}
