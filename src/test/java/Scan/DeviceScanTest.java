/*
 * Checks that an interface reported to a started DeviceScan reaches its listener and its queue in
 * the same order, and that shutdown ends with the removal of a dummy interface.
 */
package Scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Quarch.CIGlobals;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;
import dalmeMex.InterfaceChangeEventData;
import dalmeMex.InterfaceChangeEventTypes;

import device.DeviceRefCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.jupiter.api.Test;

class DeviceScanTest {

	@Test
	void addedInterfaceReachesListenersAndQueueAndExitMessageComesLast() {
		// Nothing answers the locate request there, and no serial port is probed
		CIGlobals.locateBroadcastAddress = "127.0.0.254";
		DeviceScan.scan_serial = false;
		DeviceScan scan = new DeviceScan("test");
		scan.enableMdns(false);
		List<InterfaceChangeEventData> heard = new ArrayList<>();
		scan.addListener(heard::add);
		ArrayBlockingQueue<InterfaceChangeEventData> queue = new ArrayBlockingQueue<>(10);
		DeviceRefCollection collection = new DeviceRefCollection(null);
		scan.start(queue, collection);

		DalmeMexBase tcp = new DalmeMexBase(DalmeMexType.ETHTCP, "test");
		tcp.setCommsSerialNo("QTL1999-01-001");
		// Reported directly as added, as a scanner would report a module it found.
		scan.deviceChangeEvent(true, tcp);
		scan.shutdown();

		// The listener and the queue get the same two events: the added TCP interface, then the
		// dummy's removal that shutdown sends.
		assertEquals(List.copyOf(queue), heard);
		assertEquals(2, heard.size());
		assertEquals(InterfaceChangeEventTypes.InterfaceWasAdded, heard.get(0).getEventType());
		assertEquals(tcp, heard.get(0).getDalmeMex());
		assertEquals(InterfaceChangeEventTypes.InterfaceWasRemoved, heard.get(1).getEventType());
		assertTrue(heard.get(1).getDalmeMex().isDummy());
		// The added interface also shows up as one device in the collection given to start.
		assertEquals(1, collection.getList().size());
	}
}
