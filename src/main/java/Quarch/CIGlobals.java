package Quarch;

/**
 * Settings shared by the comms interfaces.
 */
public class CIGlobals {

	/**
	 * Connect and read timeout of a TCP connection, in ms.
	 */
	public static int defaultTCPTimeout = 1000;

	/**
	 * How long a command waits for the one before it to finish, in ms.
	 */
	public static int semaphoreTimeout = 10000;

	/**
	 * Where EthScanner sends its locate request. The limited broadcast reaches the local
	 * network; a single address, such as 127.0.0.1, asks only that host.
	 */
	public static String locateBroadcastAddress = "255.255.255.255";
}
