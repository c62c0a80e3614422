/*
 * Sends text commands to a module over a TCP connection taken from the shared socket pool, and
 * reads each reply up to its prompt. A command opens a connection and gives it back afterwards,
 * unless the connection was already open or holdOpen kept it. forceClose and a failed command mark
 * the connection so that the pool closes it instead of keeping it idle.
 */
package lanviTra;

import Quarch.CIGlobals;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Text commands to a module over its Telnet port: each command goes as one line, and the reply
 * runs until a line that is the '>' prompt.
 */
public class Telnet_IO extends EthIOBase {

	private static final int defaultPort = 23;
	/**
	 * Set only by holdOpen, and only when opening succeeded; while it is set, close leaves the
	 * connection open.
	 */
	private boolean isHeldOpen = false;
	private volatile PooledSocket telnetSocket = null;

	public Telnet_IO(String ipAddr, int portAsInt) {
		setCommsType(DalmeMexType.ETHTELNET);
		ipAddress = ipAddr;
		port = portAsInt;
	}

	private boolean socketIsOpen() {
		return telnetSocket != null && !telnetSocket.isClosed();
	}

	private void openSocket() throws IOException {
		if (socketIsOpen()) return;
		InetAddress remoteAddress = InetAddress.getByName(ipAddress);
		// The pool may hand back an idle connection to the same address that another interface
		// opened, so the read timeout is set again each time; every read then waits at most
		// defaultTCPTimeout ms before it throws.
		telnetSocket = socketPool.acquireSocket(new InetSocketAddress(remoteAddress, targetPort(defaultPort)), CIGlobals.defaultTCPTimeout);
		telnetSocket.setSoTimeout(CIGlobals.defaultTCPTimeout);
		remoteIPAddress = telnetSocket.getInetAddress();
	}

	private void closeSocket() throws IOException {
		// releaseOrClose returns null, so the field is cleared and socketIsOpen turns false even
		// when the pool keeps the connection idle.
		if (telnetSocket != null) telnetSocket = telnetSocket.releaseOrClose();
	}

	@Override
	public boolean open() {
		try {
			openSocket();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean close() {
		if (!isHeldOpen) {
			try {
				closeSocket();
			} catch (IOException e) {
				return false;
			}
		}
		return !socketIsOpen();
	}

	@Override
	public void holdOpen() {
		isHeldOpen = open();
	}

	@Override
	public void forceClose() {
		// The hold is dropped first so that close really releases the connection, and the mark is
		// set before close because closeSocket clears the field.
		isHeldOpen = false;
		setForceCloseFlag();
		close();
	}

	@Override
	public void setForceCloseFlag() {
		if (telnetSocket != null) telnetSocket.setForceSocketClose(true);
	}

	@Override
	public boolean writeData(byte[] data) {
		try {
			telnetSocket.getOutputStream().write(data);
			telnetSocket.getOutputStream().flush();
			return true;
		} catch (IOException | NullPointerException e) {
			return false;
		}
	}

	/**
	 * @return what has arrived, waiting up to the TCP timeout for it, or null
	 */
	@Override
	public byte[] readData() {
		try {
			byte[] buff = new byte[4096];
			int len = telnetSocket.getInputStream().read(buff);
			return (len > 0) ? Arrays.copyOf(buff, len) : null;
		} catch (IOException | NullPointerException e) {
			return null;
		}
	}

	@Override
	public byte[] readStream() {
		return readData();
	}

	@Override
	public void executeCommand(CmdStruct cmd) {
		cmd.clearResponseFields();
		cmd.backEndDeviceHandler = getCommsType().getAlt1Text();
		if (!acquireCmdLock(cmd)) return;
		// Only a connection this call opened is given back at the end, and only when it is not
		// held.
		boolean wasOpen = socketIsOpen();
		try {
			openSocket();
			InputStream in = telnetSocket.getInputStream();
			// A late reply to an earlier command is not this command's reply
			in.skip(in.available());
			String command = cmd.command.replaceAll("(\\r|\\n)", "") + "\r\n";
			telnetSocket.getOutputStream().write(command.getBytes(StandardCharsets.UTF_8));
			telnetSocket.getOutputStream().flush();

			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			String text = "";
			// Reads until the trimmed text ends with '>' and that prompt starts the text or a
			// line: "OK\r\n>" stops, while "1.000>" keeps reading. A silent module ends the loop
			// through the read timeout.
			while (!(text.startsWith(">") || text.contains("\n>")) || !text.endsWith(">")) {
				int len = in.read(buff);
				if (len < 0) throw new IOException("Connection closed by module");
				reply.write(buff, 0, len);
				text = reply.toString(StandardCharsets.UTF_8).trim();
			}
			cmd.addReplyStr(text);
		} catch (IOException e) {
			// A failure may leave part of a reply unread, so the connection is marked to be closed
			// rather than pooled.
			cmd.forceCloseConnection = true;
			failCommand(cmd, "FAIL - Telnet I/O Error: " + e.getMessage());
		} finally {
			// The mark must come before closeSocket, which clears the field the mark is set
			// through.
			if (cmd.forceCloseConnection) setForceCloseFlag();
			if (cmd.forceCloseConnection || (!wasOpen && !isHeldOpen)) {
				try {
					closeSocket();
				} catch (IOException e) {
					// the connection is gone either way
				}
			}
			cmd.forceCloseConnection = false;
			cmdLock.release();
		}
	}
}
