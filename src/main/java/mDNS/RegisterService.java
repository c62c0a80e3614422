package mDNS;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class RegisterService {
	
	private static void register(JmDNS jmdns) throws IOException {
		ServiceInfo serviceInfo = ServiceInfo.create("_http._tcp.local.", "exampleServiceName", 9999, "path=index.html");
		jmdns.registerService(serviceInfo);
	}
	
	
	private static void unRegisterAll(JmDNS jmdns) {	
		jmdns.unregisterAllServices();
	}

	public static void main(String args[]) throws InterruptedException {
		// The responder binds to whatever address the local host name resolves to; if that is
		// loopback, other machines cannot see the service. It is closed at the end, as its threads
		// would keep the program running.
		try (JmDNS jmdns = JmDNS.create(InetAddress.getLocalHost())) {
			
			//register the service
			register(jmdns);
			
			//serves for 1 minute
			Thread.sleep(60*1000);
			//unregister all
			unRegisterAll(jmdns);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
