package dalmeMex;

/**
 * Holds the features of one comms interface.
 */
public class DeviceInterfaceFeatures {

	private DeviceInterfaceData myFeatures = new DeviceInterfaceData();

	/**
	 * @param appName the application the interface belongs to; the features do not depend on it
	 */
	public DeviceInterfaceFeatures(String appName) {
	}

	/**
	 * Starts the interface's features afresh. No type has a feature until the device is asked:
	 * streaming is turned on by its answer to rec:stream? (DalmeMexBase.getAdditionalInfo).
	 */
	public void setFeaturesByDeviceType(DalmeMexBase dalmeMex) {
		myFeatures = new DeviceInterfaceData();
	}

	public DeviceInterfaceData getMyFeatures() {
		return myFeatures;
	}
}
