package dalmeMex;

/**
 * The kinds of comms interface a device can be reached over.
 */
public enum DalmeMexType {
	USB("USB", "usb"),
	ETHTCP("TCP", "tcp"),
	ETHREST("REST", "rest"),
	ETHTELNET("TELNET", "telnet"),
	SERIAL("SERIAL", "serial"),
	CONTROLLER("CONTROLLER", "controller"),
	VIRTUAL("VIRTUAL", "virtual");

	private final String text;
	private final String alt1Text;

	DalmeMexType(String text, String alt1Text) {
		this.text = text;
		this.alt1Text = alt1Text;
	}

	public String getText() {
		return text;
	}

	/**
	 * The lower-case form, as used in option strings.
	 */
	public String getAlt1Text() {
		return alt1Text;
	}
}
