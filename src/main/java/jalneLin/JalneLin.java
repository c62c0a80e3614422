package jalneLin;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexBase;
import dalmeMex.DalmeMexType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;

/**
 * One module on USB, known by its place in the USB tree: its address and the port path to it.
 * Its comms calls go to its USB_IO.
 */
public class JalneLin extends DalmeMexBase {

    public final Device usbDevice;
    public final DeviceDescriptor usbDeviceDescriptor;
    public String manufacturerStr;

    //-- endpoints, until the scanner reads the device's own: 64-byte packets on endpoint 1
    public byte cmdEP = 1;
    public int streamEP = 1;
    public int endpointSize = 64;

    private final int address;
    private final ByteBuffer portNumbers;
    private USB_IO usbIO;

    public JalneLin(Device usbDevice, DeviceDescriptor usbDeviceDescriptor, int address, ByteBuffer portNumbers, String appName) {
        super(DalmeMexType.USB, appName);
        this.usbDevice = usbDevice;
        this.usbDeviceDescriptor = usbDeviceDescriptor;
        this.address = address;
        this.portNumbers = portNumbers;
        isValid = true;
        setProductStr("");

        StringBuilder path = new StringBuilder();
        for (int i = 0; i < portNumbers.capacity(); i++) {
            path.append(path.length() == 0 ? "" : ".").append(portNumbers.get(i) & 0xFF);
        }
        setPortNumber(path.toString());
        setDalmeMexAddress(String.valueOf(address));
        setUniqueId(address + "@" + path);
        createIO();
    }

    /**
     * Builds the USB_IO from the endpoints as they are now.
     */
    public void createIO() {
        usbIO = new USB_IO(usbDevice, USB_IO.LOCK_USB_COMMAND, cmdEP, streamEP, endpointSize);
    }

    /**
     * @return true when the port path is the same, byte for byte and in length
     */
    public boolean matchPortNumbers(ByteBuffer otherPortNumbers) {
        if (otherPortNumbers.capacity() != portNumbers.capacity()) return false;
        for (int i = 0; i < portNumbers.capacity(); i++) {
            if (portNumbers.get(i) != otherPortNumbers.get(i)) return false;
        }
        return true;
    }

    /**
     * Same address and port path: the same place in the USB tree.
     */
    public boolean matches(JalneLin other) {
        return address == other.address && matchPortNumbers(other.portNumbers);
    }

    /**
     * @return the entries of a that match no entry of b
     */
    public static List<JalneLin> listNeDiff(List<JalneLin> a, List<JalneLin> b) {
        List<JalneLin> retVal = new ArrayList<JalneLin>();
        for (JalneLin ai : a) {
            boolean found = false;
            for (JalneLin bi : b) {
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
        return getDalmeMexType().getText() + " " + getUniqueId();
    }

    @Override
    public boolean isOpen() {
        return usbIO.isOpen();
    }

    @Override
    public boolean open() {
        return usbIO.open();
    }

    @Override
    public boolean close() {
        return usbIO.close();
    }

    @Override
    public boolean writeData(byte[] data) {
        return usbIO.writeData(data);
    }

    @Override
    public byte[] readData() {
        return usbIO.readData();
    }

    @Override
    public byte[] readStream() {
        return usbIO.readStream();
    }

    @Override
    public void holdOpen() {
        usbIO.holdOpen();
    }

    @Override
    public void forceClose() {
        usbIO.forceClose();
    }

    @Override
    public void lockDevice() {
        usbIO.lockDevice();
    }

    @Override
    public void unlockDevice() {
        usbIO.unlockDevice();
    }

    @Override
    public void forceLockFlag(boolean b) {
        usbIO.forceLockFlag(b);
    }

    @Override
    public void executeCommand(CmdStruct cmd) {
        usbIO.executeCommand(cmd);
    }

    @Override
    public void executeBinaryCommand(CmdStruct cmd) {
        usbIO.executeBinaryCommand(cmd);
    }

    @Override
    public void executeBulkDataCommand(CmdStruct cmd) {
        usbIO.executeBulkDataCommand(cmd);
    }

    @Override
    public void sendSyncAck() {
        usbIO.sendSyncAck();
    }

    @Override
    public void setForceCloseFlag() {
        usbIO.setForceCloseFlag();
    }
}
