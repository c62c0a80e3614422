package Scan;

import static Scan.StandIn.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;
import dalmeMex.InterfaceChangeEventData;

import device.DeviceChangeEventData;
import device.DeviceChangeEventTypes;
import device.DeviceRef;
import device.DeviceRefCollection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.jupiter.api.Test;

/**
 * A module on Ethernet and serial that stops answering and then goes. A stopped module on a
 * loopback address still answers ping, so the Ethernet scanner keeps its entries: the device
 * scan drops each interface that no longer answers, and the device goes with its serial port.
 */
class LostDeviceTest {

	@Test
	void interfacesThatStopAnsweringAreRemovedThenTheDevice() throws Exception {
		StandIn standIn = new StandIn("QTL1999-03-001@127.0.0.2", "--serial", "/dev/ttyUSB9");
		try {
			loseTheModule(standIn);
		} finally {
			standIn.stop();
		}
	}

	void loseTheModule(StandIn standIn) throws Exception {
		ArrayBlockingQueue<DeviceChangeEventData> queue = new ArrayBlockingQueue<>(1000);
		DeviceRefCollection devices = new DeviceRefCollection(queue);
		StandIn.startScan("127.0.0.1", new ArrayBlockingQueue<InterfaceChangeEventData>(1000), devices);
		waitUntil("the module on four interfaces", 20, () -> {
			DeviceRef device = devices.getDeviceByCommsSerialNo("QTL1999-03-001");
			return device != null && device.getDalmeMexTypes().size() == 4;
		});
		DeviceRef device = devices.getDeviceByCommsSerialNo("QTL1999-03-001");
		DalmeMexBase tcp = device.getDalmeMexBaseFor(DalmeMexType.ETHTCP);
		for (DalmeMexType type : device.getDalmeMexTypes()) device.setDeviceInterfaceScanFlag(type, true);
		device.startDeviceInterfaceScan();

		standIn.freeze();
		waitUntil("the interfaces to be dropped", 40, () -> device.getDalmeMexTypes().isEmpty());
		standIn.stop();
		waitUntil("the device to be removed", 10, () -> devices.getList().isEmpty());

		List<DeviceChangeEventTypes> events = new ArrayList<>();
		EnumSet<DalmeMexType> removed = EnumSet.noneOf(DalmeMexType.class);
		for (DeviceChangeEventData event : queue) {
			events.add(event.getEventType());
			if (event.getEventType() == DeviceChangeEventTypes.InterfaceWasRemoved) removed.add(event.getDalmeMex().getDalmeMexType());
		}
		assertEquals(EnumSet.of(DalmeMexType.ETHTCP, DalmeMexType.ETHREST, DalmeMexType.ETHTELNET, DalmeMexType.SERIAL), removed);
		assertEquals(DeviceChangeEventTypes.DeviceWasRemoved, events.get(events.size() - 1));
		assertEquals(1, events.stream().filter(e -> e == DeviceChangeEventTypes.DeviceWasRemoved).count());

		// A command to the stopped module fails, and does not hang
		CmdStruct cmd = new CmdStruct("*idn?");
		assertTimeoutPreemptively(Duration.ofSeconds(15), () -> tcp.executeCommand(cmd));
		assertTrue(cmd.commsError);
	}
}
