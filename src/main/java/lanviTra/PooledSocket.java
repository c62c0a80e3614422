package lanviTra;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A connection taken from a SocketPool. Its holder gives it back with releaseOrClose.
 */
public class PooledSocket extends Socket {

	// The pool of the interface that holds it now
	private volatile SocketPool pool;
	private final InetSocketAddress address;
	private volatile boolean forceSocketClose = false;

	PooledSocket(InetSocketAddress address) {
		this.address = address;
	}

	void setPool(SocketPool pool) {
		this.pool = pool;
	}

	InetSocketAddress getAddress() {
		return address;
	}

	boolean isForceSocketClose() {
		return forceSocketClose;
	}

	/**
	 * Marks the connection to be closed, not kept idle, when it is released.
	 */
	public void setForceSocketClose(boolean forceSocketClose) {
		this.forceSocketClose = forceSocketClose;
	}

	/**
	 * Gives the connection back to its pool, which keeps it idle or closes it when it was marked.
	 *
	 * @return what the holder's reference becomes: null, as it holds the connection no more
	 */
	public PooledSocket releaseOrClose() throws IOException {
		pool.release(this);
		return null;
	}
}
