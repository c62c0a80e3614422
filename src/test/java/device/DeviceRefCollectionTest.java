/*
 * Checks that DeviceRefCollection groups interfaces by comms serial into DeviceRef entries, posts
 * each device and interface change to its event queue, and picks each device's preferred interface
 * by type priority rather than by arrival order.
 */
package device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.jupiter.api.Test;

class DeviceRefCollectionTest {

	/**
	 * Builds an interface of the given type with only a comms serial, the key the collection
	 * groups by.
	 */
	static DalmeMexBase dalmeMex(DalmeMexType type, String serialNo) {
		DalmeMexBase dalmeMex = new DalmeMexBase(type, "test");
		dalmeMex.setCommsSerialNo(serialNo);
		return dalmeMex;
	}

	@Test
	void queueLearnsOfEveryDeviceThatComesAndGoes() {
		// A capacity of 10 leaves room for the three events expected.
		ArrayBlockingQueue<DeviceChangeEventData> queue = new ArrayBlockingQueue<>(10);
		DeviceRefCollection collection = new DeviceRefCollection(queue);
		DalmeMexBase tcp = dalmeMex(DalmeMexType.ETHTCP, "QTL1999-01-001");

		collection.addDeviceEntry(tcp);
		// Removing the device's only interface posts InterfaceWasRemoved and then
		// DeviceWasRemoved, because nothing is left; adding the first interface posts
		// DeviceWasAdded alone.
		collection.removeDeviceEntry(tcp);

		List<DeviceChangeEventTypes> events = new ArrayList<>();
		queue.forEach(event -> events.add(event.getEventType()));
		assertEquals(List.of(DeviceChangeEventTypes.DeviceWasAdded, DeviceChangeEventTypes.InterfaceWasRemoved,
				DeviceChangeEventTypes.DeviceWasRemoved), events);
		// After the removal no empty DeviceRef is left behind in the list.
		assertTrue(collection.getList().isEmpty());
	}

	@Test
	void highestPriorityInterfaceIsChosenWhateverTheOrderFound() {
		// The null queue shows that devices are built without any event queue.
		DeviceRefCollection collection = new DeviceRefCollection(null);
		collection.addDeviceEntry(dalmeMex(DalmeMexType.SERIAL, "QTL1999-01-001"));
		collection.addDeviceEntry(dalmeMex(DalmeMexType.ETHTELNET, "QTL1999-01-001"));
		// The three interfaces share one serial and become one device; the VIRTUAL one on the next
		// line has another serial and becomes a second device.
		collection.addDeviceEntry(dalmeMex(DalmeMexType.ETHTCP, "QTL1999-01-001"));
		collection.addDeviceEntry(dalmeMex(DalmeMexType.VIRTUAL, "QTL1999-01-002"));

		DeviceRef device = collection.getDeviceByCommsSerialNo("QTL1999-01-001");
		assertEquals(3, device.getCommsInterfaces().size());
		// ETHTCP is chosen although it was added last, after SERIAL and ETHTELNET.
		assertEquals(DalmeMexType.ETHTCP, device.getHighestAvailableInterfaceType());
		// a type outside the priority list is never chosen
		assertNull(collection.getDeviceByCommsSerialNo("QTL1999-01-002").getHighestAvailableInterfaceType());
	}
}
