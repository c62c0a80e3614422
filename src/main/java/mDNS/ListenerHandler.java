/*
 * Reacts to JmDNS service events by reading the text-record property "85" on add and on resolve,
 * returning early when it is absent.
 */
package mDNS;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ListenerHandler implements ServiceListener {

	@Override
	public void serviceAdded(ServiceEvent serviceEvent) {
		ServiceInfo serviceInfo = serviceEvent.getInfo();
		// getPropertyString yields null when the text record lacks key "85", which the following
		// check catches.
		String advertisement = serviceInfo.getPropertyString("85");

		if(advertisement == null) return;
		
		return;
	}

	@Override
	public void serviceRemoved(ServiceEvent serviceEvent) {
	}

	@Override
	public void serviceResolved(ServiceEvent serviceEvent) {
		ServiceInfo serviceInfo = serviceEvent.getInfo();
		String advertisement = serviceInfo.getPropertyString("85");

		if(advertisement == null) return;
		
		return;
	}
}
