package Scan;

import static Scan.StandIn.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;
import dalmeMex.InterfaceChangeEventData;
import dalmeMex.InterfaceChangeEventTypes;

import device.DeviceChangeEventData;
import device.DeviceChangeEventTypes;
import device.DeviceRef;
import device.DeviceRefCollection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Ten stand-in modules, the first also on a serial link, found by the locate request at 127.0.0.1.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EthernetJobsTest {

	static final String FIRST = "QTL1999-01-001";
	static final String SECOND = "QTL1999-01-002";
	// all answer each locate request at once
	static final int MODULES = 10;
	/**
	 * The three Ethernet interface types that each module gets; serial is a fourth type, and only
	 * FIRST has it.
	 */
	static final EnumSet<DalmeMexType> ETHERNET = EnumSet.of(DalmeMexType.ETHTCP, DalmeMexType.ETHREST, DalmeMexType.ETHTELNET);

	static StandIn standIn;
	static DeviceScan scan;
	/**
	 * Taken just before the scan starts; the first test stops waiting 15 s after this time.
	 */
	static long scanStarted;
	static final ArrayBlockingQueue<InterfaceChangeEventData> interfaceQueue = new ArrayBlockingQueue<>(1000);
	static final ArrayBlockingQueue<DeviceChangeEventData> deviceQueue = new ArrayBlockingQueue<>(1000);
	/**
	 * Events from the collection's listener; a copy-on-write list lets tests iterate over it while
	 * more events are added.
	 */
	static final List<DeviceChangeEventData> heard = new CopyOnWriteArrayList<>();
	static final DeviceRefCollection devices = new DeviceRefCollection(deviceQueue);

	@BeforeAll
	static void start() throws Exception {
		List<String> args = new ArrayList<>(List.of("--serial", "/dev/ttyUSB9"));
		for (int i = 1; i <= MODULES; i++) args.add(String.format("QTL1999-01-%03d@127.0.0.%d", i, i + 1));
		standIn = new StandIn(args.toArray(new String[0]));
		// Registered before the scan starts, so no device event is missed.
		devices.addListener(heard::add);
		scanStarted = System.currentTimeMillis();
		scan = StandIn.startScan("127.0.0.1", interfaceQueue, devices);
		waitUntil("both modules on Ethernet, the first also on serial", 20, () -> {
			DeviceRef first = devices.getDeviceByCommsSerialNo(FIRST);
			DeviceRef second = devices.getDeviceByCommsSerialNo(SECOND);
			// FIRST needs four interface types: the three Ethernet ones plus serial.
			return first != null && second != null && first.getDalmeMexTypes().size() == 4
					&& second.getDalmeMexTypes().containsAll(ETHERNET);
		});
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
	}

	static DeviceRef device(String serialNo) {
		return devices.getDeviceByCommsSerialNo(serialNo);
	}

	/**
	 * Keeps the event types of one serial number in iteration order. An ArrayBlockingQueue
	 * iterator does not remove elements, so deviceQueue can be checked without draining it.
	 */
	static List<DeviceChangeEventTypes> eventsOf(Iterable<DeviceChangeEventData> events, String serialNo) {
		List<DeviceChangeEventTypes> types = new ArrayList<>();
		for (DeviceChangeEventData event : events) {
			if (event.getDeviceRef().getCommsSerialNumber().equals(serialNo)) types.add(event.getEventType());
		}
		return types;
	}

	/**
	 * Selects the interface, failing the test if the device lacks it, then runs the command; the
	 * caller reads the response from cmd after this returns.
	 */
	static CmdStruct command(DeviceRef device, DalmeMexType type, String command) {
		assertTrue(device.setCurrentDalmeMex(type));
		CmdStruct cmd = new CmdStruct(command);
		device.executeCommand(cmd);
		return cmd;
	}

	@Test
	void locateRepliesBecomeOneDeviceEachWithItsEthernetInterfacesAndEvents() throws Exception {
		// every reply to the first request counts, before the next request 20 s on
		waitUntil("every module", 20, () -> devices.getList().size() == MODULES || System.currentTimeMillis() > scanStarted + 15000);
		assertEquals(MODULES, devices.getList().size());
		for (String serialNo : List.of(FIRST, SECOND)) {
			assertTrue(device(serialNo).getDalmeMexTypes().containsAll(ETHERNET));
			List<DeviceChangeEventTypes> expected = List.of(DeviceChangeEventTypes.DeviceWasAdded,
					DeviceChangeEventTypes.InterfaceWasAdded, DeviceChangeEventTypes.InterfaceWasAdded);
			// The first three events of each serial number are the same in the listener list and
			// in the queue.
			assertEquals(expected, eventsOf(heard, serialNo).subList(0, 3));
			assertEquals(expected, eventsOf(deviceQueue, serialNo).subList(0, 3));
		}
		assertEquals("mod-01-001", device(FIRST).getHostName());
		assertEquals("mod-01-002", device(SECOND).getHostName());
	}

	@Test
	void serialLinkJoinsTheSameDeviceAndAnswers() {
		DalmeMexBase serial = device(FIRST).getDalmeMexBaseFor(DalmeMexType.SERIAL);
		// The address is the port that was passed with --serial.
		assertEquals("/dev/ttyUSB9", serial.getDalmeMexAddress());
		assertFalse(device(SECOND).getDalmeMexTypes().contains(DalmeMexType.SERIAL));

		CmdStruct cmd = command(device(FIRST), DalmeMexType.SERIAL, "*serial?");
		// The reply is one line with the serial number, then the prompt.
		assertEquals(List.of(FIRST, ">"), cmd.response);
	}

	@Test
	void idnAnswersOverEveryInterfaceAndEnquireFillsTheDetails() {
		DeviceRef first = device(FIRST);
		for (DalmeMexType type : List.of(DalmeMexType.ETHTCP, DalmeMexType.ETHREST, DalmeMexType.ETHTELNET, DalmeMexType.SERIAL)) {
			CmdStruct cmd = command(first, type, "*idn?");
			assertFalse(cmd.commsError, type.toString());
			assertTrue(cmd.response.contains("Serial#: " + FIRST), type + ": " + cmd.response);
			assertEquals(">", cmd.response.getLast());
		}
		CmdStruct unknown = command(first, DalmeMexType.ETHTCP, "no:such:command");
		// An unknown command still gets a reply, and that reply starts with FAIL:.
		assertTrue(unknown.response.getFirst().startsWith("FAIL:"));

		// FW appears in the details only after enquire.
		assertNull(first.getDetailsAsMap().get("FW"));
		assertTrue(first.enquire());
		assertEquals("Test Module QTL1999-01", first.getIdnName());
		assertEquals("1.000", first.getDetailsAsMap().get("FW"));
	}

	@Test
	void bootModeIsEnteredOverTcp() {
		DeviceRef second = device(SECOND);
		assertTrue(second.setCurrentDalmeMex(DalmeMexType.ETHTCP));
		assertTrue(second.enterBootMode());

		byte[] bin = new byte[64];
		bin[0] = 2;
		bin[3] = 1;
		bin[4] = 7;
		CmdStruct binary = new CmdStruct(bin);
		second.executeBinaryCommand(binary);
		assertFalse(binary.commsError);
		// After the binary packet and the sync ack, a text command still gets an answer over TCP.
		second.sendSyncAck();
		assertEquals(List.of(SECOND, ">"), command(second, DalmeMexType.ETHTCP, "*serial?").response);
	}

	@Test
	void bulkReadLeavesTheModulesBytesInOrder() {
		DeviceRef second = device(SECOND);
		assertTrue(second.setCurrentDalmeMex(DalmeMexType.ETHTCP));
		CmdStruct cmd = new CmdStruct("flash:read? 1300");
		second.executeBulkDataCommand(cmd);

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// Each line, such as "QTL1999-01-002:0000\n", is 20 bytes long, so 65 lines (numbered 0 to
		// 64) make exactly 1300 bytes; copyOf cuts off any overshoot.
		for (int i = 0; expected.size() < 1300; i++) {
			expected.writeBytes(String.format("%s:%04d\n", SECOND, i).getBytes(StandardCharsets.US_ASCII));
		}
		// Takes what the bulk read left in the buffer, from its position to its limit.
		byte[] data = new byte[cmd.bBuffer.remaining()];
		cmd.bBuffer.get(data);
		assertArrayEquals(java.util.Arrays.copyOf(expected.toByteArray(), 1300), data);
	}

	@Test
	void streamPacketsAreReadWhileTheConnectionIsHeldOpen() {
		DeviceRef second = device(SECOND);
		assertTrue(second.setCurrentDalmeMex(DalmeMexType.ETHTCP));
		// holdOpen keeps the TCP connection up, so the stream packets can still be read after the
		// command returns.
		second.holdOpen();
		assertTrue(second.isOpen());
		CmdStruct cmd = new CmdStruct("stream:start 3");
		second.executeCommand(cmd);
		assertEquals(List.of("OK", ">"), cmd.response);

		for (int i = 0; i < 3; i++) {
			// Each packet is its line repeated four times, numbered 0 to 2 for "stream:start 3".
			assertEquals((SECOND + " stream " + i + ";").repeat(4), new String(second.readStream(), StandardCharsets.US_ASCII));
		}
		second.forceClose();
		// forceClose drops the hold, so the interface reports closed.
		assertFalse(second.isOpen());
	}

	@Test
	void scanStatusNamesTheScannersAndListsWhatTheyFound() {
		List<String> state = new ArrayList<>();
		scan.getScanState(state);
		assertEquals(1, state.size());
		assertTrue(state.get(0).matches("USBScanner\\[\\w+] EthScanner\\[INPROGRESS 20000mS poll] SerialScanner\\[\\w+]"), state.get(0));

		scan.setScanTime(5000);
		scan.getScanState(state);
		assertTrue(state.get(0).contains("EthScanner[INPROGRESS 5000mS poll]"), state.get(0));
		// Puts back the 20000 ms that the scan started with.
		scan.setScanTime(20000);

		List<DalmeMexBase> found = scan.getDeviceScanList();
		// SECOND appears once per Ethernet interface in the scan list.
		assertEquals(3, found.stream().filter(d -> SECOND.equals(d.getCommsSerialNo())).count());
		assertTrue(found.containsAll(device(FIRST).getCommsInterfaces()));
		assertTrue(scan.matchScanState(DeviceScanState.INPROGRESS));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void shutdownEndsWithTheDummysRemovalAndEmptiesTheCollection() {
		scan.shutdown();
		InterfaceChangeEventData last = null;
		// The queue iterates oldest first, so this loop leaves the last event.
		for (InterfaceChangeEventData event : interfaceQueue) last = event;
		assertEquals(InterfaceChangeEventTypes.InterfaceWasRemoved, last.getEventType());
		assertTrue(last.getDalmeMex().isDummy());

		devices.shutDown();
		assertTrue(devices.getList().isEmpty());
	}
}
