package commandBase;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * One command to a device and what came back: text lines for a text command, bytes for a binary
 * command, a buffer for a bulk read.
 */
public class CmdStruct {

	public String command;
	public byte[] binCommand;

	public LinkedList<String> response = new LinkedList<String>();
	public boolean commsError = false;
	public byte[] bArray = null;
	public ByteBuffer bBuffer = null;

	/**
	 * Which kind of interface handled the command last.
	 */
	public String backEndDeviceHandler;
	/**
	 * Asks the interface to close its connection after this command instead of keeping it.
	 */
	public boolean forceCloseConnection = false;

	public CmdStruct(String command) {
		this.command = command;
	}

	public CmdStruct(byte[] binCommand) {
		this.binCommand = binCommand;
	}

	public void clearResponseFields() {
		response.clear();
		commsError = false;
		bArray = null;
		bBuffer = null;
	}

	/**
	 * Adds each line of the text to the response; empty lines are left out.
	 */
	public void addReplyStr(String str) {
		for (String line : str.split("\\r\\n|\\n|\\r")) {
			if (!line.isEmpty()) response.add(line);
		}
	}
}
