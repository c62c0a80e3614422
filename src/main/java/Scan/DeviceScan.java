/*
 * Finds devices over USB, Ethernet and, optionally, serial by running one scanner of each kind,
 * with this class listening to all of them. Every scanner reports additions and removals to
 * deviceChangeEvent. Those events update the shared device collection, fire the change handler
 * and, when one is set, go onto a client queue. The collection passed to start must be in place
 * before additions are recorded, and start runs only once. Shutdown stops each scanner and then
 * sends one removal event carrying a dummy device.
 */
package Scan;

import Quarch.QChangeHandler;
import Quarch.QChangeListener;

import dalmeMex.DalmeMexBase;
import dalmeMex.InterfaceChangeEventData;
import dalmeMex.InterfaceChangeEventTypes;

import lanviTra.EthScanner;

import dalmeMexSerial.SerialScanner;

import jalneLin.USBScanner;

import device.DeviceRefCollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class DeviceScan implements DeviceChangeListener
{
	// Concrete device scanners
	private final String appName;
	/**
	 * Shared instance set by initialize and null until then. If initialize has not run,
	 * getInstance returns null, or fails its assert when assertions are enabled.
	 */
	private static DeviceScan instance = null;
	private USBScanner usbScanner;
	private EthScanner ethScanner;
	private SerialScanner serialScanner;
	/**
	 * Optional sink for add and remove events. It stays null unless the two-argument start
	 * supplies one, and each event is then added to it as well.
	 */
	private ArrayBlockingQueue<InterfaceChangeEventData> interfaceChangeQueue = null;
	/**
	 * Read only in initialSetup, so it must be set before the first construction; changing it
	 * later neither adds nor drops the serial scanner.
	 */
	public static boolean scan_serial = true;

	// Aggregated scanner objects
	private final List<DeviceScannerBase> scanners = new ArrayList<DeviceScannerBase>();

	// Reference collection of scanned devices
	private DeviceRefCollection deviceCollection;

	// Config monitoring
	private QChangeHandler<InterfaceChangeEventData> changeHandler = new QChangeHandler<>();

	public DeviceScan(String appName) {
		this.appName = appName;
		initialSetup();
	}

	private void initialSetup()
	{
		// If building the USB scanner throws IOException, it is left out of the list and
		// usbScanner stays null, while Ethernet and serial scanning still go ahead.
		try
		{
			usbScanner = new USBScanner(appName);
			usbScanner.addListener(this);
			scanners.add(usbScanner);
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}

		ethScanner = new EthScanner(appName);
		ethScanner.addListener(this);
		scanners.add(ethScanner);

		if(scan_serial) {
			serialScanner = new SerialScanner(appName);
			serialScanner.addListener(this);
			scanners.add(serialScanner);
		}
	}

	static public DeviceScan initialize(String appName)
	{
		// Later calls return the first instance and ignore their appName.
		if (instance == null)
		{
			instance = new DeviceScan(appName);
		}

		return instance;
	}


	static public DeviceScan getInstance()
	{
		assert(instance != null);
		return instance;
	}

	private boolean hasStarted = false;

	// Start each scanner and keep the device reference collection from the container
	public boolean start(DeviceRefCollection deviceCollection)
	{
		// Only the first call stores the collection and starts the scanners; later calls return
		// false and keep the original collection.
		if (!hasStarted)
		{
			hasStarted = true;
			this.deviceCollection = deviceCollection;
			for (final DeviceScannerBase dsb : scanners)
			{
				dsb.start();
			}

			// Forces an immediate scan on every scanner right after they are started.
			refreshAll();
			return true;
		}
		return false;
	}



	public void addListener(QChangeListener<InterfaceChangeEventData> cl){
		changeHandler.addListener(cl);
	}
	
	public void removeListener(QChangeListener<InterfaceChangeEventData> cl){
		changeHandler.removeListener(cl);
	}

	// This one allows the client to grab the insert/ remove events from a queue
	public void start(ArrayBlockingQueue<InterfaceChangeEventData> interfaceChangeQueue, DeviceRefCollection deviceCollection)
	{
		// The queue is replaced even if start has already run, so a later call redirects events
		// without restarting any scanner.
		this.interfaceChangeQueue = interfaceChangeQueue;
		start(deviceCollection);
	}

	public void refreshAll() {
		for (final DeviceScannerBase dsb : scanners) {
			dsb.forceScan();
		}
	}

	public void enableMdns(boolean state) {
		for (final DeviceScannerBase dsb : scanners) {
			if (dsb instanceof EthScanner) {
				((EthScanner)dsb).setEnableMdns(state);
			}
		}
	}

	public boolean isMdnsEnabled() {
		for (final DeviceScannerBase dsb : scanners) {
			if (dsb instanceof EthScanner) {
				// Reports the setting of the first Ethernet scanner in the list, or false when
				// there is none.
				return ((EthScanner)dsb).isMdnsEnabled();
			}
		}
		return false;
	}

	public void shutdown()
	{
		for (final DeviceScannerBase dsb : scanners)
		{
			dsb.shutdown();
		}
		
		sendChangeEventExitMessage();
	}

	public void forceScan()
	{
		for (final DeviceScannerBase dsb : scanners)
		{
			dsb.forceScan();
		}
	}

	/**
	 * Leaves one line in response, such as "name[STATE] name[STATE 500mS poll]", with one part per
	 * scanner built from its thread name. The poll part appears only when getScanTime is
	 * non-empty, and the fallback text only when the scanner list is empty.
	 */
	public void getScanState(List<String> response)
	{
		String str = "";
		response.clear();
		for (final DeviceScannerBase dsb : scanners)
		{
			DeviceScanState scanState = dsb.getScanState();
			String scanTime = dsb.getScanTime();
			if(scanTime.isEmpty()) {
				str += (dsb.thread.getName() + "[" + scanState + "] ");
			} else {
				str += (dsb.thread.getName() + "[" + scanState + " " + dsb.getScanTime() + "mS poll] ");
			}
		}
		if(str.isEmpty()){
			response.add("No scans in progress");	
		}else{
			response.add(str.trim());
		}
	}

	// Get a list of all devices that have been found so far
	public List<DalmeMexBase> getDeviceScanList()
	{
		final List<DalmeMexBase> retval = new ArrayList<DalmeMexBase>();
		for (final DeviceScannerBase dsb : scanners)
		{
			dsb.appendDevicesTo(retval);
		}

		return retval;
	}

	/**
	 * True when at least one scanner is in the given state; every scanner is checked, with no
	 * early exit.
	 */
	public boolean matchScanState(DeviceScanState scanState)
	{
		boolean retVal = false;
		for (final DeviceScannerBase dsb : scanners)
		{
			if (dsb.getScanState() == scanState) retVal = true;
		}

		return retVal;
	}

	public void setScanTime(int scanTime) {
		for (final DeviceScannerBase dsb : scanners) {
			dsb.setScanTime(scanTime);
		}
	}
	
	/**
	 * addDeviceInterface drops the dummy's addition, so only an InterfaceWasRemoved event carrying
	 * it reaches listeners and the queue, where isDummy() marks it.
	 */
	public void sendChangeEventExitMessage(){
		DalmeMexBase dummyDevice = new DalmeMexBase(this.appName);
		dummyDevice.setDummy(true);
		addDeviceInterface(dummyDevice);
		removeDeviceInterface(dummyDevice);
	}

	@Override
	public void deviceChangeEvent(boolean wasAdded, DalmeMexBase deviceInterface)
	{
		// Both reach the device collection, the listeners and the queue.
		if (wasAdded) addDeviceInterface(deviceInterface);
		else removeDeviceInterface(deviceInterface);	   	   
	}

	/**
	 * Does nothing until start has stored a collection, so earlier devices are neither recorded
	 * nor announced. The entry is added before listeners and the queue are told.
	 */
	private void addDeviceInterface(DalmeMexBase deviceInterface)
	{
		if (deviceCollection != null) {
			if(!deviceInterface.isDummy()){
				deviceCollection.addDeviceEntry(deviceInterface);
				InterfaceChangeEventData ed = new InterfaceChangeEventData(deviceInterface, InterfaceChangeEventTypes.InterfaceWasAdded);
				changeHandler.fire(ed);
				if (interfaceChangeQueue != null) interfaceChangeQueue.add(ed);
			}
		}
	}

	/**
	 * Unlike an addition, a removal fires and queues even before start. Listeners are told before
	 * the entry leaves the collection.
	 */
	private void removeDeviceInterface(DalmeMexBase deviceInterface)
	{
		// Notify listeners and add an event to the event queue
		InterfaceChangeEventData ed = new InterfaceChangeEventData(deviceInterface, InterfaceChangeEventTypes.InterfaceWasRemoved);
		changeHandler.fire(ed);
		if (deviceCollection != null) deviceCollection.removeDeviceEntry(deviceInterface);
		if (interfaceChangeQueue != null) interfaceChangeQueue.add(ed);
	}

	public EthScanner getEthScanner() {
		return ethScanner;
	}

	public boolean identify(String str) {
		if (ethScanner == null) return false;
		return ethScanner.identify(str);
	}
}
