package dalmeMex;

/**
 * The chip a device is built on. No chip type is named yet: DalmeMexBase only stores one.
 */
public enum DeviceChipType {
}
