package lanviTra;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out connections to modules. A released connection stays open as idle and is handed out
 * again for the same address, whichever interface asks; each pool also knows the connections its
 * own interface holds.
 */
public class SocketPool {

	// Idle connections by address, shared by all pools; guarded by itself
	private static final Map<InetSocketAddress, Deque<PooledSocket>> idleSockets = new HashMap<InetSocketAddress, Deque<PooledSocket>>();

	private final Set<PooledSocket> heldSockets = ConcurrentHashMap.newKeySet();

	/**
	 * @return an idle connection to the address, or else a new one
	 * @throws IOException when no connection can be made within the timeout (ms)
	 */
	public PooledSocket acquireSocket(InetSocketAddress address, int timeout) throws IOException {
		PooledSocket socket = takeIdle(address);
		if (socket == null) {
			socket = new PooledSocket(address);
			try {
				socket.connect(address, timeout);
			} catch (IOException e) {
				socket.close();
				throw e;
			}
		}
		socket.setPool(this);
		heldSockets.add(socket);
		return socket;
	}

	private static PooledSocket takeIdle(InetSocketAddress address) {
		synchronized (idleSockets) {
			Deque<PooledSocket> idle = idleSockets.get(address);
			while (idle != null && !idle.isEmpty()) {
				PooledSocket socket = idle.poll();
				if (!socket.isClosed() && !socket.isInputShutdown()) return socket;
			}
			return null;
		}
	}

	/**
	 * Takes the connection back: it goes idle, or is closed when it was marked to be.
	 */
	void release(PooledSocket socket) throws IOException {
		heldSockets.remove(socket);
		if (socket.isForceSocketClose() || socket.isClosed()) {
			socket.close();
			return;
		}
		synchronized (idleSockets) {
			idleSockets.computeIfAbsent(socket.getAddress(), a -> new ArrayDeque<PooledSocket>()).add(socket);
		}
	}

	/**
	 * True while this pool's interface holds an open connection.
	 */
	public boolean isHoldingSocket() {
		heldSockets.removeIf(PooledSocket::isClosed);
		return !heldSockets.isEmpty();
	}
}
