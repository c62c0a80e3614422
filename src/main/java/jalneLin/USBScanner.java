package jalneLin;

import Scan.DeviceScanState;
import Scan.DeviceScannerBase;

import com.quarch.qc.utils.DebugUtil;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexBase;

import lanviTra.FixtureIdnInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.usb4java.BufferUtils;
import org.usb4java.ConfigDescriptor;
import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.EndpointDescriptor;
import org.usb4java.Interface;
import org.usb4java.InterfaceDescriptor;
import org.usb4java.LibUsb;

public class USBScanner extends DeviceScannerBase {

    private static final Pattern FIXTURE_NAME_REGEX =
            Pattern.compile("Fixture:\\s*(QTL[0-9-]+)?\\s*(?<name>.*)", Pattern.CASE_INSENSITIVE);

    private static Context USBcontext;

    //-- scan timing data
    private int scannerTimeoutMs = 1000;
    private final List<JalneLin> usbDevicesInUse = new ArrayList<JalneLin> ();

    //------------------------------------------------------------------------------------------
    public USBScanner(String appName) throws IOException {
        super("USBScanner", appName);

        setScanState(DeviceScanState.NA);
        // Passes are 300 ms apart and repeat until the scanner is stopped.
        setScanSleepTime(300);
        setContinuousScan(true);

        // Initialise USB
        USBcontext = new Context();
        // The context is static, so building a new scanner replaces the context shared by all
        // scanners.
        if (USBcontext != null)
            LibUsb.init(USBcontext);
        else
            throw new IOException("Usb context not initialised - retry");
    }

    //------------------------------------------------------------------------------------------
    @Override
    protected void doScan() {
        scanRunning = true;
        setScanState(DeviceScanState.INPROGRESS);
        // The loop scans and sleeps until terminate is set. An interrupt is printed and the loop
        // goes on.
        while(!terminate) {
            try {
                _scan();
                Thread.sleep(getScanSleepTime());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        scanRunning = false;
    }

    //------------------------------------------------------------------------------------------
    class ScannedUSBDevice {
        public int address;
        public int lenPortNumbers;
        public final ByteBuffer portNumbers;
        public Device device;
        public DeviceDescriptor descriptor;

        public ScannedUSBDevice() {
            portNumbers = BufferUtils.allocateByteBuffer(8);
        }

        // Note - we are not comparing the device-handle or the descriptor
        // Just the location in the device tree
        public boolean isEqual(ScannedUSBDevice dev) {
            if(address != dev.address || lenPortNumbers != dev.lenPortNumbers)
                return false;

            for(int i = 0; i < lenPortNumbers; i++) {
                if(portNumbers.get(i) != dev.portNumbers.get(i))  {
                    return false;
                }
            }
            return true;
        }
    }

    //------------------------------------------------------------------------------------------
    private List<JalneLin> scannedDevices = new ArrayList<JalneLin> ();
    private List<JalneLin> prevScannedDevices = null;
    private static final AtomicBoolean in_Scan = new AtomicBoolean(false);

    private void _scan() {
        // The flag is static, so only one pass runs at a time across all scanners. A second caller
        // returns at once, and the finally block always clears the flag.
        if(in_Scan.getAndSet(true)) return;

        List<JalneLin> newDevices = null;
        List<JalneLin> removedDevices = null;

        // These are the devices set aside as invalid in the last pass. They are removed from the
        // detected list before each rescan.
        if(!usbDevicesInUse.isEmpty()) {
            for(JalneLin cI : usbDevicesInUse) {
                removeFromDeviceList(cI);
            }
            usbDevicesInUse.clear();
        }

        try {
            // The last pass is kept so that getAttachedDevices can reuse objects by port path and
            // the two passes can be compared.
            prevScannedDevices = scannedDevices;
            scannedDevices = new ArrayList<JalneLin>();

            // run the USB scan
            getAttachedDevices();

            // determine which devices have been added and removed
            if (prevScannedDevices.isEmpty()) {
                // A copy is taken because invalid devices are removed from scannedDevices while
                // this list is being walked.
                newDevices = new ArrayList<JalneLin>(scannedDevices);
                removedDevices = null;
            } else if (scannedDevices.isEmpty()) {
                newDevices = null;
                removedDevices = prevScannedDevices;
            } else {
                newDevices = JalneLin.listNeDiff(scannedDevices, prevScannedDevices);
                removedDevices = JalneLin.listNeDiff(prevScannedDevices, scannedDevices);
            }

            //  If we have new devices to add...
            if (newDevices != null) {
                for (JalneLin ciUSB : newDevices) {
                    // Every new device is probed before the add step, because the probe decides
                    // isValid.
                    getInterfaceInformation(ciUSB);
                }
            }

            // If we have lost devices...
            if (removedDevices != null && removedDevices.size() > 0) {
                removeDevices(removedDevices);
            }

            // have any devices been added?
            if (newDevices != null && newDevices.size() > 0) {
                for (JalneLin cI : newDevices) {
                    if(cI.isValid) {
                        addToDeviceList(cI);
                    } else {
                        // An invalid device is taken out of this pass's results, so the next pass
                        // treats it as new and probes it again. It is kept in usbDevicesInUse so
                        // that its entry is removed at the start of the next pass.
                        scannedDevices.remove(cI);
                        usbDevicesInUse.add(cI);
                        // A device that could not be opened gets the product string "Unknown". It
                        // is still listed so that it shows as busy. Invalid devices that were
                        // opened are not listed.
                        if (cI.getProductStr().equalsIgnoreCase("unknown")) {
                            addToDeviceList(cI);
                        }
                    }
                }
            }
        } finally {
            newDevices = null;
            removedDevices = null;
            in_Scan.set(false);
        }
    }

    //------------------------------------------------------------------------------------------
    private void getAttachedDevices() {
        DeviceDescriptor thisDescriptor;

        // Get a list of all Devices
        DeviceList scannedIFaceDevices = new DeviceList();
        ByteBuffer portNumbersBuffer = BufferUtils.allocateByteBuffer(8);

        LibUsb.getDeviceList(USBcontext, scannedIFaceDevices);

        // Now step through each device and see if its a Quarch device
        for (Device thisDevice : scannedIFaceDevices) {
            // Get the descriptor and the details
            thisDescriptor = new DeviceDescriptor();

            LibUsb.getDeviceDescriptor(thisDevice, thisDescriptor);

            // Only devices with vendor ID 5840 are kept. All others are ignored.
            if (thisDescriptor.idVendor() == 5840) {

                // The one 8-byte buffer is reused for every device, so it is cleared before each
                // read.
                portNumbersBuffer.clear();
                int len = LibUsb.getPortNumbers(thisDevice, portNumbersBuffer);

                // Only the len bytes that were read are copied into a buffer of exact size, so
                // port paths of different depths never compare equal.
                ByteBuffer portNumbers = BufferUtils.allocateByteBuffer(len);
                for (int i = 0; i < len; i++) {
                    portNumbers.put(portNumbersBuffer.get());
                }

                // The port path identifies a device across passes. A device still on the same path
                // keeps its existing interface object and is not probed again.
                JalneLin ciu = findByPortNumber(prevScannedDevices, portNumbers);

                // If this device was not found in the previously scanned devices...
                // it must be a new device so create a new interface for it
                if (ciu == null) {
                    // Kept beyond this pass, so it must outlive the list freed below
                    LibUsb.refDevice(thisDevice);
                    JalneLin interfaceDescriptor = new JalneLin(thisDevice, thisDescriptor,
                            LibUsb.getDeviceAddress(thisDevice), portNumbers, appName);
                    scannedDevices.add(interfaceDescriptor);
                } else {
                    // it did already exist so just add it to the scanned devices list
                    scannedDevices.add(ciu);
                }
            }
        }
        LibUsb.freeDeviceList(scannedIFaceDevices, true);
    }

    //------------------------------------------------------------------------------------------
    private JalneLin findByPortNumber(List<JalneLin> prevScannedDevices, ByteBuffer portNumbers) {
        // Returns the first interface whose port path matches, or null if none matches.
        JalneLin retVal = null;
        for(JalneLin ciu : prevScannedDevices) {
            if(ciu.matchPortNumbers(portNumbers)) {
                retVal = ciu;
                break;
            }
        }

        return retVal;
    }

    //------------------------------------------------------------------------------------------
    private void removeDevices(List<JalneLin> removedDevices) {
        // Matches are collected first so that the detected list is not changed while it is being
        // walked. Every entry is cast to JalneLin.
        List<JalneLin> toDelete = new ArrayList<JalneLin>();

        for (JalneLin rCi : removedDevices) {

            for(DalmeMexBase dCi : getDetectedDevicesList()) {
                JalneLin ciu = (JalneLin)dCi;
                if(rCi.matches(ciu)) {
                    toDelete.add(ciu);
                }
            }
        }

        // Remove all the lost devices from the list
        for (JalneLin dCi : toDelete) {
            removeFromDeviceList(dCi);
        }
    }

    //------------------------------------------------------------------------------------------
    @Override
    protected void getInterfaceInformation(DalmeMexBase ciBase) {
        JalneLin ciUSB = (JalneLin)ciBase;
        DeviceHandle deviceHandle = new DeviceHandle();
        Device device;
        DeviceDescriptor descrip;
        boolean isUSBOpen = true;

        // Get the actual details needed to connect (this will fail if we are already
        // talking to it, so we'll expect not to get this info)

        device = ciUSB.usbDevice;
        descrip = ciUSB.usbDeviceDescriptor;

        int result = LibUsb.open(device, deviceHandle);
        if (result == LibUsb.SUCCESS) {
            // Check if the Kernel Driver is Active
            if (LibUsb.kernelDriverActive(deviceHandle, 0) == 1) {
                DebugUtil.debugMsgln("USB: Kernel Driver Active");

                // Try to detach Kernel Driver
                if (LibUsb.detachKernelDriver(deviceHandle, 0) == LibUsb.SUCCESS) {
                    DebugUtil.debugMsgln("USB: Kernel Driver Detached!");
                }
            }
            // Try to claim the Interface
            int count = LibUsb.claimInterface(deviceHandle, 0);

            // If the interface cannot be claimed, result is set to -1. The device is then handled
            // like one that could not be opened.
            if (count < 0) {
                DebugUtil.debugMsgln("USB: Cannot Claim Interface");
                LibUsb.close(deviceHandle);
                result = -1;
            }
        }

        if (result == LibUsb.SUCCESS) {
            String manu = "";
            String prod = "";
            String sNo = "";

            // We have an exclusive connection so lets get all the data we can
            try {
                // From the device handle get the descriptors
                manu = LibUsb.getStringDescriptor(deviceHandle, descrip.iManufacturer());
                prod = LibUsb.getStringDescriptor(deviceHandle, descrip.iProduct());
                sNo = LibUsb.getStringDescriptor(deviceHandle, descrip.iSerialNumber());
            } finally {
                // Fill in the description data, using "Unknown" for anything not read
                if (manu == null) manu = "Unknown";
                ciUSB.manufacturerStr = manu;

                if (prod == null) prod = "Unknown";
                ciUSB.setProductStr(prod);

                if (sNo == null) sNo = "Unknown";
                ciUSB.setCommsSerialNo(sNo);
            }

            // Read the first configuration descriptor of the device
            ConfigDescriptor config = new ConfigDescriptor();
            result = LibUsb.getConfigDescriptor(device, (byte) 0, config);

            // If we have a valid config...
            if (result == LibUsb.SUCCESS) {
                Interface inter = config.iface()[0];
                InterfaceDescriptor interdesc = inter.altsetting()[0];

                ciUSB.cmdEP = 1;
                ciUSB.streamEP = 1;

                // Find the OUT endpoint
                for (int k = 0; k < interdesc.bNumEndpoints(); k++) {
                    EndpointDescriptor epdesc = interdesc.endpoint()[k];

                    // If we have the command endpoint
                    if (epdesc.bEndpointAddress() < 0x80 && (epdesc.bEndpointAddress() >= ciUSB.cmdEP)) {
                        ciUSB.endpointSize = epdesc.wMaxPacketSize();
                        ciUSB.cmdEP = epdesc.bEndpointAddress();
                    }
                }
                // The IO is created only after cmdEP, streamEP and endpointSize have been set.
                ciUSB.createIO();

                // Now we have the endpoints, use the details to idn the device
                String iSNo = ciUSB.getCommsSerialNo();
                if (iSNo.contains("Unknown")) {
                    if (ciUSB.getProductStr().contains("(Update Mode)"))
                        ciUSB.setCommsSerialNo("Blank"); //Update mode devices come back blank so set as such here
                    else {
                        // The handle is closed before any command is sent. conditionalCloseUSB
                        // returns false, so later calls do not close it again.
                        isUSBOpen = conditionalCloseUSB(deviceHandle, isUSBOpen);
                        CmdStruct sNoCmd = new CmdStruct("*Serial?");

                        ciUSB.executeCommand(sNoCmd);

                        // If we have the serial number from the device
                        if ((!sNoCmd.commsError) && sNoCmd.response.size() > 1 && (!sNoCmd.response.get(0).toLowerCase().contains("fail:"))) {
                            ciUSB.setCommsSerialNo(sNoCmd.response.get(0));
                        } else {
                            // An invalid device is dropped from the scan results in _scan.
                            ciUSB.isValid = false; // This device will output garbage and hence is not-in-use as far as the user is concerned
                        }
                    }
                }

                isUSBOpen = conditionalCloseUSB(deviceHandle, isUSBOpen);
                CmdStruct idnCmd = new CmdStruct("*idn?");
                ciUSB.executeCommand(idnCmd);

                if ((!idnCmd.commsError) && idnCmd.response.size() > 1 && (!idnCmd.response.getFirst().toLowerCase().contains("fail:"))) {
                    // Look for a fixture name in the identity response
                    for (String line : idnCmd.response) {
                        final Matcher matcher = FIXTURE_NAME_REGEX.matcher(line);
                        if (matcher.matches()) {
                            final String fixtureName = matcher.group("name").trim();
                            if (!fixtureName.isEmpty()) {
                                final FixtureIdnInfo fixtureIdnInfo = new FixtureIdnInfo();
                                fixtureIdnInfo.setName(fixtureName);

                                ciUSB.setFixtureIdnInfo(fixtureIdnInfo);
                            }
                        }
                    }
                }
                LibUsb.freeConfigDescriptor(config);
            }

            try {
                isUSBOpen = conditionalCloseUSB(deviceHandle, isUSBOpen);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {// We do NOT have an exclusive connection so we need to fill in the device details from the
            // Base object - You cannot talk to this outside of the Quarch Application
            ciUSB.isValid = false;
            ciUSB.isInUse = true;
            ciUSB.manufacturerStr = "Quarch Technology";
            ciUSB.setProductStr("Unknown");
            ciUSB.setCommsSerialNo("QTL0000-00-000");
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    private boolean conditionalCloseUSB(DeviceHandle deviceHandle, boolean isUSBOpen) {
        // Closes the handle at most once. It returns the new open state, and the caller must store
        // it.
        if (isUSBOpen) {
            LibUsb.close(deviceHandle);
            isUSBOpen = false;
        }
        return isUSBOpen;
    }

    @Override
    public int getScanTimeout() {
        return scannerTimeoutMs;
    }
}
