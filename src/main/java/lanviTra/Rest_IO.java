package lanviTra;

import Quarch.CIGlobals;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Text commands to a module over HTTP: each command is POSTed as the plain-text body of a request
 * to "/", and the body of the answer is the reply, in lines that end with the '>' prompt.
 */
public class Rest_IO extends EthIOBase {

	private static final int defaultPort = 80;

	public Rest_IO(String ipAddr, int portAsInt) {
		setCommsType(DalmeMexType.ETHREST);
		ipAddress = ipAddr;
		port = portAsInt;
	}

	/**
	 * HTTP holds no connection between commands: opening only finds the module's address.
	 */
	@Override
	public boolean open() {
		try {
			remoteIPAddress = InetAddress.getByName(ipAddress);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean close() {
		return true;
	}

	@Override
	public void executeCommand(CmdStruct cmd) {
		cmd.clearResponseFields();
		cmd.backEndDeviceHandler = getCommsType().getAlt1Text();
		if (!acquireCmdLock(cmd)) return;
		HttpURLConnection connection = null;
		try {
			String host = ipAddress.contains(":") ? "[" + ipAddress + "]" : ipAddress;
			connection = (HttpURLConnection) new URL("http", host, targetPort(defaultPort), "/").openConnection();
			connection.setConnectTimeout(CIGlobals.defaultTCPTimeout);
			// As long as TCP_IO waits for a reply over its five reads
			connection.setReadTimeout(5 * CIGlobals.defaultTCPTimeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(cmd.command.replaceAll("(\\r|\\n)", "").getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				cmd.addReplyStr(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			if (cmd.response.isEmpty() || !cmd.response.getLast().equals(">")) cmd.response.add(">");
		} catch (IOException e) {
			failCommand(cmd, "FAIL - REST I/O Error: " + e.getMessage());
		} finally {
			if (connection != null) connection.disconnect();
			cmdLock.release();
		}
	}

	// HTTP holds no connection to write to or read from, hold open or close
	@Override
	public boolean writeData(byte[] data) {
		return false;
	}

	@Override
	public byte[] readData() {
		return null;
	}

	@Override
	public byte[] readStream() {
		return null;
	}

	@Override
	public void holdOpen() {
		open();
	}

	@Override
	public void forceClose() {
	}

	@Override
	public void setForceCloseFlag() {
	}
}
