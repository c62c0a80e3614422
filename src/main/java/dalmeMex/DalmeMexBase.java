/*
 * Holds what is known about one communication interface: its type, address, product and serial
 * strings, chip, bootloader version, features, and the IDN, locate and fixture data. The IFCommsIO
 * methods here are defaults that do nothing or return false or null. enterBootMode and
 * getAdditionalInfo build commands and pass them through executeCommand and executeBinaryCommand,
 * so their results depend on how those are overridden. The class also derives values: a display
 * serial, a comms serial given the QTL prefix, and a part number cut from the serial.
 */
package dalmeMex;

import com.quarch.qc.logging.QuarchLoggerInterface;

import commandBase.CmdStruct;

import lanviTra.FixtureIdnInfo;
import lanviTra.IDNInfo;
import lanviTra.LocateDataBlock;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

//Parent class of all individual communication interfaces

public class DalmeMexBase implements IFCommsIO, QuarchLoggerInterface {

	/**
	 * Protected so that subclasses can set the type directly.
	 */
	protected DalmeMexType dalmeMexType;

	private String dalmeMexAddress;

	private String path = null;

	public boolean isValid;

	private String productStr;

	private String commsSerialNo;

	private String userSerialNumber;

	private String position;

	private DeviceChipType chipType = null;

	private float bootloaderVer; //version of bootloader

	private String partNo;

	private String portNumber;

	private boolean isDummy = false;

	public boolean isInUse;

	private boolean assignedToDevice = false;

	private DeviceInterfaceFeatures deviceInterfaceFeatures;

	private String uniqueId;

	private LocateDataBlock locateDataBlock = null;

	private IDNInfo idnInfo = null;

	private FixtureIdnInfo fixtureIdnInfo = null;
	
	private List<String> supportsResponse;

	/**
	 * Holds -1 until a scan time is stored; the atomic holder makes each read and write a single
	 * step.
	 */
	private AtomicLong lastScannedTime_mS = new AtomicLong(-1);
	
	/**
	 * Used for placeholder devices: only the features object is built, and type, address and
	 * serial stay unset.
	 */
	public DalmeMexBase(String appName) {
		this.deviceInterfaceFeatures = new DeviceInterfaceFeatures(appName);
	}

	/**
	 * The features object must exist before getDeviceInterfaceFeatures is used, and the type is
	 * stored before this object is passed to setFeaturesByDeviceType.
	 */
	public DalmeMexBase(DalmeMexType dalmeMexType, String appName){
		this.dalmeMexType = dalmeMexType;
		dalmeMexAddress = "";

		deviceInterfaceFeatures = new DeviceInterfaceFeatures(appName);
		getDeviceInterfaceFeatures().setFeaturesByDeviceType(this);

	}

	/**
	 * The serial is copied straight from the IDN data, bypassing setCommsSerialNo, so it gets no
	 * QTL prefix and no trimming.
	 */
	public DalmeMexBase(DalmeMexType interfaceType, LocateDataBlock locateDataBlock, IDNInfo idnInfo, String appName){
		this.dalmeMexType = interfaceType;
		this.dalmeMexAddress = locateDataBlock.getIpAddr();
		this.deviceInterfaceFeatures = new DeviceInterfaceFeatures(appName);

		this.locateDataBlock = locateDataBlock;
		this.idnInfo = idnInfo;

		if (idnInfo != null) this.commsSerialNo = idnInfo.getSerialNo();

		getDeviceInterfaceFeatures().setFeaturesByDeviceType(this);
	}

	public DalmeMexType getDalmeMexType() {
		return dalmeMexType;
	}

	public void setDalmeMexType(DalmeMexType interfaceType) {
		this.dalmeMexType = interfaceType;
	}

	public String getDalmeMexAddress() {
		return dalmeMexAddress;
	}

	public void setDalmeMexAddress(String dalmeMexAddress){
		this.dalmeMexAddress = dalmeMexAddress;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path){
		this.path = path;
	}
	

	public String getInterfaceAsString() {
		return dalmeMexType.getText();
	}

	protected boolean isEqual(DalmeMexBase l2Dev) {
		if (descriptionString().equals(l2Dev.descriptionString())) return true; else return false; 	
	}

	protected String descriptionString() {
		return null;
	}

	public void tidyUpRemoved() {}

	public void identifyDevice() {
		this.getDeviceInterfaceFeatures().setFeaturesByDeviceType(this);
	}

	public void setSupportsResponse(List<String> response){
		supportsResponse = response;
	}
	
	public void setStreamingSupported(boolean b) {
		getMyFeatures().canStream = b;
	}

	/**
	 * Sends conf:supports?, and a reply of at least two lines is kept as the supports response. A
	 * shorter reply falls back to rec:stream?, which marks streaming as supported when its first
	 * line does not start with FAIL: in any letter case.
	 */
	public void getAdditionalInfo() { //gets additional information about the device
		CmdStruct supportsCmd = new CmdStruct("conf:supports?");
		executeCommand(supportsCmd);
		if(supportsCmd.response.size() < 2){
			CmdStruct streamCmd = new CmdStruct("rec:stream?");
			executeCommand(streamCmd);
			if(streamCmd.response.size() >= 1){
				if(!streamCmd.response.get(0).toUpperCase().startsWith("FAIL:")){
					setStreamingSupported(true);
				}
			}
		}else{
			this.setSupportsResponse(supportsCmd.response);
		}
	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public boolean open() {
		logToDefault(Level.CONFIG, "Requested open connection to device");

		return false;
	}

	@Override
	public boolean close() {
		
		logToDefault(Level.CONFIG, "Requested close connection to device");
		return false;
	}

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
	}

	@Override
	public void forceClose() {		
	}

	@Override
	public void lockDevice() {		
	}

	@Override
	public void unlockDevice() {		
	}

	@Override
	public void forceLockFlag(boolean b) {		
	}

	@Override
	public void executeCommand(CmdStruct cmd) {		
	}

	@Override
	public void executeBinaryCommand(CmdStruct cmd) {		
	}

	@Override
	public void executeBulkDataCommand(CmdStruct cmd) {		
	}

	@Override
	public boolean enterBootMode() {

		boolean retVal = false;

		final CmdStruct cmd = new CmdStruct(ENTER_BOOTLOAD_COMMAND);

		this.executeBinaryCommand(cmd);

		logToDefault(Level.CONFIG, "Enter bootload command");

		// The reply must hold at least four bytes. For example, {0, 0, 1, 0} gives true, while a
		// three-byte reply or a third byte of 0 gives false.
		if ((cmd.bArray != null) && cmd.bArray.length >= 4)
		{
			final byte error = cmd.bArray[2]; //a value of 1 means the device entered boot mode

			if (error == 1) retVal = true;
		}
		logToDefault(Level.CONFIG, "Bootload = "+ retVal);

		return retVal;
	}	

	/**
	 * A user serial takes priority. Otherwise the comms serial is used, and one containing
	 * NO_SERIAL has the unique id appended, so "NO_SERIAL" with id "A1" becomes "NO_SERIAL-A1".
	 */
	public String getDisplaySerialNo()
	{		
		if (this.userSerialNumber == null){		
			//units without a serial number get their unique id appended
			String sNo = this.getCommsSerialNo();
			if (sNo.contains("NO_SERIAL")){
				sNo += "-" + this.getUniqueId();
			}
			return sNo; //This is the SN (contains NO_SERIAL) or the enclosure Serial number
		}else{
			return this.getUserSerialNumber();
		}
	}

	/**
	 * The enclosure serial from the IDN data, when present, overrides the stored comms serial.
	 */
	public String getCommsSerialNo() {
		if ((idnInfo != null) && (idnInfo.getEnclosureSerialNo() != null))
		{
			return idnInfo.getEnclosureSerialNo();
		}else{
			return commsSerialNo;
		}
	}

	/**
	 * A null serial on a product in "(Update Mode)" becomes "QTLBlank". An exact "NO_SERIAL" is
	 * kept without a prefix, and any other value gets "QTL" unless it already starts with qtl in
	 * any case. For example, "1234-56-789" is stored as "QTL1234-56-789" after trimming.
	 */
	public void setCommsSerialNo(String commsSerialNo) {

		if(commsSerialNo == null && this.getProductStr().contains("(Update Mode)")){
			commsSerialNo = "QTLBlank";
		}

		String prefix;
		if(commsSerialNo.equals("NO_SERIAL")){ // this stops NO_SERIAL being prepended with QTL
			prefix = "";								
		}else if(!commsSerialNo.toLowerCase().startsWith("qtl")){
			prefix = "QTL";
		}else{
			prefix = "";
		}
		
		this.commsSerialNo = prefix + commsSerialNo.trim();

	}

	public String getProductStr() {
		return productStr;
	}

	public void setProductStr(String productStr) {
		this.productStr = productStr;
	}

	public IDNInfo getIDNInfo() {
		return idnInfo;
	}

	public DeviceChipType getDeviceChipType() {
		return null;
	}

	public boolean isMultiMode() {
		return false;
	}

	public String getUserSerialNumber() {
		return userSerialNumber;
	}

	public void setUserSerialNumber(String userSerial) {
		this.userSerialNumber = userSerial;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public DeviceInterfaceFeatures getDeviceInterfaceFeatures() {
		return deviceInterfaceFeatures;
	}

	public void setDeviceInterfaceFeatures(
			DeviceInterfaceFeatures deviceInterfaceFeatures) {
		this.deviceInterfaceFeatures = deviceInterfaceFeatures;
	}

	public DeviceInterfaceData getMyFeatures() {
		return getDeviceInterfaceFeatures().getMyFeatures();
	}

	public DeviceChipType getChipType() {
		return chipType;
	}

	public void setChipType(DeviceChipType inChipType) {
		this.chipType = inChipType;
	}

	public float getBootloaderVer() {
		return bootloaderVer;
	}

	public void setBootloaderVer(float bootloaderVer) {
		this.bootloaderVer = bootloaderVer;
	}

	public String getPartNo() {
		return partNo;
	}

	public void setPartNo(String partNo) {		this.partNo = partNo;	}

	public boolean isDummy() {		return isDummy;	}

	public void setDummy(boolean isDummy) {		this.isDummy = isDummy;	}

	public String getUniqueId() {		return uniqueId;	}

	protected void setUniqueId(String uniqueId) {		this.uniqueId = uniqueId;	}

	public FixtureIdnInfo getFixtureIdnInfo() {		return fixtureIdnInfo;	}

	public void setFixtureIdnInfo(FixtureIdnInfo fixtureIdnInfo) {
		this.fixtureIdnInfo = fixtureIdnInfo;
	}

	/**
	 * Each info block that is present merges into the same map and conflict list, in the order
	 * IDN, locate, fixture.
	 */
	public void mergeDetails(Map<String, String> details,
			List<String> detailsConflicts) {
		if (this.idnInfo != null) this.idnInfo.mergeIdnInfo(details, detailsConflicts);
		if (this.locateDataBlock != null) this.locateDataBlock.mergeLocateInfo(details, detailsConflicts);
		if (this.fixtureIdnInfo != null) this.fixtureIdnInfo.mergeFixtureIdnInfo(details, detailsConflicts);		
	}

	public boolean isAssignedToDevice() {
		return assignedToDevice;
	}

	public void setAssignedToDevice(boolean assignedToDevice) {
		this.assignedToDevice = assignedToDevice;
	}

	/**
	 * Reads the stored field, not the enclosure serial that getCommsSerialNo may prefer. For
	 * example, "QTL1234-56-789" has hyphens at 7 and 10, giving "QTL1234-56"; a serial with fewer
	 * than two hyphens gives null.
	 */
	public String CalculatePartNumber()
	{
		if (commsSerialNo != null){
			return GetPartNumberFromSerialNumber(commsSerialNo);
		}
		return null;
	}



	private String GetPartNumberFromSerialNumber(String Number)
	{
		int[] Positions = SeparatorIndexes(Number);
		if (Positions.length < 2) return null; //if wrong number of separators return null

		return Number.substring(0, Positions[1]);
	}

	/**
	 * Find all indexes of the symbol '-'. Used to seperate top sections in serial number. 
	 * 
	 * @param string The string to search
	 * @return List of indexes
	 */

	private int[] SeparatorIndexes(String string) {

		// Sized to the string length, the largest possible hyphen count, then cut down to the
		// number actually found.
		int[] Indexes = new int[string.length()];		

		int counter = 0;
		for(int i = 0; i < string.length(); i++ ){ 
			if(string.charAt(i) == '-'){
				Indexes[counter] = i;
				counter++;
			}
		}
		return Arrays.copyOf(Indexes, counter);
	}

	public String getPortNumber() {
		return portNumber;
	}

	protected void setPortNumber(String portNumber) {		this.portNumber = portNumber;	}

	@Override
	public void sendSyncAck() {}
	
	@Override
	public void setForceCloseFlag() {}
	
	public void setLastScannedTime_mS(long lastScannedTime_mS) {
		this.lastScannedTime_mS.set(lastScannedTime_mS);
	}

	public long getLastScannedTime_mS() {
		return lastScannedTime_mS.get();
	}
	
    /**
     * Logs at INFO under the "EthScanner" name, with a leading space added to the message.
     */
    public static void logString(String str)
    {
        QuarchLoggerInterface.logToDefault("EthScanner", Level.INFO, " " + str);
    }
}
