/*
 * Immutable record of one interface and whether it was found or lost; ListDevices prints each one
 * from the queue it hands the scan.
 */
package dalmeMex;

/**
 * A comms interface that a scanner found or lost.
 */
public class InterfaceChangeEventData {

	private final DalmeMexBase dalmeMex;
	private final InterfaceChangeEventTypes eventType;

	public InterfaceChangeEventData(DalmeMexBase dalmeMex, InterfaceChangeEventTypes eventType) {
		this.dalmeMex = dalmeMex;
		this.eventType = eventType;
	}

	public DalmeMexBase getDalmeMex() {
		return dalmeMex;
	}

	public InterfaceChangeEventTypes getEventType() {
		return eventType;
	}
}
