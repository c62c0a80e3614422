/*
 * Checks, without a USB bus, how JalneLin decides that two entries are the same module and how
 * listNeDiff compares lists of them, then starts a USBScanner and checks that it reaches
 * INPROGRESS with nothing found.
 */
package jalneLin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Scan.DeviceScanState;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * No USB bus here: the rules that need none, and the scanner on a machine without modules.
 */
class JalneLinTest {

	/**
	 * Builds an entry with null handles from a bus address and a port path, written one byte per
	 * port into a buffer; at(5, 1, 4) is address 5 reached through ports 1 then 4.
	 */
	static JalneLin at(int address, int... ports) {
		ByteBuffer portNumbers = ByteBuffer.allocateDirect(ports.length);
		for (int port : ports) portNumbers.put((byte) port);
		return new JalneLin(null, null, address, portNumbers, "test");
	}

	@Test
	void aModuleIsKnownByItsAddressAndWholePortPath() {
		JalneLin module = at(5, 1, 4);

		assertTrue(module.matches(at(5, 1, 4)));
		assertFalse(module.matches(at(6, 1, 4)));
		// Same address but a different last port gives no match, so the address and every port
		// must agree.
		assertFalse(module.matches(at(5, 1, 3)));
		// a path that only begins the same is another place in the tree
		assertFalse(module.matchPortNumbers(ByteBuffer.wrap(new byte[]{1})));
		assertFalse(module.matchPortNumbers(ByteBuffer.wrap(new byte[]{1, 4, 2})));
	}

	@Test
	void listNeDiffKeepsTheEntriesThatTheOtherListLacks() {
		JalneLin kept = at(5, 1, 4);
		JalneLin gone = at(7, 2);
		List<JalneLin> now = List.of(at(5, 1, 4), at(9, 3, 1));

		// Entries are compared by matches, not identity: kept matches the fresh at(5, 1, 4) in
		// now, so only gone remains; reversed, at(9, 3, 1) is the one left.
		assertEquals(List.of(gone), JalneLin.listNeDiff(List.of(kept, gone), now));
		assertEquals(List.of(now.get(1)), JalneLin.listNeDiff(now, List.of(kept, gone)));
	}

	@Test
	void scannerStartsAndReportsItsState() throws Exception {
		USBScanner scanner = new USBScanner("test");
		// The state is NA until start is called.
		assertEquals(DeviceScanState.NA, scanner.getScanState());

		scanner.start();
		// Polls up to 50 times at 100 ms, about five seconds, since the state may change only
		// after start has returned.
		for (int i = 0; i < 50 && scanner.getScanState() != DeviceScanState.INPROGRESS; i++) Thread.sleep(100);
		assertEquals(DeviceScanState.INPROGRESS, scanner.getScanState());
		// No modules are attached here, so the detected list is empty.
		assertTrue(scanner.getDetectedDevicesList().isEmpty());
		scanner.shutdown();
	}
}
