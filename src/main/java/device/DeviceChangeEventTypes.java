/*
 * Add and remove events, for whole devices and for single interfaces.
 */
package device;

public enum DeviceChangeEventTypes {
	DeviceWasAdded,
	DeviceWasRemoved,
	InterfaceWasAdded,
	InterfaceWasRemoved
}
