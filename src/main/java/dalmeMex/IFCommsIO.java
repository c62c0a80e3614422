package dalmeMex;

import commandBase.CmdStruct;

/**
 * The comms calls that every interface to a device answers, whatever carries them.
 */
public interface IFCommsIO {

	/**
	 * Asks the device to restart in its bootloader. Laid out as the USB lock commands are; the
	 * device answers with byte 2 set to 1 when it entered boot mode.
	 */
	byte[] ENTER_BOOTLOAD_COMMAND = new byte[]{
			0x02, 0x00, 0x00, 0x01, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	boolean isOpen();

	boolean open();

	boolean close();

	boolean writeData(byte[] data);

	byte[] readData();

	byte[] readStream();

	/**
	 * Opens the connection and keeps it open across commands until forceClose.
	 */
	void holdOpen();

	void forceClose();

	void lockDevice();

	void unlockDevice();

	void forceLockFlag(boolean b);

	void executeCommand(CmdStruct cmd);

	void executeBinaryCommand(CmdStruct cmd);

	void executeBulkDataCommand(CmdStruct cmd);

	boolean enterBootMode();

	void sendSyncAck();

	/**
	 * Marks the connection to be closed, not kept, when it is next released.
	 */
	void setForceCloseFlag();
}
