package lanviTra;

import Quarch.CIGlobals;

import com.quarch.qc.logging.QuarchLogger;
import com.quarch.qc.utils.DebugUtil;

import commandBase.CmdStruct;

import dalmeMex.DalmeMexType;
import dalmeMex.DeviceDataBuffer;
import dalmeMex.IFCommsIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * TCP_IO implements the low level TCP protocol layer.  
 * <br>
 */
public class TCP_IO extends EthIOBase implements IFCommsIO {

	/**
	 * interface string.
	 */
	public static final String interfaceOptionStr = DalmeMexType.ETHTCP.getAlt1Text();
	private static final int defaultPort = 9760;
	private boolean isHeldOpen;
	/**
	 * Volatile because setForceCloseFlag, open and close read it without holding cmdLock.
	 */
	private volatile PooledSocket streamSocket = null; //socket taken from the socket pool
	private int devicePort;
	/**
	 * Overwritten by CIGlobals.defaultTCPTimeout on every successful open.
	 */
	private int deviceTimeout = 1000; //default to 1 second wait time
	
	private static String debug_cmd = "cmd";

	private DeviceDataBuffer tcpDataBuffer = null;
	private DeviceDataBuffer tcpIncompleteDataBuffer = null;


	private boolean isStreaming;
	private boolean wasOpen;
	
	/**
	 * Constructor for TCP_IO
	 * 
	 * @param ipAddr IP address of the device.
	 * @param portAsInt TCP port of the device.
	 */
	public TCP_IO(String ipAddr, int portAsInt) {
		super.setCommsType(DalmeMexType.ETHTCP);
		
		ipAddress = ipAddr;
		port = portAsInt;
		
	}

	private boolean socketIsOpen(){
		if (streamSocket != null && !streamSocket.isClosed()) return true;
		return false;
	}
	
	
    /**
     * Opens a network connection to the specified IP address and port as defined by class attributes.
     * Does nothing if a connection is already open. The connection is attempted twice
     * before giving up.
     *
     * @throws IOException If the connection could not be opened.
     */
    private void openSocket() throws IOException {
        int retryCount = 2;
        boolean openFail = false;

        // An open socket is returned as is, so port and timeout changes take effect only on the
        // next open.
        if (socketIsOpen()) {
            return;
        }

        // Two attempts. A failed attempt closes and nulls the socket so socketIsOpen reports false
        // afterwards.
        while (retryCount > 0) {
            try {
                retryCount--;
                DebugUtil.debugMsgln("Opening");

                // Determine the target port
                devicePort = overridePort;
                if (devicePort == -1) devicePort = port;
                if (devicePort == -1) devicePort = defaultPort;

                // Set the connection timeout
                deviceTimeout = CIGlobals.defaultTCPTimeout;

                // Resolve the IP address
                InetAddress remoteAddress = InetAddress.getByName(ipAddress);
                DebugUtil.debugMsgln(" " + ipAddress);

                streamSocket = socketPool.acquireSocket(new InetSocketAddress(remoteAddress, devicePort), deviceTimeout);

                streamSocket.setSoTimeout(deviceTimeout);
                
                streamSocket.setReuseAddress(true);
                
                // The remote address is captured only once, on the first successful open.
                if(remoteIPAddress == null) remoteIPAddress = streamSocket.getInetAddress(); //if we have no remote, get it from the socket
                
                //clear our data buffered
                tcpDataBuffer = null;
                tcpIncompleteDataBuffer = null;

                openFail = false;
                break;
            } catch (IOException ex) {
                // A connection attempt failed, including a timeout.
                openFail = true;
                // Ensure the partial socket is closed
                if (streamSocket != null && !streamSocket.isClosed()) {
                    streamSocket.close();
                }
                streamSocket = null;
                ex.printStackTrace();
            }
        }

        if (openFail) {
            throw new IOException("TCP: Socket Open Timeout");
        }
    }
		

	private void closeSocket() throws IOException{
		// While streaming, every close, including forceClose, is skipped.
		if(isStreaming) {
			DebugUtil.debugMsgln("Delayed Close blocked by stream");
			return;
		}
		
		if(streamSocket == null) return; //nothing to do
		
		// The pooled socket decides whether it is returned to the pool or closed. The reference it
		// returns replaces the current one.
		streamSocket = streamSocket.releaseOrClose();
		
	}
	
	private void writeTCP(byte[] buff) throws IOException{

		byte[] wrtBuff;
		
		// Frame layout is a two-byte little-endian length followed by the payload. For example
		// "abc\r\n" (5 bytes) goes out as 05 00 61 62 63 0D 0A. Only the low 16 bits of the length
		// are sent.
		wrtBuff = new byte[2 + buff.length];
		int len = buff.length;
		//Copy the buffer to the higher bytes so lower bytes left empty
		System.arraycopy(buff, 0, wrtBuff, 2, len); 
		wrtBuff[0] = (byte) (len & 0xFF);
		wrtBuff[1] = (byte) ((len >>8) & 0xFF);
		
		streamSocket.getOutputStream().write(wrtBuff);

		streamSocket.getOutputStream().flush();
		
	}
	
	/**
	 * Helper method to read exactly 'buff.length' bytes from the input stream.
	 */
	private int readfully(InputStream is, byte[] buff, String context) throws IOException, SocketTimeoutException {
	    int bytesToBeRead = buff.length;
	    int offset = 0;
	    
	    QuarchLogger.logMessage(Level.INFO, "readfully: Attempting to read " + bytesToBeRead + " bytes for [" + context + "]. Current offset: " + offset);

	    while (offset < bytesToBeRead) {
	        int bytesReadInThisAttempt = 0;
	        try {
	            // Attempt to read the remaining bytes
	            bytesReadInThisAttempt = is.read(buff, offset, bytesToBeRead - offset);
	        } catch (SocketTimeoutException e) {
	            // Timeout occurred while waiting for data
	            QuarchLogger.logMessage(Level.SEVERE, "readfully: SocketTimeoutException for [" + context + "] after reading " + offset + " bytes. Current attempt wanted " + (bytesToBeRead - offset) + " bytes.");
	            // Bytes already taken would shift the framing of the next read: that is an I/O error
	            if (offset > 0) throw new IOException("Timeout within [" + context + "] after " + offset + " bytes", e);
	            // Re-throw the specific timeout exception
	            throw e;
	        }

	        // On EOF this returns -1 if nothing was read, or the partial count otherwise. Callers
	        // must compare the result with buff.length. A timeout instead propagates, as an
	        // IOException once part of buff was read.
	        if (bytesReadInThisAttempt == -1) {
	            // End of stream reached before reading all bytes
	            if (offset == 0) {
	                // EOF encountered before reading ANY data for this specific field/call.
	                QuarchLogger.logMessage(Level.WARNING, "readfully: EOF detected immediately for [" + context + "]. Expected " + bytesToBeRead + " bytes, read 0.");
	                return -1; // Indicate EOF with no data read
	            } else {
	                // EOF encountered after reading partial data.
	                QuarchLogger.logMessage(Level.WARNING, "readfully: EOF detected for [" + context + "] after reading " + offset + " bytes. Expected " + bytesToBeRead + " bytes.");
	                // The caller treats this as an incomplete read.
	                return offset; // Indicate how many bytes were actually read before EOF
	            }
	        }
	        // Successfully read some bytes
	        offset += bytesReadInThisAttempt;
	        QuarchLogger.logMessage(Level.INFO, "readfully: Read " + bytesReadInThisAttempt + " bytes for [" + context + "]. Total now: " + offset + "/" + bytesToBeRead);
	    }
	    
	    // All bytes read successfully
	    QuarchLogger.logMessage(Level.INFO, "readfully: Successfully read " + bytesToBeRead + " bytes for [" + context + "].");
	    return bytesToBeRead; // Indicate all expected bytes were read
	}
	
	/**
	 * Reads a length-prefixed packet from the TCP stream.
	 * Protocol: First 2 bytes are an unsigned short (little-endian) indicating the length of the packet's data payload.
	 *           Following these length bytes, the actual data payload is sent.
	 * After successfully reading the packet, an acknowledgement is sent back to the sender.
	 *
	 * @return byte[] containing the received packet's data payload.
	 * @throws IOException If an I/O error occurs (e.g., incomplete data, connection issue, failure to send ACK).
	 * @throws SocketTimeoutException If the socket's SO_TIMEOUT elapses before any byte of the packet was read.
	 */
	private byte[] readTCP() throws IOException, SocketTimeoutException {
	    byte[] packetLenBytes = new byte[2]; // To store the 2 bytes defining packet length
	    InputStream inputStream = streamSocket.getInputStream();

	    // 1. Read the packet length (2 bytes, little-endian)
	    QuarchLogger.logMessage(Level.INFO, "readTCP: Attempting to read packet length (2 bytes).");
	    int bytesActuallyRead;
	    try {
	        bytesActuallyRead = readfully(inputStream, packetLenBytes, "packet length");
	    } catch (SocketTimeoutException e) {
	        QuarchLogger.logMessage(Level.SEVERE, "readTCP: Timeout while waiting for packet length. No data can be processed.");
	        throw new SocketTimeoutException("Timeout reading packet length header"); // Propagate
	    }

	    if (bytesActuallyRead != packetLenBytes.length) {
	        String errorMsg = "Failed to read full packet length header. Expected " + packetLenBytes.length + " bytes, got " + (bytesActuallyRead == -1 ? "EOF" : bytesActuallyRead) + ".";
	        QuarchLogger.logMessage(Level.SEVERE, "readTCP: " + errorMsg);
	        throw new IOException(errorMsg);
	    }

	    // Little-endian decode: bytes 0x2C 0x01 give 0x012C = 300.
	    int lenDevicePacket = (packetLenBytes[0] & 0xFF) | ((packetLenBytes[1] & 0xFF) << 8);
	    QuarchLogger.logMessage(Level.INFO, "readTCP: Received packet length header. Decoded data length: " + lenDevicePacket + " bytes.");

	    // A zero length is rejected, so an empty packet ends the read with an IOException rather
	    // than returning an empty array.
	    if (lenDevicePacket <= 0) {
	        String errorMsg = "Invalid packet data length received: " + lenDevicePacket + ". Length must be positive (or handle 0 if it's a valid empty packet).";
	        DebugUtil.debugMsgln("readTCP: " + errorMsg);
	        throw new IOException(errorMsg);
	    }

	    // 2. Read the actual packet data
	    byte[] packetData = new byte[lenDevicePacket];
	    QuarchLogger.logMessage(Level.INFO, "readTCP: Attempting to read packet data (" + lenDevicePacket + " bytes).");
	    try {
	        bytesActuallyRead = readfully(inputStream, packetData, "packet data (expected " + lenDevicePacket + " bytes)");
	    } catch (SocketTimeoutException e) {
	        QuarchLogger.logMessage(Level.SEVERE, "readTCP: Timeout while waiting for packet data (expected " + lenDevicePacket + " bytes).");
	        // The length header is taken, so the next read would start inside this packet
	        throw new IOException("Timeout reading packet data (expected " + lenDevicePacket + " bytes)", e); // Propagate
	    }

	    if (bytesActuallyRead != lenDevicePacket) {
	        String errorMsg = "Failed to read full packet data. Expected " + lenDevicePacket + " bytes, actually received " + (bytesActuallyRead == -1 ? "EOF" : bytesActuallyRead) + ".";
	        QuarchLogger.logMessage(Level.SEVERE, "readTCP: " + errorMsg);
	        throw new IOException(errorMsg);
	    }
	    
	    QuarchLogger.logMessage(Level.INFO, "readTCP: Successfully read packet data (" + lenDevicePacket + " bytes). Sending ACK.");

	    // 3. Send ACK back
	    try {
	        // Every packet read is acknowledged. Because writeTCP adds its own header, the ACK
	        // goes out as 02 00 FF FF.
	        writeTCP(new byte[]{(byte) 0xFF, (byte) 0xFF});
	    } catch (IOException e_ack) {
	        QuarchLogger.logMessage(Level.SEVERE, "readTCP: CRITICAL FAILURE - Successfully read data but FAILED to send ACK: " + e_ack.getMessage());
	        throw new IOException("Failed to send ACK after receiving packet: " + e_ack.getMessage(), e_ack);
	    }

	    return packetData;
	}


	private byte[] readTCPOld() throws IOException{

		int approxLen = 0;
		byte[] retVal = null;
		boolean forceAckNeeded = false;
		int lenDevicePacket;
		
		if(tcpDataBuffer == null) //then we are read fresh data
		{
			InputStream inputStream = streamSocket.getInputStream();
			approxLen = inputStream.available();
			if(approxLen == 0) approxLen = 4096; //we still want to read
			
			tcpDataBuffer = new DeviceDataBuffer();
			tcpDataBuffer.buffer = new byte[approxLen];
			tcpDataBuffer.len = inputStream.read(tcpDataBuffer.buffer,0,tcpDataBuffer.buffer.length);
			
			forceAckNeeded = true;
			
		}
		
		if(tcpDataBuffer != null)
		{
			if(tcpDataBuffer.idx >= tcpDataBuffer.len - 1) //not enough to be a TCP packet length - end of buffer
			{
				tcpDataBuffer = null; //we've run out of anything buffered
				throw new IOException("TCPInterface: read timeout and no buffered data");
			}
			
			//have we got anything in a incompletePacket buffer?
			if(tcpIncompleteDataBuffer == null) //we're starting a new buffer here
			{
				//first get the packet length
				lenDevicePacket = (tcpDataBuffer.buffer[tcpDataBuffer.idx++] & 0xff);
				lenDevicePacket += (tcpDataBuffer.buffer[tcpDataBuffer.idx++] << 8); //little endian

				if(tcpDataBuffer.idx + lenDevicePacket  > tcpDataBuffer.len) { //then we have more packet data that wont fit in this read
					//copy the partial packet to the Incomplete Packet Buffer
					tcpIncompleteDataBuffer = new DeviceDataBuffer();
					tcpIncompleteDataBuffer.buffer = Arrays.copyOfRange(tcpDataBuffer.buffer, tcpDataBuffer.idx, tcpDataBuffer.idx + lenDevicePacket);
					tcpIncompleteDataBuffer.idx = (tcpDataBuffer.len - tcpDataBuffer.idx);
					tcpIncompleteDataBuffer.len = lenDevicePacket;
					tcpDataBuffer = null; //lose our temp buffer
					
					return null;
				}
				
				retVal = Arrays.copyOfRange(tcpDataBuffer.buffer, tcpDataBuffer.idx, tcpDataBuffer.idx + lenDevicePacket);
				tcpDataBuffer.idx = (tcpDataBuffer.idx + lenDevicePacket);
				if(tcpDataBuffer.idx >= tcpDataBuffer.len) tcpDataBuffer = null; //end of buffer reached, free it.

			}else{ //we have content in the incomplete buffer

				//fill it up
				while(tcpIncompleteDataBuffer.idx < tcpIncompleteDataBuffer.len){
					tcpIncompleteDataBuffer.buffer[tcpIncompleteDataBuffer.idx++] = tcpDataBuffer.buffer[tcpDataBuffer.idx++];
				}
				retVal = Arrays.copyOfRange(tcpIncompleteDataBuffer.buffer, 0, tcpIncompleteDataBuffer.len);
				tcpIncompleteDataBuffer = null; //clear out the incomplete - ready for the next time
			}
			
		}
    
		if(forceAckNeeded){ //if we just read fresh data, then give an ACK
			writeTCP(new byte[]{-1,-1});
		}
		return retVal;
	}
	
	/**
	 * Opens the socket to the device if it is not already open.
	 */
	@Override
	public boolean open(){
		// Failures are swallowed; the result comes only from whether a socket is open afterwards.
		try {
			openSocket();
		} catch (IOException e) {
			
		}

		return this.socketIsOpen();
	}

	/**
	 * Closes the socket and data stream resources associated with the object.
	 */
	@Override
	public boolean close() {
		
		try {
			closeSocket();
		} catch (IOException e) {
		}
		
		return !socketIsOpen();
	}


	/**
	 * Writes data to the device.
	 */
	@Override
	public boolean writeData(byte[] data) {
		boolean retVal = false;
		try {
			writeTCP(data);
			retVal = true;
		} catch (IOException e) {
			retVal = false;
		}

		return retVal;
		
	}


	/**
	 * Reads data from the device.
	 */
	@Override
	public byte[] readData(){
		byte[] retVal = null;
		
		// Any I/O failure, including a timeout, is reported as null.
		try {
			retVal = readTCP();
		} catch (IOException e) {
			// no need to print anything
			retVal = null;
		}
		
		return retVal;

	}

	@Override
	public byte[] readStream(){
		
		try {
			return readTCP();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
		
	}

	/**
	 * Open the device. Opens the underlying connection (if not open) and keeps open until a specific close is requested.
	 */	
	@Override
	public void holdOpen() {
		
		try {
			openSocket();
			// This flag makes isConnectionPersistent true, which stops executeCommand from closing
			// the socket after each command.
			isHeldOpen = true;
		} catch (IOException e) {
			isHeldOpen = false;
			e.printStackTrace();
		}
		
	}	

	/**
	 * Flags the socket for a forced close, closes it and clears the held open state.
	 */	
	@Override
	public void forceClose() {
		try {
			
			// The socket is marked before closing so closeSocket ends it instead of keeping it.
			if(streamSocket != null) streamSocket.setForceSocketClose(true);
			closeSocket();
			isHeldOpen = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setForceCloseFlag() {
		// This only marks the current socket; the close happens later. It does nothing when no
		// socket is open.
		if(streamSocket != null) streamSocket.setForceSocketClose(true);
	}	
	
	/**
	 * Method to disable auto release of a temporarily held socket (for a stream, for example)
	 * 
	 */	
	@Override
	public void lockDevice(){
		//no actions required in TCP layer
	}
	
	/**
	 * Method to enable auto release of a temporarily held socket (for a stream, for example)
	 * 
	 */	
	@Override
	public void unlockDevice(){
		//no actions required in TCP layer
	}

	/**
	 * Method to set the lock flag to true
	 * 
	 * @param value
	 * 			Boolean to set the flag to true/false.
	 */	
	@Override
	public void forceLockFlag(boolean value) {
		//no actions required in TCP layer
		
	}

	
	/**
	 * Executes a specified text-based command. Opens the device if not open,
	 * sends the command data, extracts the returned data and closes the device if previously closed.
	 * 
	 * @param cmd The CmdStruct containing the command to be executed.
	 */
	@Override
	public void executeCommand(CmdStruct cmd) {
		cmd.clearResponseFields();
		cmd.backEndDeviceHandler = interfaceOptionStr;
		
		boolean lockAcquired = false;
		
		DebugUtil.debugMsgln("executeCommand: Starting for command '" + cmd.command + "'. Attempting lock.");

		try {
			// The wait for the previous command is bounded by CIGlobals.semaphoreTimeout. On
			// timeout, cmdLock is never taken, and lockAcquired stays false so finally neither
			// closes nor releases.
			if (!cmdLock.tryAcquire(CIGlobals.semaphoreTimeout, TimeUnit.MILLISECONDS)) {
				DebugUtil.debugMsgln("executeCommand: FAIL - Semaphore timeout (" + CIGlobals.semaphoreTimeout + "ms).");
				cmd.response.add("FAIL - System busy, command timed out waiting for previous to complete.");
				cmd.response.add(">");
				cmd.commsError = true;
				return;
			}
			lockAcquired = true;
			DebugUtil.debugMsgln("executeCommand: Lock acquired.");

			if (!socketIsOpen()) {
				DebugUtil.debugMsgln("executeCommand: Socket not open, calling openSocket().");
				openSocket(); // This also sets its own timeouts
				wasOpen = false;
			} else {
				DebugUtil.debugMsgln("executeCommand: Socket was already open.");
				// Re-apply SO_TIMEOUT for this command on the existing socket
				if (streamSocket != null && deviceTimeout > 0) {
					DebugUtil.debugMsgln("executeCommand: Re-applying SO_TIMEOUT to " + deviceTimeout + "ms on existing socket.");
					// The socket may have been opened with an earlier timeout, so the current
					// value is applied again before each command.
					streamSocket.setSoTimeout(deviceTimeout);
				}
				wasOpen = true;
			}

			doTextIO(cmd); // Perform the actual I/O

		} catch (SocketTimeoutException ste) {
			DebugUtil.debugMsgln("executeCommand: SocketTimeoutException: " + ste.getMessage());
			// The response is replaced only when it is empty or no error was recorded yet. This
			// keeps the more specific message doTextIO wrote before throwing.
			if (cmd.response.isEmpty() || !cmd.commsError) { 
				cmd.response.clear();
				cmd.response.add("FAIL - Command timed out.");
				cmd.response.add(">");
			}
			cmd.commsError = true;
			cmd.forceCloseConnection = true; // On timeout, force close to ensure clean state
		} catch (IOException ex) {
			DebugUtil.debugMsgln("executeCommand: IOException: " + ex.getMessage());
			if (cmd.response.isEmpty() || !cmd.commsError) {
				cmd.response.clear();
				cmd.response.add("FAIL - Network I/O Error. Unable to establish TCP connection to module.");
				cmd.response.add(">");
			}
			cmd.commsError = true;
			cmd.forceCloseConnection = true; // Force close on IOErrors
		} catch (Exception e) { 
			DebugUtil.debugMsgln("executeCommand: Unexpected Exception: " + e.getMessage());
			 if (cmd.response.isEmpty() || !cmd.commsError) {
				cmd.response.clear();
				cmd.response.add("FAIL - Unexpected internal error during command execution.");
				cmd.response.add(">");
			}
			cmd.commsError = true;
			cmd.forceCloseConnection = true;
		} finally {
			// The socket may only be closed by the thread holding the lock
			if (lockAcquired && (cmd.forceCloseConnection || (!wasOpen && !isConnectionPersistent()))) {
				DebugUtil.debugMsgln("executeCommand: Closing socket in finally. ForceClose=" + cmd.forceCloseConnection + ", WasOpen=" + wasOpen + ", IsPersistent=" + isConnectionPersistent());
				try {
					if (streamSocket != null) { // Check because closeSocket might have already nulled it
						// The force flag must be set before closeSocket so the pooled socket knows
						// how to end at release time.
						streamSocket.setForceSocketClose(cmd.forceCloseConnection);
					}
					closeSocket();
				} catch (IOException e_close) {
					DebugUtil.debugMsgln("executeCommand: IOException during closeSocket in finally: " + e_close.getMessage());
					// Log, but don't let this mask earlier exceptions if any
				}
			} else {
				DebugUtil.debugMsgln("executeCommand: Not closing socket in finally. ForceClose=" + cmd.forceCloseConnection + ", WasOpen=" + wasOpen + ", IsPersistent=" + isConnectionPersistent());
			}
			// The CmdStruct may be reused, so the force flag is cleared after every command.
			cmd.forceCloseConnection = false; // Reset for next use

			if (lockAcquired) {
				DebugUtil.debugMsgln("executeCommand: Releasing lock.");
				cmdLock.release();
			}
			DebugUtil.debugMsgln("executeCommand: Finished for command '" + cmd.command + "'. Response lines: " + (cmd.response != null ? cmd.response.size() : "null"));
		}
	}

	/**
	 * Executes a binary command passed in a CMDstruct. Command is sent and reply stored in CMDstruct object.
	 * Opens device if not already open.
	 * 
	 * @param cmd The CmdStruct containing the command to be executed.
	 */	
	@Override
	public void executeBinaryCommand(CmdStruct cmd) {
		cmd.clearResponseFields();
		cmd.backEndDeviceHandler = interfaceOptionStr;
		
		try {
			// On lock timeout, bArray is null but commsError is not set. Callers can only tell
			// from the null array.
			if(!cmdLock.tryAcquire(1, TimeUnit.SECONDS)) {
				cmd.bArray = null; 
				return;
			}

			try {
				
				// wasOpen is a shared field and is written only while cmdLock is held.
				if(socketIsOpen() == false) {  //must have been set elsewhere by an async disconnect etc.
					
					openSocket();
					wasOpen = false;
					
				}else {
					wasOpen = true;	
				}

				try {
					doBinaryIO(cmd);
				} catch (IOException  e) {
					cmd.bArray = null; 
					cmd.commsError = true; 	

				}
			} catch (IOException e) {
				cmd.commsError = true;
				e.printStackTrace();
			} finally {	
				// As after a text command, a connection opened for this command is given back
				if (!wasOpen && !isConnectionPersistent()) {
					try {
						if (streamSocket != null) streamSocket.setForceSocketClose(cmd.commsError);
						closeSocket();
					} catch (IOException e_close) {
					}
				}
				cmdLock.release();
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			cmd.commsError = true;
			Thread.currentThread().interrupt();
		}
		
		
	}

	
	/**
	 * Executes a bulk data command i.e. read flash file.
	 *
	 * @param cmd The CmdStruct containing the command to be executed.
	 */	
	@Override
	public void executeBulkDataCommand(CmdStruct cmd) {

		cmd.backEndDeviceHandler = interfaceOptionStr;
		// This waits for the lock without a time limit and cannot be interrupted.
		cmdLock.acquireUninterruptibly();
		
		try {
			openSocket();

			try {
				doBBufferIO(cmd);	
				
			} catch (IOException e) {
				DebugUtil.debugMsgln("Send Packet Fail");
				cmd.addReplyStr("Send Packet Fail\n\r");
				cmd.addReplyStr(">");
			}
	
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			cmdLock.release();
		}
				
	}
		
	/**
	 * Method to send a bulk command to retrieve stored data
	 *
	 * @param cmd The CmdStruct containing the command to be executed.
	 */	
	private void doBBufferIO(CmdStruct cmd) throws IOException {
		
		byte[] buf = null;
		int packetLen = 0;
		// Embedded CR and LF are stripped so the device sees exactly one line terminator.
		String command = cmd.command.replaceAll("(\\r|\\n)", "") + "\r\n";
		boolean replyDone=false;
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		writeTCP(command.getBytes());
		do {
			try {
				buf = readTCP();
				if(buf != null) {
					// Each bulk packet begins with its own little-endian length, which counts
					// those two header bytes. A header of 0x00 0x02 gives 512, so 510 data bytes
					// are appended from offset 2.
					packetLen = buf[1] & 0xff;
					packetLen = ((packetLen<<8) + (buf[0]& 0xff));
					data.write(buf,2,packetLen-2);
				}
			} catch (IOException e) {
				replyDone = true;
			}
			if(replyDone == false) {
				if(buf!=null) {
					// A full 512-byte chunk means more data follows; any other length ends the
					// transfer. A read error also ends it, keeping whatever was gathered.
					if(packetLen!=0x200) {
						replyDone = true;
					}
				}
			}
		}while(replyDone == false);
		// After the data, packets are drained until one starts with '>' (62), the prompt. Any read
		// failure here leaves by exception, so the buffer is never wrapped.
		do {
			buf = readTCP();
		}while(buf!=null && buf[0] != 62);
		// This closes without checking the held-open flag, so a held-open connection is also
		// released after a bulk transfer.
		closeSocket();

		cmd.bBuffer = ByteBuffer.wrap(data.toByteArray());
	}

	
	private void flushLocalRXBuffer() throws IOException {
		if(streamSocket.getInputStream().available() > 0) {
			streamSocket.getInputStream().skip(streamSocket.getInputStream().available());
		}
	}

	private void doTextIO(CmdStruct cmd) throws IOException {
	    // Overall operation timeout
	    long overallDeadlineMillis = System.currentTimeMillis() + 10000L; // 10 seconds absolute max for entire doTextIO call
	    // Only consecutive failures count, because any packet with data resets the counter. With
	    // deviceTimeout at 1000 ms, five timeouts plus the 50 ms pauses give up after about 5.25
	    // s.
	    int maxConsecutiveReadFailures = 5; // Max number of times readTCP can timeout or return no data
	    int consecutiveReadFailureCount = 0;

	    String commandToSend = cmd.command.replaceAll("(\\r|\\n)", "") + "\r\n";
	    StringBuilder responseAccumulator = new StringBuilder();

	    DebugUtil.debugMsgln("doTextIO: Starting for command '" + cmd.command.trim() + "'. Overall deadline in 10000ms.");
	    DebugUtil.debugMsgln("doTextIO: Device timeout for single reads is configured to: " + deviceTimeout + "ms.");

	    boolean replyDone;
	    try {
	        // Bytes already received before this command, such as a late reply to an earlier one,
	        // are discarded so they are not read as this reply. Bytes still in transit are not
	        // caught by available().
	        flushLocalRXBuffer();
	        DebugUtil.debugMsgln("doTextIO: Writing command: [" + commandToSend.trim() + "]");
	        writeTCP(commandToSend.getBytes(StandardCharsets.UTF_8));
	    } catch (IOException e) {
	        DebugUtil.debugMsgln("doTextIO: FAIL - Error writing command: " + e.getMessage());
	        cmd.response.add("FAIL - Send Command Error");
	        cmd.response.add(">");
	        cmd.commsError = true;
	        cmd.forceCloseConnection = true;
	        throw e; // Propagate I/O error
	    }

	    replyDone = false;
	    while (!replyDone) {
	        // A. Check overall deadline
	        if (System.currentTimeMillis() > overallDeadlineMillis) {
	            DebugUtil.debugMsgln("doTextIO: FAIL - Overall 10s timeout exceeded.");
	            cmd.response.clear();
	            if (responseAccumulator.length() > 0) {
	                String[] lines = responseAccumulator.toString().split("\\r\\n|\\n|\\r");
	                for (String line : lines) {
	                    if (!line.isEmpty()) cmd.response.add(line);
	                }
	            }
	            cmd.response.add("FAIL - Command execution exceeded 10 second limit.");
	            cmd.response.add(">");
	            cmd.commsError = true;
	            cmd.forceCloseConnection = true;
	            throw new SocketTimeoutException("Overall command timeout (10s) in doTextIO"); // Consistent timeout type
	        }

	        byte[] receivedBuffer = null;
	        String currentSegment = null;

	        try {
	            // B. Attempt to read a segment from the connection (this uses deviceTimeout via SO_TIMEOUT)
	            DebugUtil.debugMsgln("doTextIO: Attempting readTCP(). Consecutive failures: " + consecutiveReadFailureCount + "/" + maxConsecutiveReadFailures);
	            receivedBuffer = readTCP();

	            if (receivedBuffer != null && receivedBuffer.length > 0) {
	                currentSegment = new String(receivedBuffer, StandardCharsets.UTF_8);
	                DebugUtil.debugMsgln("doTextIO: Read segment: [" + currentSegment.replaceAll("(\\r|\\n)", "<NL>") + "]");
	                responseAccumulator.append(currentSegment);
	                consecutiveReadFailureCount = 0; // Reset failure count on successful data read
	                
	                // Check if accumulated response ends with prompt
	                String currentFullResponse = responseAccumulator.toString();
	                // The reply is complete only when a line break followed by '>' has appeared
	                // and the text ends with '>'. A '>' inside the body alone does not end the
	                // loop.
	                if (currentFullResponse.contains("\n>") && currentFullResponse.endsWith(">")) {
	                    DebugUtil.debugMsgln("doTextIO: Prompt detected. Reply considered done.");
	                    replyDone = true;
	                }
	            } else {
	                // readTCP returned null or empty array, treat as a failure for this attempt
	                DebugUtil.debugMsgln("doTextIO: readTCP returned null or empty data. Incrementing failure count.");
	                consecutiveReadFailureCount++;
	            }

	        } catch (SocketTimeoutException e_singleRead) { // Catches timeout on THIS specific readTCP call
	            DebugUtil.debugMsgln("doTextIO: Single readTCP() attempt timed out (deviceTimeout: " + deviceTimeout + "ms). Incrementing failure count.");
	            consecutiveReadFailureCount++;
	        } catch (IOException e_readIO) {
	            DebugUtil.debugMsgln("doTextIO: IOException during readTCP(): " + e_readIO.getMessage());
	            cmd.response.clear();
	            cmd.response.add("Read Response Fail (Error: " + e_readIO.getMessage() + ")");
	            cmd.response.add(">");
	            cmd.commsError = true;
	            cmd.forceCloseConnection = true;
	            throw e_readIO; // Propagate I/O error
	        }

	        // C. Check if maximum consecutive read failures is reached
	        if (consecutiveReadFailureCount >= maxConsecutiveReadFailures) {
	            DebugUtil.debugMsgln("doTextIO: FAIL - Max consecutive read failures (" + maxConsecutiveReadFailures + ") reached.");
	            cmd.response.clear();
	            if (responseAccumulator.length() > 0) {
	                String[] lines = responseAccumulator.toString().split("\\r\\n|\\n|\\r");
	                for (String line : lines) {
	                    if (!line.isEmpty()) cmd.response.add(line);
	                }
	            }
	            cmd.response.add("FAIL - Device unresponsive after " + maxConsecutiveReadFailures + " read attempts (each up to " + deviceTimeout + "ms).");
	            cmd.response.add(">");
	            cmd.commsError = true;
	            cmd.forceCloseConnection = true;
	            // This path exits the loop without throwing. commsError is already set, so the
	            // final block leaves the partial lines and FAIL message in place.
	            replyDone = true; // Exit loop
	        }
	        
	        // D. Brief pause if no data was read in this cycle, to prevent tight looping
	        if (!replyDone && receivedBuffer == null && consecutiveReadFailureCount > 0) { // Only sleep if a read attempt failed
	            try {
	                Thread.sleep(50); // Short pause before trying to read again
	            } catch (InterruptedException ie) {
	                // The interrupt flag is restored before converting to an IOException, so
	                // callers can still see the interruption.
	                Thread.currentThread().interrupt();
	                DebugUtil.debugMsgln("doTextIO: Interrupted during brief pause.");
	                // Treat as an unrecoverable error for this command
	                cmd.response.clear();
	                cmd.response.add("FAIL - Command interrupted during processing pause.");
	                cmd.response.add(">");
	                cmd.commsError = true;
	                cmd.forceCloseConnection = true;
	                throw new IOException("Interrupted in doTextIO sleep", ie);
	            }
	        }
	    }

	    if (!cmd.commsError) {
	        cmd.response.clear();
	        String finalDeviceInput = responseAccumulator.toString();
	        // Success splits only on CRLF, so a lone LF stays inside a line. The failure paths
	        // above split on any line break and drop empty lines.
	        String[] lines = finalDeviceInput.split("\\r\\n"); // Keep specific CRLF split

	        Collections.addAll(cmd.response, lines);
	        DebugUtil.debugMsgln("doTextIO: Successfully processed response. Lines stored: " + cmd.response.size());
	    } else {
	        DebugUtil.debugMsgln("doTextIO: Finished with commsError already set. Lines stored: " + cmd.response.size());
	    }
	}
	
	
	private void doBinaryIO(CmdStruct cmd) throws IOException {
		writeTCP(cmd.binCommand);
		cmd.bArray = readTCP();
	}
	
	//used to send a sync ack to the device
	@Override
	public void sendSyncAck() {
		boolean wasClosed = false;
		// Like a binary command, the ack holds cmdLock and gives back a connection it opened
		cmdLock.acquireUninterruptibly();
		try {
			if(socketIsOpen() == false) {
				openSocket();
				wasClosed = true;
			}
			// Sent through writeTCP, so the device receives 02 00 FF 01.
			writeTCP(new byte[]{(byte)255,(byte)1});
		} catch (IOException e) {
			e.printStackTrace();
			if (wasClosed) streamSocket.setForceSocketClose(true);
		} finally {
			if (wasClosed && !isConnectionPersistent()) {
				try {
					closeSocket();
				} catch (IOException e_close) {
				}
			}
			cmdLock.release();
		}
	}
	
    private boolean isConnectionPersistent() {
        // holdOpen sets this flag
        return isHeldOpen;
    }
	
}
