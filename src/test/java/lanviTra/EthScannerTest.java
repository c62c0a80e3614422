/*
 * Drives EthScanner on loopback addresses. One shared scanner with mDNS off is fed hand-built
 * locate replies through its packet queue, and its listener hands each added interface to a queue
 * that the tests drain by type. Other tests build their own scanners: one checks that identify
 * waits for a slow Telnet answer when REST is refused, one counts the process's sockets while
 * setup keeps failing, and one overrides ping to check which device a failed ping removes.
 */
package lanviTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Quarch.CIGlobals;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Locate replies built here go through the scanner's own processing queue, as received ones do.
 * Their module address is one that nobody serves, so the interfaces' questions fail at once.
 */
class EthScannerTest {

	/**
	 * Created once for every test; tests that post packets must take all the interfaces their
	 * replies add, or a later test would read them from the added queue.
	 */
	static EthScanner scanner;
	static final LinkedBlockingQueue<DalmeMexBase> added = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startScanner() {
		// The static global is set before the scanner is built and started, so its locate requests
		// go to localhost.
		CIGlobals.locateBroadcastAddress = "127.0.0.1";
		scanner = new EthScanner("test");
		scanner.setEnableMdns(false);
		// Only additions are queued; removal callbacks are ignored.
		scanner.addListener((wasAdded, dalmeMex) -> {
			if (wasAdded) added.add(dalmeMex);
		});
		scanner.start();
	}

	/**
	 * Writes one reply field: the tag byte, the raw value, then CR LF as its end.
	 */
	static void field(ByteArrayOutputStream packet, int tag, byte[] value) {
		packet.write(tag);
		packet.writeBytes(value);
		packet.write('\r');
		packet.write('\n');
	}

	static void field(ByteArrayOutputStream packet, int tag, String value) {
		// The text is written as US-ASCII bytes.
		field(packet, tag, value.getBytes(StandardCharsets.US_ASCII));
	}

	static DatagramPacket locateReply(String serial, int lastAddressByte) {
		return locateReply("", serial, lastAddressByte);
	}

	/**
	 * The header goes out as raw text before the first tag; the empty string gives a reply with no
	 * header.
	 */
	static DatagramPacket locateReply(String header, String serial, int lastAddressByte) {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.writeBytes(header.getBytes(StandardCharsets.US_ASCII));
		field(packet, 0x83, serial);
		field(packet, 0x89, "Power Analysis Module");
		field(packet, 0x84, "80");
		field(packet, 0x85, "9760");
		field(packet, 0x8A, "23");
		field(packet, 0x04, "pam-bench");
		field(packet, 0x05, new byte[]{127, 0, 0, (byte) lastAddressByte});
		field(packet, 0x02, new byte[]{0x00, 0x1a, 0x2b, 0x3c, 0x4d, (byte) 0xab});
		byte[] data = packet.toByteArray();
		return new DatagramPacket(data, data.length);
	}

	/**
	 * Waits up to 20 seconds for each of count interfaces and keys them by type, so a second
	 * interface of a type already taken would replace the first in the map.
	 */
	static Map<DalmeMexType, LanviTra> takeAdded(int count) throws InterruptedException {
		Map<DalmeMexType, LanviTra> byType = new HashMap<>();
		for (int i = 0; i < count; i++) {
			DalmeMexBase dalmeMex = added.poll(20, TimeUnit.SECONDS);
			assertNotNull(dalmeMex, "interface " + i + " not added");
			byType.put(dalmeMex.getDalmeMexType(), (LanviTra) dalmeMex);
		}
		return byType;
	}

	@Test
	void locateReplyBecomesOneInterfacePerPort() throws Exception {
		scanner.getPacketQ().add(locateReply("QTL1999-01-001", 201));

		// One reply carrying three port fields must yield exactly three interfaces, one per type.
		Map<DalmeMexType, LanviTra> byType = takeAdded(3);
		assertEquals("80", byType.get(DalmeMexType.ETHREST).getPortNumber());
		assertEquals("9760", byType.get(DalmeMexType.ETHTCP).getPortNumber());
		assertEquals("23", byType.get(DalmeMexType.ETHTELNET).getPortNumber());

		LanviTra tcp = byType.get(DalmeMexType.ETHTCP);
		assertEquals("QTL1999-01-001", tcp.getCommsSerialNo());
		assertEquals("127.0.0.201", tcp.getDalmeMexAddress());
		assertEquals("Power Analysis Module", tcp.getProductStr());
		// from the request it answers, not from the clock's zero, so the device can retire
		assertTrue(tcp.getLocateDataBlock().prevTimeToLocate < 20000, "" + tcp.getLocateDataBlock().prevTimeToLocate);
		// mergeDetails fills the map from the locate data; the six MAC bytes come out as
		// lower-case hex pairs joined by colons.
		Map<String, String> details = new HashMap<>();
		tcp.mergeDetails(details, new ArrayList<>());
		assertEquals("pam-bench", details.get("HostName"));
		assertEquals("00:1a:2b:3c:4d:ab", details.get("MAC Address"));
	}

	@Test
	void legacyHeaderIsSkippedAndAnOverLongFieldDropsTheReply() throws Exception {
		// more than the 32 bytes a serial number field holds
		scanner.getPacketQ().add(locateReply("QTL1999-01-0030000000000000000000000", 203));
		// The same fields after a text header; its interfaces must appear although the header
		// precedes the first tag.
		scanner.getPacketQ().add(locateReply("Quarch locate\r\nv1\r\n", "QTL1999-01-004", 204));

		// replies are decoded in turn: the over-long one, had it been taken, would come first
		for (LanviTra added : takeAdded(3).values()) {
			// All three interfaces must come from the reply at .204, so none came from the
			// over-long one at .203.
			assertEquals("QTL1999-01-004", added.getCommsSerialNo());
			assertEquals("127.0.0.204", added.getDalmeMexAddress());
		}
	}

	/**
	 * Answers each Telnet line after 300 ms, as a module that is slow to reply.
	 */
	static void answerSlowly(ServerSocket server, String serialNo) {
		// Accepts connections until the test closes the server, which ends accept with an
		// exception; each connection gets its own thread.
		try {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> {
					try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
						for (String line; (line = in.readLine()) != null; ) {
							// Waits 300 ms before each reply, so every probe sees a slow module.
							Thread.sleep(300);
							// "*serial?" is matched ignoring case and "*idn?" exactly; any other
							// line gets a FAIL reply, and each reply ends with CR LF and a ">"
							// prompt.
							String reply = line.equalsIgnoreCase("*serial?") ? serialNo
									: line.equals("*idn?") ? "Name: Slow Module\r\nSerial#: " + serialNo : "FAIL: unknown";
							socket.getOutputStream().write((reply + "\r\n>").getBytes(StandardCharsets.UTF_8));
						}
					} catch (IOException | InterruptedException e) {
						// the scanner closed the connection
					}
				}).start();
			}
		} catch (IOException e) {
			// the test closed the server
		}
	}

	@Test
	void identifyWaitsForTheProbesStillRunningWhenRestIsRefused() throws Exception {
		try (ServerSocket telnet = new ServerSocket(23, 5, InetAddress.getByName("127.0.0.31"))) {
			new Thread(() -> answerSlowly(telnet, "QTL1999-01-031")).start();

			// A fresh scanner, not the shared one, so no locate traffic is involved; identify must
			// return true from the Telnet answer.
			assertTrue(new EthScanner("test").identify("127.0.0.31"));
		}
	}

	static long openSockets() throws IOException {
		// Counts this process's descriptors that link to sockets, read from the Linux /proc
		// listing.
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().startsWith("socket:");
				} catch (IOException e) {
					// The listing's own descriptor can be closed by the time its link is read, so
					// it is left out of the count.
					return false; // the listing's own
				}
			}).count();
		}
	}

	@Test
	void setupThatFailsLeavesNothingOpenForItsRetries() throws Exception {
		// a stray space: no such address, so every setup pass fails after opening its first socket
		CIGlobals.locateBroadcastAddress = "127.0.0.1 ";
		EthScanner failing = new EthScanner("test");
		failing.setEnableMdns(false);
		try {
			// Started without try-with-resources, so the finally block shuts the scanner down and
			// restores the shared address for the other tests.
			failing.start();
			Thread.sleep(1000);
			// The baseline is taken after a second of failing passes, once the scanner's own
			// sockets are open.
			long open = openSockets();
			// a pass every 300 ms
			Thread.sleep(2000);
			// Two more seconds, about six more passes at 300 ms apart, must leave the count
			// unchanged.
			assertEquals(open, openSockets());
		} finally {
			failing.shutdown();
			CIGlobals.locateBroadcastAddress = "127.0.0.1";
		}
	}

	/**
	 * Builds locate data with only an address and TCP port 9760, marked as identified by hand or
	 * not.
	 */
	static LocateDataBlock tcpAt(String ipAddr, boolean byHand) {
		LocateDataBlock locateDataBlock = new LocateDataBlock();
		locateDataBlock.setIpAddr(ipAddr);
		locateDataBlock.setTcpPortStr("9760");
		locateDataBlock.setManualIdentify(byHand);
		return locateDataBlock;
	}

	static IDNInfo serialNo(String serialNo) {
		IDNInfo idnInfo = new IDNInfo();
		idnInfo.setSerialNo(serialNo);
		return idnInfo;
	}

	@Test
	void pingThatFailsRemovesTheDeviceItWasMadeForNotTheOneIdentifiedByHand() {
		EthScanner scanner = new EthScanner("test") {
			@Override
			public boolean pingModule(String ipAddress) {
				return !ipAddress.equals("127.0.0.42");
			}
		};
		// The .41 device is marked as identified by hand, the .42 one as found by the scan.
		scanner.createInterfaces(tcpAt("127.0.0.41", true), serialNo("QTL1999-01-041"), null);
		scanner.createInterfaces(tcpAt("127.0.0.42", false), serialNo("QTL1999-01-042"), null);

		// The result is read at once after forceScan, with no wait.
		scanner.forceScan();

		// Only the .41 device is left, since the ping to .42 fails.
		assertEquals(List.of("127.0.0.41"), scanner.getDetectedDevicesList().stream()
				.map(DalmeMexBase::getDalmeMexAddress).collect(Collectors.toList()));
	}
}
