// Example: finds the modules on the network (or at the locate address given as the first
// argument), prints each one with its details and its answer to *idn?, then the events seen.
// Run it with Java's source launcher against the built classes; see README.md.

import Quarch.CIGlobals;

import Scan.DeviceScan;

import commandBase.CmdStruct;

import dalmeMex.InterfaceChangeEventData;

import device.DeviceChangeEventData;
import device.DeviceRef;
import device.DeviceRefCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ListDevices {

	public static void main(String[] args) throws InterruptedException {
		if (args.length > 0) CIGlobals.locateBroadcastAddress = args[0];
		// The library logs each step at INFO
		Logger.getLogger("").setLevel(Level.WARNING);

		ArrayBlockingQueue<DeviceChangeEventData> deviceEvents = new ArrayBlockingQueue<>(1000);
		ArrayBlockingQueue<InterfaceChangeEventData> interfaceEvents = new ArrayBlockingQueue<>(1000);
		DeviceRefCollection devices = new DeviceRefCollection(deviceEvents);

		DeviceScan scan = DeviceScan.initialize("ListDevices");
		scan.enableMdns(false);
		scan.start(interfaceEvents, devices);
		Thread.sleep(5000);

		for (DeviceRef device : new ArrayList<>(devices.getList())) {
			System.out.println(device.getCommsSerialNumber());
			System.out.println("  interfaces: " + Arrays.toString(device.asString()));
			System.out.println("  details:    " + Arrays.toString(device.getDetails()));
			device.setCurrentDalmeMex(device.getHighestAvailableInterfaceType());
			CmdStruct idn = new CmdStruct("*idn?");
			device.executeCommand(idn);
			System.out.println("  *idn? over " + device.getCurrentDalmeMexType() + ": " + idn.response);
		}

		System.out.println("Device events:");
		for (DeviceChangeEventData event : deviceEvents) {
			System.out.println("  " + event.getEventType() + " " + event.getDeviceRef().getCommsSerialNumber()
					+ " " + event.getDalmeMex().getDalmeMexType());
		}
		System.out.println("Interface events:");
		for (InterfaceChangeEventData event : interfaceEvents) {
			System.out.println("  " + event.getEventType() + " " + event.getDalmeMex().getDalmeMexType()
					+ " " + event.getDalmeMex().getCommsSerialNo());
		}

		scan.shutdown();
		devices.shutDown();
		// The locate threads run until the program ends
		System.exit(0);
	}
}
