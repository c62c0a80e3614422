package dalmeMex;

/**
 * What one comms interface of a device can do.
 */
public class DeviceInterfaceData {

	public boolean canStream = false;
}
