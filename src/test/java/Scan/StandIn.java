package Scan;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import Quarch.CIGlobals;

import dalmeMex.InterfaceChangeEventData;

import device.DeviceRefCollection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/module_standin.py for a test class, and waits for what the scanners do.
 */
class StandIn {

	private final Process process;

	/**
	 * @param args the stand-in's arguments: SERIAL@ADDRESS for each module, --serial PATH
	 */
	StandIn(String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of("python3", "stubs/module_standin.py"));
		command.addAll(List.of(args));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		assertTrue(line != null && line.startsWith("ready"), "stand-in did not start: " + line);
	}

	/**
	 * Freezes the stand-in: its ports stay, but nothing answers.
	 */
	void freeze() throws IOException, InterruptedException {
		new ProcessBuilder("kill", "-STOP", String.valueOf(process.pid())).start().waitFor();
	}

	/**
	 * Ends it with SIGTERM, as a user would.
	 */
	void stop() throws IOException, InterruptedException {
		new ProcessBuilder("kill", "-CONT", String.valueOf(process.pid())).start().waitFor();
		process.destroy();
		if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
	}

	static void waitUntil(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/**
	 * Starts DeviceScan as a user does, with mDNS off and the locate request sent to the address.
	 */
	static DeviceScan startScan(String locateAddress, ArrayBlockingQueue<InterfaceChangeEventData> queue,
			DeviceRefCollection devices) {
		CIGlobals.locateBroadcastAddress = locateAddress;
		DeviceScan scan = DeviceScan.initialize("test");
		scan.enableMdns(false);
		scan.start(queue, devices);
		return scan;
	}
}
