package Scan;

import dalmeMex.DalmeMexBase;

/**
 * Told by a scanner of each interface it adds to or removes from its detected list.
 */
public interface DeviceChangeListener {

	void deviceChangeEvent(boolean wasAdded, DalmeMexBase deviceInterface);
}
