package Scan;

import static Scan.StandIn.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;
import dalmeMex.InterfaceChangeEventData;

import device.DeviceRef;
import device.DeviceRefCollection;

import lanviTra.EthScanner;
import lanviTra.IDNInfo;
import lanviTra.LanviTra;
import lanviTra.LocateDataBlock;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Modules that the locate request does not reach (it goes to an address nobody serves): found by
 * identify, by a targeted locate request and through an mDNS record.
 */
class DirectDiscoveryTest {

	static StandIn standIn;
	static DeviceScan scan;
	static final DeviceRefCollection devices = new DeviceRefCollection(null);

	@BeforeAll
	static void start() throws Exception {
		// Each argument gives a module's serial number and the address it answers at.
		standIn = new StandIn("QTL1999-02-002@127.0.0.2", "QTL1999-02-003@127.0.0.3", "QTL1999-02-004@127.0.0.4");
		scan = StandIn.startScan("127.0.0.254", new ArrayBlockingQueue<InterfaceChangeEventData>(1000), devices);
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
	}

	@Test
	void identifyFindsTheModuleAtAnAddressAndMarksItIdentifiedByHand() throws Exception {
		// The device is absent before identify, so the device found afterwards comes from
		// identify.
		assertNull(devices.getDeviceByCommsSerialNo("QTL1999-02-003"));

		assertTrue(scan.identify("127.0.0.3"));

		waitUntil("the identified module", 10, () -> devices.getDeviceByCommsSerialNo("QTL1999-02-003") != null);
		DeviceRef device = devices.getDeviceByCommsSerialNo("QTL1999-02-003");
		// Every interface of the identified device carries the manual-identify flag from its
		// locate block.
		for (DalmeMexBase dalmeMex : device.getCommsInterfaces()) {
			assertTrue(((LanviTra) dalmeMex).isManualIndentify());
		}
	}

	@Test
	void targetedLocateRequestAddsTheModuleThatAnswers() throws Exception {
		EthScanner ethScanner = scan.getEthScanner();
		// The scanner's sockets are created before the targeted request is sent to 127.0.0.1.
		ethScanner.createSocketsList();
		ethScanner.sendTargetedUDPScan("127.0.0.1");

		// Each socket takes one reply: the stand-in's first module answers first
		waitUntil("the module that answered", 10, () -> {
			DeviceRef device = devices.getDeviceByCommsSerialNo("QTL1999-02-002");
			return device != null && device.getDalmeMexTypes().size() == 3;
		});
	}

	@Test
	void mdnsRecordBecomesAModuleWithoutMulticast() throws Exception {
		ServiceInfo record = ServiceInfo.create("_http._tcp.local.", "module", 80, 0, 0,
				Map.of("83", "QTL1999-02-004", "80", "Test Module QTL1999-02", "85", "9760", "84", "80", "88", "23", "8C", "Fixture A"));
		Method addAddress = ServiceInfoImpl.class.getDeclaredMethod("addAddress", Inet4Address.class);
		addAddress.setAccessible(true);
		addAddress.invoke(record, InetAddress.getByName("127.0.0.4"));

		EthScanner ethScanner = scan.getEthScanner();
		LocateDataBlock locateDataBlock = new LocateDataBlock();
		IDNInfo idnInfo = new IDNInfo();
		// The record's fields fill the locate block and the IDN info, which createInterfaces then
		// turns into interfaces, together with the fixture details from the same record.
		ethScanner.setLocateBlockProperties(record, locateDataBlock);
		ethScanner.setIDNInfo(record, idnInfo);
		ethScanner.createInterfaces(locateDataBlock, idnInfo, ethScanner.createFixtureInfo(record));

		waitUntil("the module from its record", 10, () -> devices.getDeviceByCommsSerialNo("QTL1999-02-004") != null);
		DeviceRef device = devices.getDeviceByCommsSerialNo("QTL1999-02-004");
		// All three Ethernet interface types come from this one record.
		assertEquals(EnumSet.of(DalmeMexType.ETHTCP, DalmeMexType.ETHREST, DalmeMexType.ETHTELNET), device.getDalmeMexTypes());
		// The fixture and the IDN name come from the record's text entries.
		assertEquals("Fixture A", device.getDetailsAsMap().get("Fixture"));
		assertEquals("Test Module QTL1999-02", device.getIdnName());
	}
}
