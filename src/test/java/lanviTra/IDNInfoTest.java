package lanviTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IDNInfoTest {

	@Test
	void parsesKeyValueLinesOfAnIdnReply() {
		IDNInfo idn = new IDNInfo(List.of("Name: Power Module", "Serial#: QTL1999-01-001",
				"Time: 12:30:01", "no key here", "Enclosure#: ", ">"));

		assertEquals("Power Module", idn.getProdString());
		assertEquals("QTL1999-01-001", idn.getSerialNo());
		// An empty field reads as not given, so the comms serial stays the module's own
		assertNull(idn.getEnclosureSerialNo());

		Map<String, String> details = new HashMap<>();
		idn.mergeIdnInfo(details, new ArrayList<>());
		// The value runs from the first colon; lines without a key are left out
		assertEquals(Map.of("Name", "Power Module", "Serial#", "QTL1999-01-001", "Time", "12:30:01"), details);
	}

	@Test
	void differingValueIsNotedOnceAsConflictAndHeldValueStays() {
		Map<String, String> details = new HashMap<>(Map.of("Name", "Power Module", "FW", "4.0"));
		List<String> conflicts = new ArrayList<>();
		IDNInfo other = new IDNInfo(List.of("Name: Other Module", "FW: 4.0", "Alias: bench"));

		other.mergeIdnInfo(details, conflicts);
		other.mergeIdnInfo(details, conflicts);

		assertEquals("Power Module", details.get("Name"));
		assertEquals("bench", details.get("Alias"));
		assertEquals(List.of("Name: Power Module / Other Module"), conflicts);
	}
}
