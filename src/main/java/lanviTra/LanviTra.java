package lanviTra;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;

import java.util.ArrayList;
import java.util.List;

/**
 * One Ethernet interface of a module (TCP, REST or Telnet), as a locate reply, an mDNS record or
 * an identify found it. Its comms calls go to its IO object.
 */
public class LanviTra extends DalmeMexBase {

	/**
	 * Set while the interface is pinged for removal, cleared when the module answers a locate.
	 */
	public volatile boolean pendingResponseTimeout = false;

	// The same block that DalmeMexBase merges into the device details
	private final LocateDataBlock locateDataBlock;

	private EthIOBase eth_IO;

	public LanviTra(DalmeMexType commsType, LocateDataBlock locateDataBlock, IDNInfo idnInfo, String appName) {
		super(commsType, locateDataBlock, idnInfo, appName);
		this.locateDataBlock = locateDataBlock;
		setPortNumber(locateDataBlock.getPortStr(commsType));
		setUniqueId(locateDataBlock.getIpAddr() + ":" + getPortNumber());
		String productStr = (idnInfo == null) ? null : idnInfo.getProdString();
		setProductStr(productStr == null ? "" : productStr);
	}

	public LocateDataBlock getLocateDataBlock() {
		return locateDataBlock;
	}

	public void setEth_IO(EthIOBase eth_IO) {
		this.eth_IO = eth_IO;
	}

	public boolean isManualIndentify() {
		return locateDataBlock.isManualIdentify();
	}

	/**
	 * Same type, address and port, and the same serial number.
	 */
	public boolean matches(LanviTra other) {
		return matches(other.getLocateDataBlock(), other.getDalmeMexType())
				&& String.valueOf(getCommsSerialNo()).equals(String.valueOf(other.getCommsSerialNo()));
	}

	/**
	 * Same type, and the block gives the same address and port for that type.
	 */
	public boolean matches(LocateDataBlock other, DalmeMexType commsType) {
		return getDalmeMexType() == commsType
				&& String.valueOf(locateDataBlock.getIpAddr()).equals(String.valueOf(other.getIpAddr()))
				&& getPortNumber().equals(other.getPortStr(commsType));
	}

	/**
	 * @return the entries of a that match no entry of b
	 */
	public static List<LanviTra> listNeDiff(List<LanviTra> a, List<LanviTra> b) {
		List<LanviTra> retVal = new ArrayList<LanviTra>();
		for (LanviTra ai : a) {
			boolean found = false;
			for (LanviTra bi : b) {
				if (ai.matches(bi)) {
					found = true;
					break;
				}
			}
			if (!found) retVal.add(ai);
		}
		return retVal;
	}

	@Override
	protected String descriptionString() {
		return getDalmeMexType().getText() + " " + getUniqueId() + " " + getCommsSerialNo();
	}

	@Override
	public boolean isOpen() {
		return eth_IO.isOpen();
	}

	@Override
	public boolean open() {
		return eth_IO.open();
	}

	@Override
	public boolean close() {
		return eth_IO.close();
	}

	@Override
	public boolean writeData(byte[] data) {
		return eth_IO.writeData(data);
	}

	@Override
	public byte[] readData() {
		return eth_IO.readData();
	}

	@Override
	public byte[] readStream() {
		return eth_IO.readStream();
	}

	@Override
	public void holdOpen() {
		eth_IO.holdOpen();
	}

	@Override
	public void forceClose() {
		eth_IO.forceClose();
	}

	@Override
	public void lockDevice() {
		eth_IO.lockDevice();
	}

	@Override
	public void unlockDevice() {
		eth_IO.unlockDevice();
	}

	@Override
	public void forceLockFlag(boolean b) {
		eth_IO.forceLockFlag(b);
	}

	@Override
	public void executeCommand(CmdStruct cmd) {
		eth_IO.executeCommand(cmd);
	}

	@Override
	public void executeBinaryCommand(CmdStruct cmd) {
		eth_IO.executeBinaryCommand(cmd);
	}

	@Override
	public void executeBulkDataCommand(CmdStruct cmd) {
		eth_IO.executeBulkDataCommand(cmd);
	}

	@Override
	public void sendSyncAck() {
		eth_IO.sendSyncAck();
	}

	@Override
	public void setForceCloseFlag() {
		eth_IO.setForceCloseFlag();
	}
}
