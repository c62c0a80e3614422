package dalmeMex;

import java.nio.ByteBuffer;

/**
 * Bytes read from a device: buffer holds them, len counts the valid ones and idx is the read
 * position within them.
 */
public class DeviceDataBuffer {

	public byte[] buffer;
	public int len;
	public int idx = 0;

	public DeviceDataBuffer() {
	}

	/**
	 * Copies the first len bytes of data, whatever its position.
	 */
	public DeviceDataBuffer(int len, ByteBuffer data) {
		this.len = len;
		this.buffer = new byte[len];
		data.get(0, buffer);
	}
}
