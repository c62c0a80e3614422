package Quarch;

/**
 * Receives the events that a QChangeHandler fires.
 */
public interface QChangeListener<T> {

	void changeEvent(T eventData);
}
