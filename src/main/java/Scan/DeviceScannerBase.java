package Scan;

import dalmeMex.DalmeMexBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs one scanner on its own thread and keeps the list of interfaces it has detected. The thread
 * calls doScan() once and, while continuous scan is set, again after each scan-sleep time or at
 * once when forceScan() asks, until shutdown().
 */
public abstract class DeviceScannerBase implements Runnable {

	protected final Thread thread;
	protected final String appName;
	protected volatile boolean terminate = false;
	protected volatile boolean scanRunning = false;

	private final List<DeviceChangeListener> listeners = new CopyOnWriteArrayList<DeviceChangeListener>();
	private final List<DalmeMexBase> detectedDevices = new ArrayList<DalmeMexBase>();

	private volatile DeviceScanState scanState = DeviceScanState.NA;
	private volatile int scanSleepTime = 1000;
	private volatile boolean continuousScan = false;

	// Set by forceScan, cleared when the thread starts the next pass; guarded by itself
	private boolean scanRequested = false;
	private final Object scanRequestLock = new Object();

	public DeviceScannerBase(String threadName, String appName) {
		this.thread = new Thread(this, threadName);
		this.appName = appName;
	}

	protected abstract void doScan();

	public abstract int getScanTimeout();

	public void start() {
		thread.start();
	}

	@Override
	public void run() {
		while (!terminate) {
			doScan();
			synchronized (scanRequestLock) {
				// Without continuous scan only forceScan or shutdown wakes the thread
				long endTime = System.currentTimeMillis() + scanSleepTime;
				while (!scanRequested && !terminate) {
					long wait = continuousScan ? endTime - System.currentTimeMillis() : 0;
					if (continuousScan && wait <= 0) break;
					try {
						scanRequestLock.wait(wait);
					} catch (InterruptedException e) {
						terminate = true;
					}
				}
				scanRequested = false;
			}
		}
	}

	public void shutdown() {
		synchronized (scanRequestLock) {
			terminate = true;
			scanRequestLock.notifyAll();
		}
	}

	/**
	 * Asks the thread for a pass now instead of after its sleep.
	 */
	public void forceScan() {
		synchronized (scanRequestLock) {
			scanRequested = true;
			scanRequestLock.notifyAll();
		}
	}

	public void addListener(DeviceChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Adds the interface and tells the listeners, unless it is already in the list.
	 */
	protected void addToDeviceList(DalmeMexBase deviceInterface) {
		synchronized (detectedDevices) {
			if (detectedDevices.contains(deviceInterface)) return;
			detectedDevices.add(deviceInterface);
		}
		for (DeviceChangeListener listener : listeners) {
			listener.deviceChangeEvent(true, deviceInterface);
		}
	}

	/**
	 * Removes the interface and tells the listeners, unless it was not in the list.
	 */
	protected void removeFromDeviceList(DalmeMexBase deviceInterface) {
		synchronized (detectedDevices) {
			if (!detectedDevices.remove(deviceInterface)) return;
		}
		for (DeviceChangeListener listener : listeners) {
			listener.deviceChangeEvent(false, deviceInterface);
		}
	}

	/**
	 * @return a copy of the detected list, safe to walk while the scanner adds to it
	 */
	public List<DalmeMexBase> getDetectedDevicesList() {
		synchronized (detectedDevices) {
			return new ArrayList<DalmeMexBase>(detectedDevices);
		}
	}

	public void appendDevicesTo(List<DalmeMexBase> list) {
		list.addAll(getDetectedDevicesList());
	}

	public DeviceScanState getScanState() {
		return scanState;
	}

	public void setScanState(DeviceScanState scanState) {
		this.scanState = scanState;
	}

	/**
	 * @return the poll time in ms, or "" for a scanner that has none
	 */
	public String getScanTime() {
		return "";
	}

	/**
	 * Only scanners with a poll time take it.
	 */
	public void setScanTime(int scanTime) {
	}

	public int getScanSleepTime() {
		return scanSleepTime;
	}

	public void setScanSleepTime(int scanSleepTime) {
		this.scanSleepTime = scanSleepTime;
	}

	public void setContinuousScan(boolean continuousScan) {
		this.continuousScan = continuousScan;
	}

	/**
	 * Asks the interface for what it can do beyond its identity.
	 */
	protected void getInterfaceInformation(DalmeMexBase deviceInterface) {
		deviceInterface.getAdditionalInfo();
	}
}
