package lanviTra;

import Quarch.CIGlobals;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexType;
import dalmeMex.IFCommsIO;

import java.net.InetAddress;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * What the Ethernet interfaces (TCP, REST, Telnet) share: the module's address and port, the
 * lock that keeps one command at a time, and the pool their connections come from.
 */
public abstract class EthIOBase implements IFCommsIO {

	protected String ipAddress;
	protected int port = -1;
	/**
	 * A port to use in place of port; -1 for none.
	 */
	protected int overridePort = -1;
	/**
	 * The module's address as the last successful open reached it.
	 */
	protected InetAddress remoteIPAddress = null;

	/**
	 * A fair single-permit semaphore makes commands run one at a time, in arrival order.
	 */
	protected final Semaphore cmdLock = new Semaphore(1, true);
	protected final SocketPool socketPool = new SocketPool();

	private DalmeMexType commsType;

	public DalmeMexType getCommsType() {
		return commsType;
	}

	public void setCommsType(DalmeMexType commsType) {
		this.commsType = commsType;
	}

	/**
	 * @return the port to connect to: the override, else the given port, else the default
	 */
	protected int targetPort(int defaultPort) {
		if (overridePort != -1) return overridePort;
		if (port != -1) return port;
		return defaultPort;
	}

	/**
	 * True while this interface holds a connection taken from its pool.
	 */
	@Override
	public boolean isOpen() {
		return socketPool.isHoldingSocket();
	}

	/**
	 * Boot mode is entered through the interface's binary command (DalmeMexBase.enterBootMode).
	 */
	@Override
	public boolean enterBootMode() {
		return false;
	}

	/**
	 * Waits up to CIGlobals.semaphoreTimeout for the command before to finish.
	 *
	 * @return true with cmdLock held; false with the command failed
	 */
	protected boolean acquireCmdLock(CmdStruct cmd) {
		try {
			if (cmdLock.tryAcquire(CIGlobals.semaphoreTimeout, TimeUnit.MILLISECONDS)) return true;
			failCommand(cmd, "FAIL - System busy, command timed out waiting for previous to complete.");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			failCommand(cmd, "FAIL - Command interrupted.");
		}
		return false;
	}

	protected static void failCommand(CmdStruct cmd, String message) {
		cmd.response.clear();
		cmd.response.add(message);
		cmd.response.add(">");
		cmd.commsError = true;
	}

	/**
	 * Only TCP carries binary commands.
	 */
	@Override
	public void executeBinaryCommand(CmdStruct cmd) {
		cmd.clearResponseFields();
		cmd.commsError = true;
	}

	/**
	 * Only TCP carries bulk reads.
	 */
	@Override
	public void executeBulkDataCommand(CmdStruct cmd) {
		cmd.clearResponseFields();
		cmd.commsError = true;
	}

	// An Ethernet module needs no lock and no sync ack
	@Override
	public void lockDevice() {
	}

	@Override
	public void unlockDevice() {
	}

	@Override
	public void forceLockFlag(boolean value) {
	}

	@Override
	public void sendSyncAck() {
	}
}
