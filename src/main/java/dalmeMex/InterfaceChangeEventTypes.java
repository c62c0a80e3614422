/*
 * Whether an interface change event reports an interface found or lost.
 */
package dalmeMex;

public enum InterfaceChangeEventTypes {
	InterfaceWasAdded,
	InterfaceWasRemoved
}
