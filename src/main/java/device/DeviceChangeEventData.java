/*
 * Immutable record of a device change: the device reference, the interface involved and which of
 * four change types happened. ListDevices prints the type, the device's serial number and the
 * interface type.
 */
package device;

import dalmeMex.DalmeMexBase;

/**
 * A device, or one of its interfaces, that was added or removed.
 */
public class DeviceChangeEventData {

	private final DeviceRef deviceRef;
	private final DalmeMexBase dalmeMex;
	private final DeviceChangeEventTypes eventType;

	public DeviceChangeEventData(DeviceRef deviceRef, DalmeMexBase dalmeMex, DeviceChangeEventTypes eventType) {
		this.deviceRef = deviceRef;
		this.dalmeMex = dalmeMex;
		this.eventType = eventType;
	}

	public DeviceRef getDeviceRef() {
		return deviceRef;
	}

	public DalmeMexBase getDalmeMex() {
		return dalmeMex;
	}

	public DeviceChangeEventTypes getEventType() {
		return eventType;
	}
}
