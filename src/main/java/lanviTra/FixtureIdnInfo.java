package lanviTra;

import java.util.List;
import java.util.Map;

/**
 * The fixture a module sits in, as its locate reply, mDNS record or *idn? reply names it.
 */
public class FixtureIdnInfo {

	private String name;
	private String fpga_1;

	public void setName(String name) {
		this.name = name;
	}

	public void setFpga_1(String fpga_1) {
		this.fpga_1 = fpga_1;
	}

	public void mergeFixtureIdnInfo(Map<String, String> details, List<String> detailsConflicts) {
		IDNInfo.mergeDetail(details, detailsConflicts, "Fixture", name);
		IDNInfo.mergeDetail(details, detailsConflicts, "Fixture FPGA", fpga_1);
	}
}
