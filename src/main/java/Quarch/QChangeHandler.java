package Quarch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a list of listeners and passes each fired event to all of them. Scanner threads fire
 * while others add and remove listeners, so the list is copy-on-write.
 */
public class QChangeHandler<T> {

	private final List<QChangeListener<T>> listeners = new CopyOnWriteArrayList<QChangeListener<T>>();

	public void addListener(QChangeListener<T> cl) {
		listeners.add(cl);
	}

	public void removeListener(QChangeListener<T> cl) {
		listeners.remove(cl);
	}

	/**
	 * Calls every listener on the calling thread, in the order they were added.
	 */
	public void fire(T eventData) {
		for (QChangeListener<T> cl : listeners) {
			cl.changeEvent(eventData);
		}
	}
}
