/*
 * Checks how DalmeMexBase normalises and reports serial numbers: the comms serial gains a prefix,
 * the display serial prefers a user-set value, an enclosure serial from an IDN reply replaces the
 * module's own, and the part number is cut from the serial. Each test builds interfaces directly,
 * with no scanner or connection.
 */
package dalmeMex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import lanviTra.IDNInfo;
import lanviTra.LocateDataBlock;

import org.junit.jupiter.api.Test;

class DalmeMexBaseTest {

	/**
	 * Sets only the comms serial on an ETHTCP interface, so the getters show just what the setter
	 * did to the value.
	 */
	static DalmeMexBase withSerial(String serialNo) {
		DalmeMexBase dalmeMex = new DalmeMexBase(DalmeMexType.ETHTCP, "test");
		dalmeMex.setCommsSerialNo(serialNo);
		return dalmeMex;
	}

	@Test
	void serialNumbersGetTheirPrefixExceptNoSerial() {
		// " 1234-01-005 " is trimmed and gains "QTL"; "qtl55", which already begins with the
		// prefix in lower case, is kept as given rather than prefixed again; "NO_SERIAL" stays
		// unprefixed.
		assertEquals("QTL1234-01-005", withSerial(" 1234-01-005 ").getCommsSerialNo());
		assertEquals("qtl55", withSerial("qtl55").getCommsSerialNo());
		assertEquals("NO_SERIAL", withSerial("NO_SERIAL").getCommsSerialNo());

		DalmeMexBase updateMode = new DalmeMexBase(DalmeMexType.USB, "test");
		updateMode.setProductStr("Module (Update Mode)");
		// A null serial on a product string ending in update mode reads back as "QTLBlank" rather
		// than null.
		updateMode.setCommsSerialNo(null);
		assertEquals("QTLBlank", updateMode.getCommsSerialNo());
	}

	@Test
	void displaySerialIsTheUserSerialElseTheCommsSerialWithTheUniqueIdWhenItHasNone() {
		DalmeMexBase noSerial = withSerial("NO_SERIAL");
		// With no real serial, the display serial appends the unique id after a dash: "NO_SERIAL"
		// and "7" give "NO_SERIAL-7".
		noSerial.setUniqueId("7");
		assertEquals("NO_SERIAL-7", noSerial.getDisplaySerialNo());
		assertEquals("QTL1234-01-005", withSerial("1234-01-005").getDisplaySerialNo());

		noSerial.setUserSerialNumber("bench-2");
		assertEquals("bench-2", noSerial.getDisplaySerialNo());
	}

	@Test
	void enclosureSerialTakesThePlaceOfTheModulesOwn() {
		LocateDataBlock locateDataBlock = new LocateDataBlock();
		locateDataBlock.setIpAddr("127.0.0.2");
		IDNInfo idnInfo = new IDNInfo(List.of("Serial#: QTL1999-01-001", "Enclosure#: QTL2000-01-009"));
		// This constructor takes the serial from the IDN reply, and the Enclosure# line wins over
		// Serial#.
		DalmeMexBase inEnclosure = new DalmeMexBase(DalmeMexType.ETHTCP, locateDataBlock, idnInfo, "test");

		assertEquals("QTL2000-01-009", inEnclosure.getCommsSerialNo());
		// the part number comes from the module's own serial
		assertEquals("QTL1999-01", inEnclosure.CalculatePartNumber());
	}

	@Test
	void partNumberRunsToTheSecondDash() {
		// "QTL1234-01-005" gives "QTL1234-01"; a serial with a single dash, or no serial at all,
		// gives null.
		assertEquals("QTL1234-01", withSerial("QTL1234-01-005").CalculatePartNumber());
		assertNull(withSerial("QTL1234-01").CalculatePartNumber());
		assertNull(new DalmeMexBase(DalmeMexType.USB, "test").CalculatePartNumber());
	}
}
