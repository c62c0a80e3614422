package jalneLin;

import com.quarch.qc.logging.QuarchLogger;
import com.quarch.qc.utils.DebugUtil;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexType;
import dalmeMex.DeviceDataBuffer;
import dalmeMex.IFCommsIO;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;

import org.usb4java.BufferUtils;
import org.usb4java.Device;
import org.usb4java.DeviceHandle;
import org.usb4java.LibUsb;

public class USB_IO implements IFCommsIO {


    //keeps track of whether the device is intentionally kept open for a sequence of commands
    private boolean isHeldOpen = false, isLocked = false, bufferOverflow = false;
    private DeviceHandle usbDeviceHandle;

    public byte cmdEP;
    public int streamEP;
    public int endpointSize;
    //default timeout is 300 ms
    private int timeout = 300;
    /**
     * A fair single-permit semaphore makes command exchanges run one at a time, in arrival order.
     */
    public final Semaphore cmdLock = new Semaphore(1, true);
    private final Device usbDevice;

    //TODO: Check these commands are valid, need to fit length of 64 bytes.
    //************
    //these are default lock commands

    public final static byte[] LOCK_USB_COMMAND     = new byte[]{
            0x02, 0x00, 0x00, 0x01, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    public final static byte[] LOCK_USBSTREAM_COMMAND = new byte[]{
            0x02, 0x00, 0x00, 0x01, 0x04, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    public final static byte[] UNLOCK_USB_COMMAND   = new byte[]{
            0x02, 0x00, 0x00, 0x01, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    //************

    //the lock string for this instance, sent to the device when locking it
    public byte[] useLockString;

    //******************************* CONSTRUCTORS AND SETTERS ****************************************************

    /**
     * Constructor for USB comms
     *
     * @param usbDevice        Device for USB comms
     * @param useLockString    String to lock USB device is needed
     * @param cmdEP            Endpoint used for commands
     * @param streamEP         Endpoint used for stream data
     * @param endpointSize     Size of the endpoint buffers in bytes
     */
    public USB_IO(Device usbDevice, byte[] useLockString, byte cmdEP, int streamEP, int endpointSize) {
        this.usbDevice = usbDevice;
        this.useLockString = useLockString;
        this.cmdEP = cmdEP;
        this.streamEP = streamEP;
        this.endpointSize = endpointSize;
    }

    /**
     * Opens the USB device
     *
     * @return boolean false if the device could not be opened, true otherwise
     */
    ///TODO: Look into the result errors from the library.
    @Override
    public boolean open() {

        boolean openFail = false;

        //if already open, return
        if(isOpen()) {
            return true;
        }

        usbDeviceHandle = new DeviceHandle();

        if (LibUsb.open(usbDevice, usbDeviceHandle) != LibUsb.SUCCESS)
        {
            usbDeviceHandle = null;
            openFail = true;
        } else {
            // Interface 0 must be free of a kernel driver before libusb can claim it.
            if (LibUsb.kernelDriverActive(usbDeviceHandle, 0) == 1) {
                DebugUtil.debugMsgln("Kernel Driver Active");
                if (LibUsb.detachKernelDriver(usbDeviceHandle, 0) == 0) {
                    DebugUtil.debugMsgln("Kernel Driver Detached!");
                }
            }

            int count = LibUsb.claimInterface(usbDeviceHandle, 0);
            if (count < LibUsb.SUCCESS) {
                DebugUtil.debugMsgln("Cannot Claim Interface");
                close();
                openFail = true;
            }
        }

        if (!openFail) {
            lockDevice();
        }
        return !openFail;
    }

    @Override
    public boolean close() {

        // While the device is held open, close is a no-op, so the auto-close in the execute
        // methods leaves the handle open.
        if (isHeldOpen) return false;

        if (isOpen()) {
            // Unlocking needs the handle, so it must happen before LibUsb.close.
            unlockDevice();
            LibUsb.close(usbDeviceHandle);
        }

        usbDeviceHandle = null;
        return true;
    }

    //******************************* I/O CORE FUNCTIONS **********************************************************

    /**
     * Write to the USB device
     *
     * @param data byte buffer to write to device
     * @return true if worked okay
     */
    @Override
    public boolean writeData(byte[] data) {

        return writeUSB(data);

    }

    @Override
    public byte[] readData() {

        DeviceDataBuffer dd = readUSBReply(timeout);

        //if nothing or len 0 was read, then no new/more data was read
        if (dd == null || dd.len == 0)
            return null;

        byte[] retVal = new byte[dd.buffer.length];
        System.arraycopy(dd.buffer, 0, retVal, 0, retVal.length);

        return retVal;

    }

    //******************************* PUBLIC COMMUNICATION FUNCTIONS **********************************************

    /**
     * Open the device and keep it open
     */
    @Override
    public void holdOpen() {
        open();
        // The flag is set after open, so this open still sends the lock sequence.
        isHeldOpen = true;
    }

    @Override
    public void forceClose() {
        // The hold flag must be cleared first, otherwise close returns without closing.
        isHeldOpen = false;
        close();
    }

    /**
     * Locks the USB device - uses the lock string specified at creation
     */
    @Override
    public void lockDevice() {

        boolean connectOk = false;

        try {

            if (useLockString == null) return;

            // The device is sent UNLOCK first and its reply is read and discarded, then the
            // instance lock string is sent. The lock counts as accepted when the reply has at
            // least 4 bytes and byte 2 equals 1.
            if (writeUSB(UNLOCK_USB_COMMAND)) {

                DeviceDataBuffer ddb = readUSB(cmdEP, endpointSize);


                if (writeUSB(useLockString)) {

                    ddb = readUSB(cmdEP, endpointSize);

                    if (ddb != null)
                        connectOk = (ddb.len >= 4) && (ddb.buffer[2] == 1);
                    else
                        connectOk = false;
                }
            }
        } finally {
            // The finally block also runs on the early return for a null lock string, so isLocked
            // is true after every call.
            isLocked = true;
        }


    }

    /**
     * Unlocks the USB device
     */
    @Override
    public void unlockDevice() {

        boolean unlockOk = false;

        // A null lock string means this device is never locked, so the flag is cleared without any
        // device traffic.
        if (useLockString == null) {
            isLocked = false;
            return;
        }

        if (writeUSB(UNLOCK_USB_COMMAND)) {

            DeviceDataBuffer ddb = readUSB(cmdEP, endpointSize);

            // The flag is cleared only when the device confirms the unlock, using the same 4-byte,
            // byte-2 check as locking.
            if ((ddb != null) && (ddb.len >= 4) && (ddb.buffer[2] == 1)) {
                isLocked = false;
            }
        }

    }

    @Override
    public void forceLockFlag(boolean value) {
        // Sets the flag directly without any device traffic.
        isLocked = value;
    }

    //******************************* PUBLIC I/O FUNCTIONS *************************************************************

    /**
     * Send a text command and read resulting text response back from the USB device
     *
     * @param cmd CmdStruct containing command to send
     */
    @Override
    public void executeCommand(CmdStruct cmd) {
        boolean wasClosed = false;

        cmd.clearResponseFields();
        // The response fields are cleared before the lock is taken. The device is auto-opened if
        // needed, and closed afterwards only if this call opened it.
        cmdLock.acquireUninterruptibly();
        try {
            cmd.backEndDeviceHandler = DalmeMexType.USB.getText();
            cmd.response.clear();

            //auto-open if needed
            if (isClosed()) {
                wasClosed = true;
                open();
            }

            if (isOpen()) {
                doTextIO(cmd);
                if (wasClosed) close();
            } else {
                cmd.commsError = true;
            }
        } finally {
            cmdLock.release();
        }
    }

    @Override
    public boolean isOpen() {
        return usbDeviceHandle != null;
    }

    public boolean isClosed() {
        return usbDeviceHandle == null;
    }

    /**
     * Send a binary command and read resulting binary response back from the USB device
     *
     * @param cmd CmdStruct containing command to send
     */
    @Override
    public void executeBinaryCommand(CmdStruct cmd) {
        boolean wasClosed = false;

        // Same open, lock and close rules as executeCommand. bArray is reset so a failed exchange
        // leaves it null.
        cmd.clearResponseFields();
        cmdLock.acquireUninterruptibly();
        try {
            cmd.backEndDeviceHandler = DalmeMexType.USB.getText();
            cmd.bArray = null;

            //auto-open if needed
            if (isClosed()) {
                wasClosed = true;
                open();
            }

            if (isOpen()) {
                doBinaryIO(cmd);
                if (wasClosed) close();
            } else {
                cmd.commsError = true;
            }
        } finally {
            cmdLock.release();
        }
    }

    @Override
    public void executeBulkDataCommand(CmdStruct cmd)
    {
        boolean wasClosed = false;

        cmdLock.acquireUninterruptibly();
        try {
            cmd.backEndDeviceHandler = DalmeMexType.USB.getText();
            //auto-open if needed
            if (isClosed()) {
                wasClosed = true;
                open();
            }

            if (isOpen()) {
                if (wasClosed) close();
            } else {
                cmd.commsError = true;
            }
        } finally {
            cmdLock.release();
        }
    }

    //******************************* PRIVATE INTERNAL FUNCTIONS *******************************************************

    /**
     * Performs a text IO and fills in cmd return data
     *
     * @param cmd CmdStruct containing command to send
     */
    private void doTextIO(CmdStruct cmd) {
        boolean exitLoop = false;
        DeviceDataBuffer replyBuff;

        // CR and LF are stripped so the device receives the command without line endings.
        if (writeUSB(cmd.command.replaceAll("(\\r|\\n)", "").getBytes(), timeout)) {
            // Keeps reading until a read fails, for example on timeout, or a chunk starts with the
            // '>' prompt. Every chunk before that is decoded as UTF-8, trimmed and added to the
            // response.
            do {
                replyBuff = readUSBReply(timeout);

                try {
                    if (replyBuff != null) {
                        if ((replyBuff.buffer != null) && (replyBuff.len > 0)) {
                            cmd.addReplyStr(new String(replyBuff.buffer, "UTF-8").trim());
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    DebugUtil.debugMsgln("error reading response: " + e);
                }


                //stop on a failed read or on the '>' prompt
                if (replyBuff == null) {
                    exitLoop = true;
                } else if (replyBuff.len > 0) {
                    if (replyBuff.buffer[0] == '>')
                        exitLoop = true;
                }

            } while (!exitLoop);
        }

        // bufferOverflow is set by writeUSB when the command did not fit in endpointSize bytes. In
        // that case nothing was sent and no reply was read.
        if(bufferOverflow) {
            cmd.response.add("Fail: Command to send exceeded max buffer size " + endpointSize);
        }
    }

    /**
     * Write block to endpoint
     *
     * @param cmd CmdStruct containing binary command to send
     */
    private void doBinaryIO(CmdStruct cmd) {
        // The first reply becomes bArray. Each later reply is appended to it until a read returns
        // null, so a binary exchange always ends by waiting out one full read timeout (300 ms by
        // default).
        boolean exitLoop = false;
        DeviceDataBuffer replyBuff = null;
        boolean did_write = false;

        try {
            if (writeUSB(cmd.binCommand, timeout)) {
                replyBuff = readUSBReply(timeout);
                did_write = true;
            }
        } catch (Exception e) {
            QuarchLogger.logMessage(Level.WARNING, "Fail during binary command : " + e);
            e.printStackTrace();
        } finally {
            if (replyBuff != null) {
                cmd.bArray = replyBuff.buffer;
            } else {
                cmd.bArray = null;
            }
        }

        if (did_write) {
            try {
                do {
                    replyBuff = readUSBReply(timeout);

                    if (replyBuff == null) {
                        exitLoop = true;
                    } else if (cmd.bArray == null) {
                        // the first read timed out, so this is the first part of the reply
                        cmd.bArray = replyBuff.buffer;
                    } else  {
                        //TODO: Possible time loss from this copying. May be able to improve upon in some way.
                            byte[] destination = new byte[replyBuff.buffer.length + cmd.bArray.length];

                            System.arraycopy(cmd.bArray, 0, destination, 0, cmd.bArray.length);
                            System.arraycopy(replyBuff.buffer, 0, destination, cmd.bArray.length, replyBuff.buffer.length);

                            cmd.bArray = destination;

                    }
                } while (!exitLoop);
            } catch (Exception e) {
                QuarchLogger.logMessage(Level.WARNING, "Fail during binary command : " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a DeviceDataBuffer from the USB device via the given endpoint
     *
     * @param endPoint Byte of the endpoint to read from
     * @param timeout Time for the function to wait for
     * @return DeviceDataBuffer constructed from what was read
     */
    private DeviceDataBuffer readUSB(byte endPoint, int timeout) {

        //TODO: These need freeing somewhere. The Byte and Int lists should be similar.
        // Each read has buffers of its own: stream reads run beside command reads
        ByteBuffer my_buffer = BufferUtils.allocateByteBuffer(endpointSize);
        IntBuffer my_transferred = BufferUtils.allocateIntBuffer();

        if(isClosed()) {
            System.out.println("NULL handle");
            return null;
        }

        // OR-ing in ENDPOINT_IN turns the endpoint number into its IN address, so reads and writes
        // can share the same cmdEP value.
        int my_result = LibUsb.bulkTransfer(usbDeviceHandle, (byte) (endPoint | LibUsb.ENDPOINT_IN), my_buffer, my_transferred, timeout);

        // Any non-success result, including a timeout, is reported as null, and callers treat null
        // as the end of a reply.
        if (my_result != LibUsb.SUCCESS) {
            return null;
            }
        try {
            return new DeviceDataBuffer(my_transferred.get(), my_buffer);
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Reads a DeviceDataBuffer from the USB command endpoint
     *
     * @param timeout Time for the function to wait for
     * @return DeviceDataBuffer constructed from what was read
     */
    private DeviceDataBuffer readUSBReply(int timeout) {
       return readUSB(cmdEP, timeout);
    }

    /**
     * Write byte buffer to USB device
     *
     * @param thisData data to write
     * @param timeout  timeout value
     * @return true if worked okay
     */
    private boolean writeUSB(byte[] thisData, int timeout) {

        ByteBuffer buffer;
        IntBuffer transferred;
        bufferOverflow = false;

        try
        {
            buffer = BufferUtils.allocateByteBuffer(endpointSize);
            transferred = BufferUtils.allocateIntBuffer();

            // Throws BufferOverflowException when the data is longer than endpointSize; with a
            // 64-byte endpoint, a 65-byte command fails here before any transfer.
            buffer.put(thisData);

            // cmdEP without the IN bit makes this an OUT transfer to the command endpoint.
            int result = LibUsb.bulkTransfer(usbDeviceHandle, cmdEP, buffer, transferred, timeout);


            if (result != LibUsb.SUCCESS) {
                return false;
            }
            return true;
        }
        catch(BufferOverflowException e)
        {
            bufferOverflow = true;
            QuarchLogger.logMessage(Level.WARNING, "Execute command; command exceeded 512 byte buffer limit.");
        }

        return false;
    }

    private boolean writeUSB(byte[] buffer) {
        return writeUSB(buffer, timeout);
    }

    @Override
    public boolean enterBootMode() { return false; }

    @Override
    public byte[] readStream() {

        // Stream reads use the stream endpoint with a fixed 500 ms timeout, and they do not take
        // cmdLock.
        DeviceDataBuffer retVal = readUSB((byte) streamEP, 500);

        if (retVal == null) return null;
        else return retVal.buffer;
    }

    @Override
    public void sendSyncAck() {
        boolean wasClosed = false;
        // A zero-length buffer sends a zero-length bulk packet on the command endpoint, with a
        // fixed 300 ms timeout. The device is opened for the send if needed and closed again only
        // if this call opened it; like a command, the send holds cmdLock.
        ByteBuffer buffer = BufferUtils.allocateByteBuffer(0);
        IntBuffer transferred = BufferUtils.allocateIntBuffer();

        cmdLock.acquireUninterruptibly();
        try {
            if(usbDeviceHandle == null) {
                open();
                wasClosed = true;
            }
            // Nothing to send on when the device could not be opened
            if (isClosed()) return;
            int result = LibUsb.bulkTransfer(usbDeviceHandle, cmdEP, buffer, transferred, 300);

            if (result != LibUsb.SUCCESS) {
                DebugUtil.debugMsgln("...SyncAckSendFail...");
            }

            if (wasClosed) {
                close();
            }
        } finally {
            cmdLock.release();
        }
    }

    @Override
    public void setForceCloseFlag() {
    }

}
