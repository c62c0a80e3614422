package lanviTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import Quarch.CIGlobals;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Locate replies built here go through the scanner's own processing queue, as received ones do.
 * Their module address is one that nobody serves, so the interfaces' questions fail at once.
 */
class EthScannerTest {

	static EthScanner scanner;
	static final LinkedBlockingQueue<DalmeMexBase> added = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startScanner() {
		CIGlobals.locateBroadcastAddress = "127.0.0.1";
		scanner = new EthScanner("test");
		scanner.setEnableMdns(false);
		scanner.addListener((wasAdded, dalmeMex) -> {
			if (wasAdded) added.add(dalmeMex);
		});
		scanner.start();
	}

	static void field(ByteArrayOutputStream packet, int tag, byte[] value) {
		packet.write(tag);
		packet.writeBytes(value);
		packet.write('\r');
		packet.write('\n');
	}

	static void field(ByteArrayOutputStream packet, int tag, String value) {
		field(packet, tag, value.getBytes(StandardCharsets.US_ASCII));
	}

	static DatagramPacket locateReply(String serial, int lastAddressByte) {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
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

		Map<DalmeMexType, LanviTra> byType = takeAdded(3);
		assertEquals("80", byType.get(DalmeMexType.ETHREST).getPortNumber());
		assertEquals("9760", byType.get(DalmeMexType.ETHTCP).getPortNumber());
		assertEquals("23", byType.get(DalmeMexType.ETHTELNET).getPortNumber());

		LanviTra tcp = byType.get(DalmeMexType.ETHTCP);
		assertEquals("QTL1999-01-001", tcp.getCommsSerialNo());
		assertEquals("127.0.0.201", tcp.getDalmeMexAddress());
		assertEquals("Power Analysis Module", tcp.getProductStr());
		Map<String, String> details = new HashMap<>();
		tcp.mergeDetails(details, new ArrayList<>());
		assertEquals("pam-bench", details.get("HostName"));
		assertEquals("00:1a:2b:3c:4d:ab", details.get("MAC Address"));
	}
}
