/*
 * Sends text commands to a module over one serial port at 115200 baud, 8 data bits, one stop bit,
 * no parity. executeCommand runs commands one at a time under a fair semaphore: it opens the port
 * if needed, flushes stale bytes, writes one CR LF line and reads until the reply ends at the '>'
 * prompt. A failure leaves a FAIL line and '>' in the response, with commsError set.
 */
package dalmeMexSerial;

import Quarch.CIGlobals;

import com.fazecast.jSerialComm.SerialPort;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * A module on a serial port. A text command goes as one line and the reply runs until a line that
 * is the '>' prompt, as over Telnet.
 */
public class DalmeMexSerial extends DalmeMexBase {

	private static final int baudRate = 115200;

	private final SerialPort serialPort;
	private final Semaphore cmdLock = new Semaphore(1, true);
	private boolean isHeldOpen = false;

	public DalmeMexSerial(SerialPort serialPort, String appName) {
		super(DalmeMexType.SERIAL, appName);
		this.serialPort = serialPort;
		setProductStr("");
		setDalmeMexAddress(serialPort.getSystemPortPath());
		setPortNumber(serialPort.getSystemPortPath());
		setUniqueId(serialPort.getSystemPortPath());
	}

	@Override
	protected String descriptionString() {
		return getDalmeMexType().getText() + " " + getUniqueId();
	}

	@Override
	public boolean isOpen() {
		return serialPort.isOpen();
	}

	@Override
	public boolean open() {
		if (serialPort.isOpen()) return true;
		serialPort.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		// Semi-blocking reads return as soon as any bytes arrive, or nothing after
		// defaultTCPTimeout ms, which is how a silent device is noticed.
		serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, CIGlobals.defaultTCPTimeout, 0);
		return serialPort.openPort();
	}

	/**
	 * Leaves a port that is held open as it is.
	 */
	@Override
	public boolean close() {
		if (isHeldOpen) return false;
		return serialPort.closePort();
	}

	@Override
	public void holdOpen() {
		isHeldOpen = open();
	}

	@Override
	public void forceClose() {
		isHeldOpen = false;
		// The flag is cleared first, else close would refuse to act.
		close();
	}

	@Override
	public boolean writeData(byte[] data) {
		return serialPort.writeBytes(data, data.length) == data.length;
	}

	/**
	 * @return what has arrived, waiting up to the TCP timeout for it, or null
	 */
	@Override
	public byte[] readData() {
		byte[] buff = new byte[4096];
		int len = serialPort.readBytes(buff, buff.length);
		// A read that times out empty gives null, which executeCommand treats as an unresponsive
		// device.
		return (len > 0) ? Arrays.copyOf(buff, len) : null;
	}

	@Override
	public byte[] readStream() {
		return readData();
	}

	@Override
	public void executeCommand(CmdStruct cmd) {
		cmd.clearResponseFields();
		cmd.backEndDeviceHandler = DalmeMexType.SERIAL.getAlt1Text();
		cmdLock.acquireUninterruptibly();
		// Only a port this call opened is closed afterwards, so a held-open port stays open.
		boolean wasOpen = serialPort.isOpen();
		try {
			if (!open()) {
				failCommand(cmd, "FAIL - Unable to open serial port " + serialPort.getSystemPortPath());
				return;
			}
			// A late reply to an earlier command is not this command's reply
			serialPort.flushIOBuffers();
			// Any CR or LF inside the command is stripped so the device sees exactly one line,
			// e.g. "*idn?\n" goes out as "*idn?\r\n".
			byte[] command = (cmd.command.replaceAll("(\\r|\\n)", "") + "\r\n").getBytes(StandardCharsets.UTF_8);
			if (!writeData(command)) {
				failCommand(cmd, "FAIL - Send Command Error");
				return;
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			String text = "";
			// Reading stops only when the trimmed text ends in '>' and that '>' starts the text or
			// a line: "Serial#: 1\r\n>" stops, while "Value->" keeps reading.
			while (!(text.startsWith(">") || text.contains("\n>")) || !text.endsWith(">")) {
				byte[] data = readData();
				if (data == null) {
					failCommand(cmd, "FAIL - Device unresponsive on " + serialPort.getSystemPortPath());
					return;
				}
				reply.write(data, 0, data.length);
				text = reply.toString(StandardCharsets.UTF_8).trim();
			}
			cmd.addReplyStr(text);
		} finally {
			if (!wasOpen) close();
			cmdLock.release();
		}
	}

	private static void failCommand(CmdStruct cmd, String message) {
		cmd.response.clear();
		cmd.response.add(message);
		cmd.response.add(">");
		cmd.commsError = true;
	}
}
